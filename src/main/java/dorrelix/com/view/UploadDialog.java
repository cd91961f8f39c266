/*
 * Wraps an AlertDialog that shows the new version's address in its message. The update button
 * opens that address in a viewer activity, and the close button only dismisses. The Callback
 * reports when the dialog appears and when it goes, so the caller can hold work for as long as the
 * prompt is on screen.
 */
package dorrelix.com.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import dorrelix.com.R;

/** Tells the player that a new version is out, and leads to it. */
public class UploadDialog {

    /**
     * onDismiss fires however the dialog goes: by either button, by back, or by a touch outside.
     */
    public interface Callback {
        void onShow();

        void onDismiss();
    }

    private final Activity activity;

    public UploadDialog(Activity activity) {
        this.activity = activity;
    }

    /** @param result the address of the new version, opened in the browser by the update button */
    public void show(final String result, final Callback callback) {
        // result fills the update_message format, so the player sees the address the button will
        // open.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.update_message, result))
                .setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
                    }
                })
                .setNegativeButton(R.string.update_close, null)
                .create();
        // Both listeners are set before show, so the show event cannot be missed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                callback.onShow();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss();
            }
        });
        dialog.show();
    }
}
