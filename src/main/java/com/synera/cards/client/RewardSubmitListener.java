package com.synera.cards.client;

import android.view.View;

import com.synera.cards.coral.R;

/**
 * Listener for handling clicked on the submit (register) code.
 *
 * Validates the barcode and the card digit fields before starting the loader.
 */
class RewardSubmitListener implements View.OnClickListener {
  final RewardActivity activity;
  
  RewardSubmitListener(RewardActivity r) {
    activity = r;
  }
  
  @Override
  public void onClick(View view) {
    // The barcode must be exactly 13 characters; a null or empty barcode fails too, and only the
    // barcode error is shown.
    if (activity.thaiIdInput.getRawText() == null ||
        activity.thaiIdInput.getRawText().isEmpty() ||
        activity.thaiIdInput.getRawText().length() != 13) {
      activity.thaiIdInput.setError("Invalid input");
    } else {
      // The card fields are checked only after the barcode passes; they need exactly 4, 2 and 4
      // characters.
      if (activity.creditFirstInput.length() != 4 ||
          activity.creditSecondInput.length() != 2 ||
          activity.creditThirdInput.length() != 4) {
        activity.creditPassIcon.setVisibility(View.VISIBLE);
        activity.creditPassIcon.setImageResource(R.drawable.indicator_input_error);
      } else {
        //Checking done.......Proceed to send data
        String enteredFirstDigits = activity.creditFirstInput.getText().toString();
        String enteredMiddleDigits = activity.creditSecondInput.getText().toString();
        String enteredLastDigits = activity.creditThirdInput.getText().toString();
        
        // Only these ten digits are sent, the rest masked, e.g. 1234, 56 and 7890 give
        // 1234-56xx-xxxx-7890.
        String maskedCardNumber = String.format("%s-%sxx-xxxx-%s",
                   enteredFirstDigits,
                   enteredMiddleDigits,
                   enteredLastDigits);
        String barcode = activity.thaiIdInput.getRawText();
        // Ask Loader Manger to send data to Server
        activity.pendingRedeem.pendingToken = barcode;
        activity.pendingRedeem.pendingCode = maskedCardNumber;
        activity.codeDialog.dismiss();
        activity.createProgress();
        // If loader 3 already exists, initLoader reuses it rather than creating a new one.
        activity.getSupportLoaderManager().initLoader(3, null,
            activity.pendingRedeem);
      }
    }
  }
  
} /* End of RewardSubmitListener class */
