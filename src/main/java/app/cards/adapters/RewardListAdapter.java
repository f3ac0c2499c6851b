/*
 * Lists a card's rewards, one item_reward row each, with name, cost, image and, where the card
 * allows it, a redeem button. The caller's list is kept whole and copied into shown by
 * applyFilter, once in the constructor and again on every setFiltered call. Every row method
 * indexes shown. A tap on redeem returns the row's reward and its loaded image to the listener.
 */
package app.cards.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.synera.cards.client.models.Rewards;
import com.synera.cards.coral.R;

import java.util.ArrayList;

import app.api.Urls;

/**
 * The rewards of a card with the points each costs (use_point is stored negative). Filtered, only
 * the rewards the user's points pay for are shown. Where the card lets its holders redeem by
 * themselves (selfRedeem), each row offers a button that asks the listener to confirm the redeem.
 */
public class RewardListAdapter extends BaseAdapter {

    /** The screen that redeems a reward (its image as shown in the list). */
    public interface RewardItemListener {
        void confirmRedeem(Rewards reward, android.graphics.drawable.Drawable rewardImage);
    }

    private final Activity activity;
    private final ArrayList<Rewards> rewards;
    /**
     * Rebuilt by applyFilter, and getCount, getItem and getView all read it, so its order is the
     * order of the full list.
     */
    private final ArrayList<Rewards> shown = new ArrayList<>();
    private final RewardItemListener listener;
    private final boolean selfRedeem;
    /** The card shows its points under its own name (R.string.aurora_point_show). */
    private final boolean ownPointName;
    private final int userPoints;
    private boolean filtered = false;

    public RewardListAdapter(Activity activity, ArrayList<Rewards> rewards, RewardItemListener listener,
                             boolean selfRedeem, boolean ownPointName, int userPoints) {
        this.activity = activity;
        this.rewards = rewards;
        this.listener = listener;
        this.selfRedeem = selfRedeem;
        this.ownPointName = ownPointName;
        this.userPoints = userPoints;
        applyFilter();
    }

    /** Shows only the rewards the user's points pay for (true) or all (false). */
    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
        applyFilter();
        notifyDataSetChanged();
    }

    private void applyFilter() {
        shown.clear();
        for (Rewards reward : rewards) {
            // The cost is negated to compare it with the balance. A use_point of -50 against 40
            // points gives 50 <= 40, which is false, so the reward is hidden. A use_point of -40
            // is kept, since equal points pay for it.
            if (!filtered || -reward.use_point <= userPoints) {
                shown.add(reward);
            }
        }
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in shown, so the same reward gets a different id once the filter
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_reward, parent, false);
        final Rewards reward = shown.get(position);
        ((TextView) view.findViewById(R.id.reward_title)).setText(reward.name);
        String points = activity.getString(R.string.reward_point_format, -reward.use_point);
        if (ownPointName) {
            points = points + " " + activity.getString(R.string.aurora_point_show);
        }
        ((TextView) view.findViewById(R.id.reward_point)).setText(points);
        final ImageView image = view.findViewById(R.id.reward_image);
        // A leading "OL" is stripped from the card id for the image path, so "OL123" and "123"
        // load the same image. A null card id leaves that path segment empty.
        String cardNumber = reward.card_id == null ? "" : reward.card_id.replaceFirst("^OL", "");
        Glide.with(activity).load(Urls.BASE_URL + "client/getappimg/" + cardNumber + "/reward/" + reward.reward_id + "/").into(image);
        Button redeem = view.findViewById(R.id.reward_redeem);
        redeem.setVisibility(selfRedeem ? View.VISIBLE : View.GONE);
        // The listener is set again on every bind because rows are reused. A recycled row must
        // redeem the reward now bound to it, not the one it showed before.
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable is read when the button is tapped, so it is whatever Glide has put
                // in the row's ImageView by then.
                listener.confirmRedeem(reward, image.getDrawable());
            }
        });
        return view;
    }
}
