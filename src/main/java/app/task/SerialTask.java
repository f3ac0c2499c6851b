/*
 * Sends the scanned serial to the redeem call and tags the reply "serial". On the main thread it
 * shows the server's message before the callback gets the result.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.api.AppUtils;

/**
 * Redeems a membership serial (a scanned "MT" code): the server adds the serial's card to the
 * user's cards. Input: serial. The result (task "serial") carries status, msg and card_id; the
 * message is shown.
 */
public class SerialTask extends BundleApiTask<Bundle> {

    public SerialTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Bundle bundle = api.redeemSerial(params[0].getString("serial"));
        bundle.putString("task", "serial");
        return bundle;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // The message is shown for success and failure alike, ahead of the callback.
        AppUtils.showMessage(result.getString("msg"), context);
        super.onPostExecute(result);
    }
}
