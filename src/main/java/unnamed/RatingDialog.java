/*
 * Title and message are fixed at construction from the two strings; everything else keeps the
 * AlertDialog defaults until buttons are added.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The rating prompt: a title and a message; RatingPrompt adds the Rate now / No thanks / Later
 * buttons.
 */
public class RatingDialog extends AlertDialog {

    public RatingDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
    }
}
