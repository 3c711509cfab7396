/*
 * Shows a privacy-policy dialog that back or an outside tap cannot dismiss. One button opens the
 * policy address from resources in a viewer app, and the other just closes the dialog.
 * MainActivity calls it on every onCreate.
 */
package withu.volume.booster;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import withu.volume.booster.pro.R;

public class MyPolicy {
    
    public static void showPolicy(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.privacy_policy_title));
        builder.setMessage(context.getString(R.string.privacy_policy_text))
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.privacy_policy_visit_url), new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	openUrl(context, context.getString(R.string.privacy_policy_url));
                    }
                })
                .setPositiveButton(context.getString(R.string.privacy_policy_continue), 
                		new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * NEW_TASK lets a non-Activity context start the viewer; when no app can handle the link, the
     * exception is swallowed and nothing happens.
     */
    private static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        try {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
