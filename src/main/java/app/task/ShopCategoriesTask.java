/*
 * Loads shop categories for an API key in the background through a SessionStore bound to the
 * client JSON URL. It passes the status, message and category list unchanged to a
 * ShopCategoriesListener on the main thread. When a dialog it listens to is dismissed it cancels
 * itself, after which AsyncTask skips onPostExecute.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.api.SessionStore;
import app.api.Urls;

import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ShopCategory;

import java.util.List;

public class ShopCategoriesTask extends AsyncTask implements DialogInterface.OnDismissListener {

    private SessionStore api;

    ShopCategoriesListener listener;
    String apiKey;

    public ShopCategoriesTask(Context context,ShopCategoriesListener listener,String apiKey) {
        this.apiKey=apiKey;
        api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        this.listener=listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.api.getShopCategories(apiKey);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        this.cancel(true);
    }

    @Override
    protected void onPostExecute(Object obj) {
        // The untyped result is the Response from getShopCategories, and its data is cast to a
        // category list without a check; with no listener the result is dropped.
        Response response = (Response) obj;
        if (listener != null)
            listener.onShopFinished(response.status, response.msg, (List<ShopCategory>)response.data);
    }


    public interface ShopCategoriesListener {
        void onShopFinished(boolean success, String msg, List<ShopCategory> data);
    }
}
