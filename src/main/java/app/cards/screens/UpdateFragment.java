/*
 * Shows a card's news from the local news table at once, then starts a NewsLoadTask whose result
 * goes to the hosting activity. The activity is expected to set updateTo and call applyUpdate() to
 * redraw, and it can hide the spinner through setProgressVisible.
 */
package app.cards.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.synera.cards.coral.R;

import app.cards.adapters.NewsGridAdapter;
import app.task.NewsLoadTask;
import app.task.BundleApiTask;

/**
 * The news of the user's cards (the "news" push opens it): the news are fetched (NewsLoadTask, whose
 * result goes to the host, a BundleApiTask.TaskCallback) and shown from the news table. The host
 * sets updateTo and calls applyUpdate() when the fetch succeeded. Argument "card_id".
 */
public class UpdateFragment extends Fragment {

    /** Up to when the news shown were fetched (the server's "to"). */
    public long updateTo = 0;
    private ListView listView;
    private View progressView;
    private View emptyView;

    public UpdateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        listView = (ListView) view.findViewById(R.id.update_list);
        progressView = view.findViewById(R.id.update_progress);
        emptyView = view.findViewById(R.id.update_empty);
        // Fills the list from whatever the table already holds, before the fetch returns.
        applyUpdate();
        setProgressVisible(true);
        // The activity must implement BundleApiTask.TaskCallback or this cast throws; the
        // fragment's arguments Bundle, with card_id, is the task input.
        new NewsLoadTask(getActivity(), (BundleApiTask.TaskCallback) getActivity()).execute(getArguments());
        return view;
    }

    /** Shows the news as the news table holds them now. */
    public void applyUpdate() {
        // The views are null until onCreateView has run, so a call from the host before then is
        // ignored.
        if (listView == null) {
            return;
        }
        // A new adapter is built on each call, so the list reflects the table as it is now; the
        // empty view follows the adapter's count.
        NewsGridAdapter adapter = new NewsGridAdapter(getActivity());
        listView.setAdapter(adapter);
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public void setProgressVisible(boolean visible) {
        // The same guard applies here, so the host may call this before the view exists.
        if (progressView != null) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
