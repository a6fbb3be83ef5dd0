/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class OpenFileDialog {

    /**
     * A dialog with one text field.
     */
    public static class EditTextDialog extends AlertDialog.Builder {
        private final EditText edit;

        public EditTextDialog(Context context) {
            super(context);
            edit = new EditText(context);
            edit.setSingleLine(true);
            setView(edit);
            setNegativeButton(android.R.string.cancel, null);
        }

        public void setText(String text) {
            edit.setText(text);
            edit.setSelection(edit.getText().length());
        }

        public String getText() {
            return edit.getText().toString();
        }

        public EditTextDialog setPositiveButton(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }
    }
}
