/*
 * Shows an explanation with OK and Cancel. OK launches the document tree picker with the given
 * request code. Cancel, a back press, or a failure to launch the picker all reach onCancel, which
 * notifies StorageAccess.lock so a waiting removeFile resumes.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

/**
 * Explains why SD card access is needed and opens the system folder picker; the activity gets the
 * picked tree with the request code. A cancel wakes the thread waiting on StorageAccess.lock.
 */
public class StorageAccessDialog extends AlertDialog implements DialogInterface.OnCancelListener {

    public StorageAccessDialog(final Activity activity, final int requestCode) {
        super(activity);
        setTitle(R.string.storage_access);
        setMessage(activity.getString(R.string.storage_access_message));
        setOnCancelListener(this);
        setButton(BUTTON_POSITIVE, activity.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Throws if no app handles the intent; the catch then treats it as a cancel,
                    // so the waiting thread is woken.
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
                } catch (Exception e) {
                    AppLog.logException(e);
                    onCancel(dialog);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancel(dialog);
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        synchronized (StorageAccess.lock) {
            // notify wakes a single waiter and must run while holding the same object's monitor,
            // or it throws IllegalMonitorStateException.
            StorageAccess.lock.notify();
        }
    }

}
