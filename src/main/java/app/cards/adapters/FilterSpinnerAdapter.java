/*
 * Feeds a Spinner the labels of the reward_filters string array, which is read once at
 * construction. Positions double as ids. The closed spinner and its drop-down share one binder,
 * which differs only in the platform layout it inflates.
 */
package app.cards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synera.cards.coral.R;

/**
 * The choices of the rewards filter: position 0 shows every reward, position 1 only the rewards
 * the user can redeem now.
 */
public class FilterSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String[] labels;

    public FilterSpinnerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // The array order decides which position is which filter, and getCount follows the array's
        // length.
        this.labels = context.getResources().getStringArray(R.array.reward_filters);
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout) {
        // Reuses convertView when one is given; both platform layouts hold text1, which is filled
        // either way.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(labels[position]);
        return view;
    }
}
