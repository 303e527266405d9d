/*
 * Confirms a WebView JavaScript prompt with the EditText's current text when the dialog button is
 * clicked. The button index is ignored, so any button this listener is attached to confirms.
 */
package app.vbox;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final JsPromptResult result;
    public final EditText input;

    public JsPromptConfirmListener(JsPromptResult result, EditText input) {
        this.result = result;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String value = this.input.getText().toString();
        this.result.confirm(value);
    }
}
