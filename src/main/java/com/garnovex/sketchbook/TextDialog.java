/*
 * Shows an AlertDialog holding a single EditText, with the hint taken from the fragment's
 * arguments. On OK it wraps the typed text in an Intent under EXTRA_TEXT and calls the target
 * fragment's onActivityResult with the target request code and RESULT_OK. Callers must use
 * newInstance and set a target fragment for the text to reach anyone.
 */
package com.garnovex.sketchbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.EditText;

/**
 * Asks for a string. OK sends it to the target fragment; cancel sends nothing.
 */
public class TextDialog extends DialogFragment {
    private static final String KEY_HINT = "key_hint";
    /**
     * The key under which the target reads the typed text from the result Intent.
     */
    public static final String EXTRA_TEXT = "com.garnovex.sketchbook.TextDialog.text";

    /**
     * The hint goes into the arguments Bundle, so it is still there when the fragment is
     * re-created. A TextDialog built without newInstance has null arguments, and onCreateDialog
     * then throws.
     */
    public static TextDialog newInstance(String hint) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_HINT, hint);
        TextDialog fragment = new TextDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dialog_text's root view must be the EditText itself, or the cast fails. There is no
        // parent to inflate into, because the AlertDialog takes the view through setView.
        final EditText textField = (EditText) LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_text, null, false);
        textField.setHint(getArguments().getString(KEY_HINT));

        return new AlertDialog.Builder(getContext())
                .setView(textField)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Without a target fragment, OK closes the dialog and the text is dropped.
                        if (getTargetFragment() != null) {
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_TEXT, textField.getText().toString());
                            // The target's onActivityResult is called directly, so the text
                            // reaches it synchronously through the same method that receives
                            // activity results, told apart by the request code.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
