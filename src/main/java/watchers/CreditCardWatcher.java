/*
 * Each of the three card-number fields gets its own watcher, and all of them share the same three
 * fields and pass icon. A watcher tells which field it serves by comparing self with them by
 * identity. After every edit it moves the focus and then rechecks all three lengths.
 */
package watchers;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.synera.cards.coral.R;

/**
 * One of the three fields of a masked card number (4, 2 and 4 digits): a full field moves the
 * focus on to the next one, an emptied field (not the first) back to the one before; the pass
 * icon shows once all three are full.
 */
public class CreditCardWatcher implements TextWatcher {

    private final EditText self;
    private final Context context;
    private final int maxLength;
    private final boolean first;
    private final EditText firstField;
    private final EditText secondField;
    private final EditText thirdField;
    private final ImageView passIcon;

    public CreditCardWatcher(EditText self, Context context, int maxLength, boolean first, EditText firstField,
                             EditText secondField, EditText thirdField, ImageView passIcon) {
        this.self = self;
        this.context = context;
        this.maxLength = maxLength;
        this.first = first;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.passIcon = passIcon;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example with maxLength 4: typing the fourth digit in the first field focuses the second,
        // while a full third field keeps the focus.
        if (s.length() >= maxLength) {
            if (self == firstField) {
                secondField.requestFocus();
            } else if (self == secondField) {
                thirdField.requestFocus();
            }
        } else if (s.length() == 0 && !first) {
            if (self == thirdField) {
                secondField.requestFocus();
            } else if (self == secondField) {
                firstField.requestFocus();
            }
        }
        // Completeness uses the fixed lengths 4, 2 and 4, not maxLength, and reads every field, so
        // any field's watcher can show or hide the icon.
        boolean complete = firstField.length() == 4 && secondField.length() == 2 && thirdField.length() == 4;
        if (complete) {
            passIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.indicator_input_ok, context.getTheme()));
            passIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the row does not shift as the icon appears and
            // disappears.
            passIcon.setVisibility(View.INVISIBLE);
        }
    }
}
