/*
 * Shows a list of search keywords, one item_search_suggest row each, and hands the tapped keyword
 * to the callback. The list is used as given and never changed here, and a null list shows no
 * rows.
 */
package app.cards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cards.screens.ShopSuggestCallback;

import com.synera.cards.coral.R;

import java.util.List;

/**
 * The keywords searched before in a card's shop; picking one hands it to the search screen
 * (ShopSuggestCallback.setCardName), which searches it.
 */
public class SuggestAdapter extends RecyclerView.Adapter<SuggestAdapter.SuggestHolder> {

    private final LayoutInflater inflater;
    private final ShopSuggestCallback callback;
    /**
     * Held by reference, so changes made by its owner appear once the RecyclerView rebinds its
     * rows.
     */
    private final List<String> suggestions;

    public SuggestAdapter(Context context, ShopSuggestCallback callback, List<String> suggestions) {
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;
        this.suggestions = suggestions;
    }

    @Override
    public int getItemCount() {
        return suggestions == null ? 0 : suggestions.size();
    }

    @NonNull
    @Override
    public SuggestHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SuggestHolder(inflater.inflate(R.layout.item_search_suggest, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestHolder holder, int position) {
        holder.text.setText(suggestions.get(position));
    }

    class SuggestHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView text;

        SuggestHolder(View view) {
            super(view);
            text = view.findViewById(R.id.suggest_item);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (callback != null) {
                // The keyword is read back from the row's TextView at tap time, so the callback
                // gets exactly the text the row shows. A null callback ignores taps.
                callback.setCardName(text.getText().toString());
            }
        }
    }
}
