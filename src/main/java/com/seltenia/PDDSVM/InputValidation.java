/*
 * Checks that a form field holds something other than whitespace; a spinner with no selection
 * counts as empty.
 */
package com.seltenia.PDDSVM;

import android.widget.EditText;
import android.widget.Spinner;

public class InputValidation {

    public static boolean hasText(EditText editText) {
        return editText.getText().toString().trim().length() > 0;
    }

    public static boolean hasTextSP(Spinner spinner) {
        return spinner.getSelectedItem() != null && spinner.getSelectedItem().toString().trim().length() > 0;
    }
}
