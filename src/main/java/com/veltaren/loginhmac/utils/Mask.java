/*
 * Builds a TextWatcher that reformats an EditText's whole content against a mask each time it
 * changes.
 */
package com.veltaren.loginhmac.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Lays the typed digits into the '#' places of the mask, e.g. "###.###.###-##".
 */
public class Mask {
    public static TextWatcher insert(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            boolean isUpdating;

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires afterTextChanged again; this flag makes that nested call
                // return at once instead of looping.
                if (isUpdating) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder masked = new StringBuilder();
                int i = 0;
                // Fills the mask until the digits run out, so a literal is written only when a
                // digit follows it: with "###.###.###-##", input "1234" yields "123.4" and "123"
                // stays "123"; digits past the last '#' are dropped.
                for (char m : mask.toCharArray()) {
                    if (i >= digits.length()) {
                        break;
                    }
                    masked.append(m == '#' ? digits.charAt(i++) : m);
                }
                isUpdating = true;
                ediTxt.setText(masked);
                // Puts the cursor after the last character of the reformatted text.
                ediTxt.setSelection(masked.length());
                isUpdating = false;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }
}
