/*
 * Shows an OK dialog whose text box starts with the current text of the given view. On OK it
 * writes the typed text back into the view and passes it, with commas turned into dots, to the
 * callback.
 */
package de.veldavio.twiled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Dialog {
    private View view;
    private Context context;
    private Callback callback;

    public Dialog(View view, Context context, Callback callback) {
        this.context = context;
        this.view = view;
        this.callback = callback;
    }

    public void showEditText(String title, String message, int inputType) {
        // The view must be a TextView or a subclass of it. Any other view throws
        // ClassCastException here, before the dialog is built.
        final String oldValue = ((TextView) view).getText().toString();
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // create a Textfield
        final EditText editText = new EditText(context);
        // set the Inputtype to the parameter type
        editText.setInputType(inputType);
        editText.setText(oldValue);
        dialog.setView(editText);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    final String newValue = editText.getText().toString();
                    ((TextView) view).setText(newValue);
                    // For example, "1,5" reaches onPositive as "1.5" while the view keeps "1,5".
                    // Any exception from the callback is swallowed after the view has already been
                    // updated.
                    callback.onPositive(view, newValue.replace(',', '.'));
                } catch (Exception e) {
                    // ignore input errors
                }
            }
        });
        dialog.show();
    }

    /**
     * Receives the view and the converted text when the user presses OK.
     */
    interface Callback {
        void onPositive(View view, String value);
    }
}
