/*
 * Runs one screen that sets device volumes from a percentage. The CircleBar listener and the
 * Silent, Normal and Max buttons all end in setStreamVolumeAudio. That method scales the
 * percentage onto seven audio streams, using maxima cached once by initAudioManager; presets also
 * move the bar and restyle the buttons. The screen also shows a banner and a timestamp-limited
 * interstitial, opens the privacy dialog on each create, and goes to the home screen on two back
 * presses within five seconds.
 */
package withu.volume.booster;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import withu.volume.booster.pro.R;
import withu.volume.booster.pro.TypefaceTextView;

public class MainActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "MainActivity";
	/**
	 * Minimum gap in milliseconds, ten seconds, between interstitial shows and between reload
	 * attempts in loadAds.
	 */
	private static final int TIME_RELOAD_ADS = 10000;

	private CircleBar circleBar;
	/**
	 * Volume percentage from 0 to 100, shared by the slider listener and setViewWithPercent.
	 */
	private int percent = 50;
	private Button btSilent, btNormal, btMax;
	private TextView tvValue, tvMode;
	private AudioManager mAudioManager;
	private int maxAlarm;
	private int maxDtmf;
	private int maxMusic;
	private int maxNotification;
	private int maxRingtone;
	private int maxSystem;
	private int maxVoiceCall;
	private InterstitialAd mInterstitialAd;
	/**
	 * Both timestamps start at creation, so loadAds neither shows an interstitial nor retries a
	 * load in the first ten seconds.
	 */
	private long lastTimeAdShown = System.currentTimeMillis();
	private long lastTimeAdFail = System.currentTimeMillis();
	private boolean doubleBackToExitPressedOnce = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		onCreateActionBar();
		
		circleBar = (CircleBar) findViewById(R.id.circle_bar);
		circleBar.setProgressRingNormalResId(R.drawable.ic_volume_ring_normal);
		circleBar.setProgressRingActiveResId(R.drawable.ic_volume_ring_active);
		circleBar.setProgressBackgroundResId(R.drawable.ic_volume_bg);
		circleBar.setSelectedNormalIndResId(R.drawable.ic_volume_selected);
		circleBar.setSelectedPressedIndResId(R.drawable.ic_volume_selected);
		circleBar.setStartAngle(130);
		circleBar.setMaxSweepAngle(290);
		circleBar.setProgressValue(0.5f);
		circleBar.setOnCircleBarRotatingListener(new OnCircleBarRotatingListener() {
			@Override
			public void selected(float value) {
				Log.d(TAG, "selected - value=" + value);
				// Truncates the fraction to a whole percent, e.g. 0.999 gives 99, so 100 is
				// reached only with the bar at its full sweep.
				percent = (int) (value * 100f);
				setViewWithPercent();
			}
		});
		
		// Must come before setViewWithPercent, which uses tvValue and mAudioManager. With percent
		// at 50, this first call applies the Normal preset and sets every stream to half.
		initView();
		setViewWithPercent();
		MyPolicy.showPolicy(this);
	}

	/**
	 * With voluntarily false, a loaded interstitial is shown at most once per ten seconds; when
	 * none is loaded, a new request goes out at most once per ten seconds. With voluntarily true,
	 * no interstitial is shown and only lastTimeAdShown may be advanced.
	 */
	private void loadAds(boolean voluntarily){
		if (!voluntarily) {
			if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
				long now = System.currentTimeMillis();
				if (now > lastTimeAdShown + TIME_RELOAD_ADS) {
					mInterstitialAd.show();
					lastTimeAdShown = now;
				}
			} else {
				long now = System.currentTimeMillis();
				if (now > lastTimeAdFail + TIME_RELOAD_ADS) {
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
					lastTimeAdFail = now;
				}
			}
		} else {
			if(mInterstitialAd != null){
				long now = System.currentTimeMillis();
				if(now > lastTimeAdShown + TIME_RELOAD_ADS){
					lastTimeAdShown = now;
				}
			} else {
				long now = System.currentTimeMillis();
				if (now > lastTimeAdFail + TIME_RELOAD_ADS) {
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
					lastTimeAdFail = now;
				}
			}
		}
	}
	
	/**
	 * Caches each stream's maximum index once; setStreamVolumeAudio scales percentages against
	 * these.
	 */
	private void initAudioManager(){
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxAlarm = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		maxDtmf = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
		maxMusic = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		maxNotification = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		maxRingtone = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		maxSystem = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		maxVoiceCall= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	private void initView(){
		btSilent = (Button) findViewById(R.id.bt_silent);
		btSilent.setOnClickListener(this);
		btNormal = (Button) findViewById(R.id.bt_normal);
		btNormal.setOnClickListener(this);
		btMax = (Button) findViewById(R.id.bt_max);
		btMax.setOnClickListener(this);
		tvValue = (TypefaceTextView) findViewById(R.id.tv_value);
		tvMode = (TypefaceTextView) findViewById(R.id.tv_mode);
		
		initAudioManager();

        mInterstitialAd = new InterstitialAd(MainActivity.this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();

        AdView adView = new AdView(MainActivity.this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        LinearLayout layout = (LinearLayout) findViewById(R.id.container);
        layout.addView(adView);
        // One AdRequest serves both the banner and the first interstitial load.
        adView.loadAd(adRequest);

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);
        // After an interstitial closes, the next one is requested at once, so loadAds can find it
        // loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }

			@Override
			public void onAdFailedToLoad(int errorCode) {
				long now = System.currentTimeMillis();
				// Retries only when two minutes have passed since lastTimeAdFail, which loadAds
				// sets and this listener does not.
				if (now > lastTimeAdFail + 120000L) {
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
				}
			}
        });
	}
	
	/**
	 * Only the values 0, 50 and 100 switch a preset, which also snaps the bar and restyles the
	 * buttons. Any other percent leaves the mode label and buttons as they were, and only sets
	 * volumes and the value text. At a preset value the streams are set twice to the same level,
	 * once by the preset and once here.
	 */
	private void setViewWithPercent(){
		if(percent <= 0){
			setSilentView();
		}else if(percent == 50){
			setNormalView();
		}else if(percent >= 100){
			setMaxView();
		}
		setStreamVolumeAudio(percent);
		
		tvValue.setText(percent + "%");
	}
	
	private void onCreateActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#222222")));
	}

	@Override
	public void onClick(View v) {
		// Only Max calls loadAds(false), so it is the one button that can show an interstitial.
		switch (v.getId()) {
		case R.id.bt_silent:
			setSilentView();
			loadAds(true);
			break;

		case R.id.bt_normal:
			setNormalView();
            loadAds(true);
			break;

		case R.id.bt_max:
			setMaxView();
            loadAds(false);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Each preset sets the label, value text, bar position and volumes together, then marks its
	 * own button active and the other two normal.
	 */
	private void setSilentView(){
		tvMode.setText(R.string.silent);
		tvValue.setText("0%");
		circleBar.setProgressValue(0f);
		setStreamVolumeAudio(0);
		
		btSilent.setBackgroundResource(R.drawable.ic_btn_active);
		btSilent.setTextColor(Color.WHITE);
		btNormal.setBackgroundResource(R.drawable.ic_btn_normal);
		btNormal.setTextColor(getResources().getColor(R.color.text_color));
		btMax.setBackgroundResource(R.drawable.ic_btn_normal);
		btMax.setTextColor(getResources().getColor(R.color.text_color));
	}
	
	private void setNormalView(){
		tvMode.setText(R.string.normal);
		tvValue.setText("50%");
		circleBar.setProgressValue(0.5f);
		setStreamVolumeAudio(50);
		
		btSilent.setBackgroundResource(R.drawable.ic_btn_normal);
		btSilent.setTextColor(getResources().getColor(R.color.text_color));
		btNormal.setBackgroundResource(R.drawable.ic_btn_active);
		btNormal.setTextColor(Color.WHITE);
		btMax.setBackgroundResource(R.drawable.ic_btn_normal);
		btMax.setTextColor(getResources().getColor(R.color.text_color));
	}
	
	private void setMaxView(){
		tvMode.setText(R.string.max);
		tvValue.setText("100%");
		circleBar.setProgressValue(1f);
		setStreamVolumeAudio(100);
		
		btSilent.setBackgroundResource(R.drawable.ic_btn_normal);
		btSilent.setTextColor(getResources().getColor(R.color.text_color));
		btNormal.setBackgroundResource(R.drawable.ic_btn_normal);
		btNormal.setTextColor(getResources().getColor(R.color.text_color));
		btMax.setBackgroundResource(R.drawable.ic_btn_active);
		btMax.setTextColor(Color.WHITE);
	}
	
	/**
	 * Each stream gets its maximum times number divided by 100, truncated; e.g. a maximum of 15 at
	 * 50% gives 7, and 0% sets every stream to index 0.
	 */
	private void setStreamVolumeAudio(int number){
		mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 
				(int) ((float)maxAlarm * number / 100f), 
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		// DTMF, notification and system may follow the ring stream. On Android 7 and newer, without
		// Do Not Disturb access, a change that would switch the ringer mode in or out of silent
		// throws SecurityException; the streams tied to the ringer are then left as they are.
		try {
			mAudioManager.setStreamVolume(AudioManager.STREAM_DTMF, 
					(int) ((float)maxDtmf * number / 100f), 
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} catch (SecurityException e) {
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
				(int) ((float)maxMusic * number / 100f), 
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		try {
			mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 
					(int) ((float)maxNotification  * number / 100f), 
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 
					(int) ((float)maxRingtone * number / 100f), 
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			// Unlike the other streams, the system stream plays a sound on change.
			mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 
					(int) ((float)maxSystem * number / 100f), 
					AudioManager.FLAG_PLAY_SOUND);
		} catch (SecurityException e) {
		}
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 
				(int) ((float)maxVoiceCall * number / 100f), 
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	@Override
	public void onBackPressed() {
		// A second press within five seconds sends a home intent, which leaves this activity in
		// place instead of finishing it.
		if (doubleBackToExitPressedOnce) {
	        Intent startMain = new Intent(Intent.ACTION_MAIN);
	        startMain.addCategory(Intent.CATEGORY_HOME);
	        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(startMain);
	        return;
	    } else {
	    	// The first press arms the flag, and the delayed Runnable clears it after five
	    	// seconds.
	    	doubleBackToExitPressedOnce = true;
			loadAds(true);
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	doubleBackToExitPressedOnce = false;
	            }
	        }, 5000);
	    }
	}
}
