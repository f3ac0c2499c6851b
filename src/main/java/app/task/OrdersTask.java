/*
 * Fetches the orders for an API key off the main thread through a SessionStore bound to the client
 * JSON URL. On the main thread it then picks the first order whose credit product id matches the
 * given product id and hands the status, message, matched order or null, the full list and the
 * match index to an OrdersListener. Dismissing a dialog this task listens to cancels the fetch.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.api.SessionStore;
import app.api.Urls;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.Response;

import java.util.ArrayList;

public class OrdersTask extends AsyncTask implements DialogInterface.OnDismissListener {

    private SessionStore api;

    OrdersListener listener;
    String apiKey;
    String productId;

    public OrdersTask(Context context,OrdersListener listener,String apiKey,String product_id) {
        this.apiKey=apiKey;
        this.productId=product_id;
        api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        this.listener=listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.api.getOrders(apiKey);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // cancel(true) may interrupt the running fetch, and AsyncTask then skips onPostExecute, so
        // the listener is never called.
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(Object obj) {
        Response response = (Response) obj;
        if (listener != null) {

            Order order=null;
            int pos=0;
            // The list is scanned only on success, and pos counts the orders passed before the
            // match; a match at the third order gives pos 2.
            if (response.status) {
                for (Order ord     : (ArrayList<Order>) response.data) {
                    if(ord.credit_product_id.contentEquals(productId)){
                         order=ord;
                         break;
                    }
                    pos++;
                }
            }
            // position is only meaningful when a matching order was found
            if (order == null) {
                // With no match the loop ran to the end, so pos would be one past the last order;
                // it is reset to zero instead.
                pos = 0;
            }
            listener.onOrdersLoaded(response.status, response.msg,order,(ArrayList<Order>) response.data,pos);
        }
    }


    public interface OrdersListener {
        void onOrdersLoaded(boolean success, String msg,Order order,ArrayList<Order> orders,int position);
    }


}
