/*
 * Layout mask attributes are ignored here; the library's field applies them.
 */
package com.santalu.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for the masked text field of com.santalu (not served by any registry): a plain
 * EditText without a mask pattern, whose raw text is what was typed less any separators.
 */
public class MaskEditText extends AppCompatEditText {

    public MaskEditText(Context context) {
        super(context);
    }

    public MaskEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The input without the mask's separators: its letters and digits. */
    public String getRawText() {
        return String.valueOf(getText()).replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
