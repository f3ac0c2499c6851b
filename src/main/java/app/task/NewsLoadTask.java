/*
 * Fetches the user's card news and reports status and msg under task "news". Only on a successful
 * reply with data does it empty the news table and insert one row per News item through the
 * content provider. A failed fetch leaves the stored news untouched.
 */
package app.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.synera.cards.client.models.News;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;

import java.util.ArrayList;

/**
 * Downloads the news of the user's cards into the news table (replacing what it held); the result
 * carries "status" and "msg".
 */
public class NewsLoadTask extends BundleApiTask<Bundle> {
    public NewsLoadTask(Context context, TaskCallback responseCallback) {
        super(context, responseCallback);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Bundle doInBackground(Bundle... params) {
        Response response = api.getNews();
        // Deleting only after a good reply means a failure keeps the old news. data is cast
        // unchecked to ArrayList<News>, so the call must fill it with that type.
        if (response.status && response.data != null) {
            context.getContentResolver().delete(CardProvider.newsUri, null, null);
            for (News news : (ArrayList<News>) response.data) {
                // Each row is a new ContentValues. Its keys are the news table's column names, and
                // they must match the provider.
                ContentValues values = new ContentValues();
                values.put("news_id", news.news_id);
                values.put("card_id", news.card_id);
                values.put("card_name", news.card_name);
                values.put("img_path", news.img_path);
                values.put("link", news.link);
                values.put("size", news.size);
                values.put("type", news.type);
                values.put("created", news.created);
                context.getContentResolver().insert(CardProvider.newsUri, values);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", response.status);
        bundle.putString("msg", response.msg);
        bundle.putString("task", "news");
        return bundle;
    }
}
