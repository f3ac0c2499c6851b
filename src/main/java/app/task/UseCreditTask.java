/*
 * Passes the whole scanned payment code to the use-credit call and tags the reply "UseCoupon" for
 * the shared callback.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

/**
 * Spends credit for a scanned payment code "UD:9<card>:<cdId>:<amount>:<label>". The result
 * (task "UseCoupon") carries status, msg, transaction_id and code (200: the credit was used).
 */
public class UseCreditTask extends BundleApiTask<Bundle> {

    public UseCreditTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        // The code is sent as read; none of its fields are parsed or checked here.
        Bundle bundle = api.useCredit(params[0].getString("code"));
        bundle.putString("task", "UseCoupon");
        return bundle;
    }
}
