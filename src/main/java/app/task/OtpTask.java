/*
 * Sends the card ID, code and level to the redeem call and tags the reply "otp". On the main
 * thread it shows the server's message, then passes the result to the callback.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.api.AppUtils;

/**
 * Redeems a card's one-time code (a scanned "PC" code): the server checks the code and moves the
 * user to the code's level on the card. Input: CardID, otp, level. The result (task "otp") carries
 * status and msg; the message is shown.
 */
public class OtpTask extends BundleApiTask<Bundle> {

    public OtpTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle bundle = api.redeemOtp(params[0].getString("CardID"), params[0].getString("otp"),
                params[0].getString("level"));
        bundle.putString("task", "otp");
        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // The message is shown whatever the status, before super hands the result to the callback.
        AppUtils.showMessage(result.getString("msg"), context);
        super.onPostExecute(result);
    }
}
