/*
 * Redeems a point ticket by serial and card id in the background, returning the API's own Bundle
 * with a "task" entry of "addpointticket" added so the callback can tell which task produced it.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

public class AddPointTicketTask extends  BundleApiTask<Bundle>{
    public AddPointTicketTask(Context context, TaskCallback responseCallback) {
        super(context, responseCallback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {

        String vouchercode = params[0].getString("serial");
        String cardid = params[0].getString("cardId");

        // redeeming the point ticket
        Bundle bundle= api.addPointTicket(vouchercode, cardid);
        // The Bundle returned by addPointTicket is changed in place here, not copied.
        bundle.putString("task", "addpointticket");

        return bundle;


    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }



}
