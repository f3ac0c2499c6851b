/*
 * Click handler for the card-entry dialog, reached through owner's fragment. It checks the
 * 13-character ID and requires the three code fields to hold 4, 2 and 4 characters. On success it
 * stores the ID and a masked card string on the fragment's use-point callback, closes the dialog,
 * and starts loader 3 with that callback; otherwise it only shows an error icon.
 */
package app.cards.screens;

import android.view.View;

import com.synera.cards.coral.R;

class CardNumberSubmitListener implements View.OnClickListener {

    private final PointHistoryFragment.UsePointCallback owner;

    CardNumberSubmitListener(PointHistoryFragment.UsePointCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The ID must be exactly 13 characters long.
        if (owner.fragment.idField.getRawText() == null || owner.fragment.idField.getRawText().isEmpty() || owner.fragment.idField.getRawText().length() != 13) {
            owner.fragment.idField.setError("Invalid input");
            return;
        }

        if (owner.fragment.firstCodeField.length() == 4 && owner.fragment.secondCodeField.length() == 2 && owner.fragment.thirdCodeField.length() == 4) {

            // With fields 1234, 56 and 7890 the format gives 1234-56xx-xxxx-7890, so only these
            // three parts of the number appear in the token.
            String token = String.format("%s-%sxx-xxxx-%s", owner.fragment.firstCodeField.getText().toString(), owner.fragment.secondCodeField.getText().toString(), owner.fragment.thirdCodeField.getText().toString());

            // Both values are set before initLoader, which is handed this same callback object.
            owner.fragment.usePointCallback.idNumber = owner.fragment.idField.getRawText();
            owner.fragment.usePointCallback.maskedCardNumber = token;

            owner.addinDialog.dismiss();

            if (owner.fragment.pointListener != null) {
                owner.fragment.pointListener.createProgress();
            }
            owner.fragment.getLoaderManager().initLoader(3, null, owner.fragment.usePointCallback);
        } else {
            owner.fragment.passIcon.setVisibility(View.VISIBLE);
            owner.fragment.passIcon.setImageResource(R.drawable.indicator_input_error);
        }
    }
}
