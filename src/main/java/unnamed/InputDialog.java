/*
 * Alert dialog holding a single-line text field filled with the given text; callers read the
 * trimmed text back after a button press.
 */
package unnamed;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

/**
 * Dialog asking for one line of text, e.g. a new playlist's name.
 */
public class InputDialog extends AlertDialog {

    private final EditText input;

    public InputDialog(Context context, int titleRes, String message, String text) {
        super(context);
        setTitle(titleRes);
        setMessage(message);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setText(text);
        // Puts the cursor after the prefilled text.
        input.setSelection(input.getText().length());
        // 20dp side padding, in pixels, passed along with the view.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        setView(input, padding, 0, padding, 0);
    }

    public String getInputText() {
        // Leading and trailing spaces are dropped, so input of only whitespace gives an empty
        // string.
        return input.getText().toString().trim();
    }

}
