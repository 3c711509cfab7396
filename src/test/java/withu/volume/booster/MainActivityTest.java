/*
 * Robolectric tests that build MainActivity fresh for each test, then drive it the way a user
 * would, by touching the CircleBar dial, clicking the preset and dialog buttons and pressing back.
 * They check the resulting stream volumes, the mode and value labels, the dial's private angles
 * and the ad-service log lines. Timestamps and ad state kept in private fields are read and
 * rewritten by reflection, so interval rules can be tested without waiting. Ad calls are counted
 * from log messages under the "Ads" tag by how each message ends.
 */
package withu.volume.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import withu.volume.booster.pro.R;

/**
 * NATIVE graphics mode makes View.draw produce real pixels, which the colour check at start relies
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * assertVolumes checks each of these seven streams against the same percentage.
     */
    private static final int[] STREAMS = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF,
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING,
            AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};

    private MainActivity activity;
    private AudioManager audio;
    private CircleBar bar;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the privacy dialog and
        // both ad loads have already happened when each test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        bar = activity.findViewById(R.id.circle_bar);
    }

    @Test
    public void startSetsEveryStreamToHalfAndShowsNormal() throws Exception {
        // Expected volumes use integer division, so half of an odd maximum rounds down; that gives
        // the 7 and 3 checked next.
        assertVolumes(50);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertShows("Normal", "50%");
        // The dial starts its sweep at 130 degrees clockwise from 3 o'clock, and 145 is 50% of the
        // 290-degree full sweep that Max reaches.
        assertEquals(130, get(bar, "startAngle"));
        assertEquals(145f, get(bar, "angle"));
        LinearLayout container = activity.findViewById(R.id.container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        // Log messages take the form "banner banner-unit: loadAd", so a suffix match counts each
        // unit separately.
        assertEquals(1, adLogs("banner-unit: loadAd"));
        assertEquals(1, adLogs("interstitial-unit: loadAd"));

        assertTrue(activity.getActionBar().isShowing());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // This pixel, near the right edge and 30 pixels down, lies in the action bar, which is
        // expected to be #222222.
        assertEquals(Color.parseColor("#222222"), bitmap.getPixel(screen.getWidth() - 2, 30));
    }

    @Test
    public void privacyPolicyShowsAtStartAndOnlyItsButtonsCloseIt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The back press must leave the dialog open, so only its two buttons can close it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that finishes the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The first dialog is closed, so a second activity is built to get a fresh dialog, which
        // getLatestAlertDialog now returns.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent visit = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals(activity.getString(R.string.privacy_policy_url), visit.getDataString());
        // The flags must equal NEW_TASK exactly, not merely include it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, visit.getFlags());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void privacyPolicyVisitWithoutBrowserDoesNothing() {
        // With checkActivities on, Robolectric throws when no activity can handle an intent, so
        // the test expects the app to absorb that and start nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void draggingTheDialSetsEveryStreamToItsPercent() {
        // A touch at radius 0 lands on the centre. Each drag then maps sweep to percent as
        // sweep*100/290, truncated: 100 gives 34 and 150 gives 51.
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        drag(100);
        assertVolumes(34);
        assertShows("Normal", "34%");
        drag(150);
        assertVolumes(51);
        assertShows("Normal", "51%");
        touch(MotionEvent.ACTION_UP, 0, 0);

        // A press that starts at radius 105 is expected to be ignored along with the drags that
        // follow it, so the value stays at 51%.
        touch(MotionEvent.ACTION_DOWN, 105, 0);
        drag(100);
        assertShows("Normal", "51%");
    }

    @Test
    public void dialClampsKeepsBackJumpsAndStopsOutsideTheDisc() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // From 145 degrees, a move to 55 is a 90-degree jump, which the dial is expected to
        // ignore.
        drag(55);
        assertShows("Normal", "50%");
        // Each step is 45 degrees or less, so the dial follows it down, and the final -30 clamps
        // to 0.
        for (int sweep : new int[] {100, 55, 10, -30}) {
            drag(sweep);
        }
        assertEquals(0f, get(bar, "angle"));
        assertVolumes(0);
        assertShows("Silent", "0%");
        // Moving out to radius 105 is expected to end the drag, so the move back inside changes
        // nothing.
        touch(MotionEvent.ACTION_MOVE, 105, 130 + 40);
        drag(40);
        assertShows("Silent", "0%");
        touch(MotionEvent.ACTION_UP, 0, 0);

        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // Steps of 45 to 60 degrees are followed, and 310 clamps to the 290 maximum.
        for (int sweep : new int[] {45, 100, 150, 200, 250, 310}) {
            drag(sweep);
        }
        assertEquals(290f, get(bar, "angle"));
        assertVolumes(100);
        assertShows("Max", "100%");
        touch(MotionEvent.ACTION_UP, 0, 0);
        // With the finger lifted, a move without a fresh press is expected to be ignored.
        drag(250);
        assertShows("Max", "100%");
    }

    @Test
    public void presetsSetStreamsDialAndButtons() throws Exception {
        Button silent = activity.findViewById(R.id.bt_silent);
        Button normal = activity.findViewById(R.id.bt_normal);
        Button max = activity.findViewById(R.id.bt_max);

        silent.performClick();
        assertVolumes(0);
        assertShows("Silent", "0%");
        assertEquals(0f, get(bar, "angle"));
        assertButtons(silent, normal, max);

        max.performClick();
        assertVolumes(100);
        assertShows("Max", "100%");
        assertEquals(290f, get(bar, "angle"));
        assertButtons(max, silent, normal);

        normal.performClick();
        assertVolumes(50);
        assertShows("Normal", "50%");
        assertEquals(145f, get(bar, "angle"));
        assertButtons(normal, silent, max);
    }

    @Test
    @Config(shadows = AudioManagerWithoutDoNotDisturbAccess.class)
    public void silentWithoutDoNotDisturbAccessSetsTheOtherStreams() {
        activity.findViewById(R.id.bt_silent).performClick();
        assertShows("Silent", "0%");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    /** A phone whose ringer would go silent: Android 7+ refuses that to an app without DND access. */
    @Implements(AudioManager.class)
    public static class AudioManagerWithoutDoNotDisturbAccess extends ShadowAudioManager {
        @Override
        @Implementation
        protected void setStreamVolume(int stream, int index, int flags) {
            // These four streams throw only when set to index 0; any other call falls through to
            // the normal shadow.
            if (index == 0 && (stream == AudioManager.STREAM_DTMF || stream == AudioManager.STREAM_NOTIFICATION
                    || stream == AudioManager.STREAM_RING || stream == AudioManager.STREAM_SYSTEM)) {
                throw new SecurityException("Not allowed to change Do Not Disturb state");
            }
            super.setStreamVolume(stream, index, flags);
        }
    }

    @Test
    public void maxShowsTheInterstitialAtMostEveryTenSeconds() throws Exception {
        // Right after start, Max is expected to show no interstitial.
        activity.findViewById(R.id.bt_max).performClick();
        assertEquals(0, adLogs(": show"));

        set(activity, "lastTimeAdShown", System.currentTimeMillis() - 11000);
        // lastTimeAdShown is pushed 11 seconds back, past the ten-second interval, so Max shows
        // the ad. The ad closes at once, and that is expected to load the next one.
        activity.findViewById(R.id.bt_max).performClick();
        assertEquals(1, adLogs(": show"));
        assertEquals(2, adLogs("interstitial-unit: loadAd"));
        // Showing has just reset lastTimeAdShown, so an immediate repeat shows nothing.
        activity.findViewById(R.id.bt_max).performClick();
        assertEquals(1, adLogs(": show"));

        set(activity, "lastTimeAdShown", System.currentTimeMillis() - 11000);
        activity.findViewById(R.id.bt_normal).performClick();
        // Even with the timestamp aged, Normal followed by Max is expected to show no ad.
        activity.findViewById(R.id.bt_max).performClick();
        assertEquals(1, adLogs(": show"));
    }

    @Test
    public void missingOrFailedInterstitialIsReloadedAfterItsInterval() throws Exception {
        // Clearing the interstitial's loaded flag makes isLoaded false without any failure
        // callback.
        Object interstitial = get(activity, "mInterstitialAd");
        set(interstitial, "loaded", false);
        activity.findViewById(R.id.bt_max).performClick();
        assertEquals(1, adLogs("interstitial-unit: loadAd"));
        set(activity, "lastTimeAdFail", System.currentTimeMillis() - 11000);
        // Once lastTimeAdFail is 11 seconds old, Max reloads the unloaded ad instead of showing
        // it.
        activity.findViewById(R.id.bt_max).performClick();
        assertEquals(0, adLogs(": show"));
        assertEquals(2, adLogs("interstitial-unit: loadAd"));

        AdListener listener = (AdListener) get(interstitial, "listener");
        // Just after a reload, a failure callback is expected not to reload again. With the
        // failure time 121 seconds old, the next callback does.
        listener.onAdFailedToLoad(3);
        assertEquals(2, adLogs("interstitial-unit: loadAd"));
        set(activity, "lastTimeAdFail", System.currentTimeMillis() - 121000);
        listener.onAdFailedToLoad(3);
        assertEquals(3, adLogs("interstitial-unit: loadAd"));
    }

    @Test
    public void secondBackWithinFiveSecondsGoesHome() {
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second press soon after the first starts the home screen. Action, category and exact
        // flags are all checked.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());

        // Advancing the main looper five seconds runs any posted reset, so the next back counts as
        // a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.onBackPressed();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertVolumes(int percent) {
        for (int stream : STREAMS) {
            // This is the same truncating formula as the app's percent. For example, 50% of a
            // maximum of 7 is 3.
            assertEquals(audio.getStreamMaxVolume(stream) * percent / 100, audio.getStreamVolume(stream));
        }
    }

    private void assertShows(String mode, String value) {
        assertEquals(mode, ((TextView) activity.findViewById(R.id.tv_mode)).getText().toString());
        assertEquals(value, ((TextView) activity.findViewById(R.id.tv_value)).getText().toString());
    }

    private void assertButtons(Button active, Button... others) {
        // Each getDrawable call returns a new Drawable, so the shared ConstantState is compared
        // instead.
        assertEquals(activity.getDrawable(R.drawable.ic_btn_active).getConstantState(),
                active.getBackground().getConstantState());
        assertEquals(Color.WHITE, active.getCurrentTextColor());
        for (Button other : others) {
            assertEquals(activity.getDrawable(R.drawable.ic_btn_normal).getConstantState(),
                    other.getBackground().getConstantState());
            assertEquals(activity.getColor(R.color.text_color), other.getCurrentTextColor());
        }
    }

    /** Moves the finger to where the dial's sweep would be `sweep`, halfway inside the disc. */
    private void drag(int sweep) {
        // The radius is half of the disc's inner radius. For a dial 300 pixels across, that is
        // (150-10)/2 = 70. The angle adds the 130-degree start to the sweep.
        touch(MotionEvent.ACTION_MOVE, (Math.min(bar.getWidth(), bar.getHeight()) / 2 - 10) / 2, 130 + sweep);
    }

    /** Sends a touch at `radius` from the dial's centre and `degrees` clockwise from 3 o'clock. */
    private void touch(int action, double radius, double degrees) {
        long now = SystemClock.uptimeMillis();
        // Screen y grows downward, so increasing degrees turn clockwise from 3 o'clock.
        float x = (float) (bar.getWidth() / 2 + radius * Math.cos(Math.toRadians(degrees)));
        float y = (float) (bar.getHeight() / 2 + radius * Math.sin(Math.toRadians(degrees)));
        // Down time and event time are both now, with no meta keys, which is enough for the dial's
        // handler.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static long adLogs(String end) {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.endsWith(end)).count();
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so each name must be declared
        // there and not inherited.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
