/*
 * Validates on every edit: the field's text is cut down to its digits, and only a full 13 digits
 * can raise the error; any other count clears it.
 */
package watchers;

import android.text.Editable;
import android.text.TextWatcher;

import com.santalu.widget.MaskEditText;

/**
 * Checks a 13-digit Thai ID number as it is typed: once all 13 digits are in, a number whose last
 * digit is not its check digit is marked as an error.
 */
public class ThaiIdWatcher implements TextWatcher {

    private final MaskEditText field;

    public ThaiIdWatcher(MaskEditText field) {
        this.field = field;
    }

    /** The check digit rule: (11 - (sum of the first 12 digits times 13..2) mod 11) mod 10. */
    static boolean isValid(String digits) {
        if (digits.length() != 13) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (digits.charAt(i) - '0') * (13 - i);
        }
        // Example: the first twelve digits 123456789012 give 1 times 13 plus 2 times 12 and so on
        // down to 2 times 2, a sum of 352; 352 mod 11 is 0, and (11 - 0) mod 10 is 1, so
        // 1234567890121 passes.
        return (11 - sum % 11) % 10 == digits.charAt(12) - '0';
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Mask characters are dropped so the check sees only digits, as isValid needs.
        String digits = s.toString().replaceAll("\\D", "");
        if (digits.length() == 13 && !isValid(digits)) {
            field.setError("Invalid ID number");
        } else {
            field.setError(null);
        }
    }
}
