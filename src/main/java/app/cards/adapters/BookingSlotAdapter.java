/*
 * Lists a card's bookable activities, one row per SlotItem. A SlotItem starts from one slot, and
 * add folds in further slots of the same activity, so each row stands for every time period that
 * activity offers. A tap sends the first slot's id, duration and image, along with the joined
 * times and weekdays, to BookingDetailActivity.
 */
package app.cards.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.BookingDetailActivity;
import com.synera.cards.client.models.BookingSlotResponse;
import com.synera.cards.coral.R;

import java.util.ArrayList;

import app.api.Urls;

/**
 * The bookable activities of a card, one row each; tapping a row opens it in BookingDetailActivity.
 */
public class BookingSlotAdapter extends RecyclerView.Adapter<BookingSlotAdapter.SlotHolder> {
    /**
     * This is the caller's list, held by reference and not copied.
     */
    private final ArrayList<SlotItem> items;

    public BookingSlotAdapter(ArrayList<SlotItem> items) {
        this.items = items;
    }

    /**
     * One activity: its first slot, with the periods and weekdays of all its slots joined
     * ("," between times, "::" between weekday lists).
     */
    public static class SlotItem implements View.OnClickListener {
        final Activity activity;
        final int cardId;
        final BookingSlotResponse.Slot slot;
        /**
         * These three strings grow in step: the n-th entry of each belongs to the same slot. That
         * holds only because every add appends to all three.
         */
        String startTimes;
        String endTimes;
        String weekdays;

        public SlotItem(Activity activity, int cardId, BookingSlotResponse.Slot slot) {
            this.activity = activity;
            this.cardId = cardId;
            this.slot = slot;
            startTimes = slot.start_time;
            endTimes = slot.end_time;
            weekdays = slot.weekdays;
        }

        public String getActivityName() {
            return slot.activity_name;
        }

        /** Adds the period and weekdays of another slot of the same activity. */
        public void add(BookingSlotResponse.Slot other) {
            // Example: a first slot starting at 09:00 with weekdays w1, plus another at 14:00 with
            // w2, gives start times "09:00,14:00" and weekdays "w1::w2". Weekday lists use "::" so
            // that any commas inside each list stay apart from the separator between slots.
            startTimes += "," + other.start_time;
            endTimes += "," + other.end_time;
            weekdays += "::" + other.weekdays;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, BookingDetailActivity.class);
            intent.putExtra("ARG_ACTIVITY_NAME", slot.activity_name);
            intent.putExtra("ARG_CARD_ID", cardId);
            // The slot id, duration and image always come from the first slot, even when more were
            // added.
            intent.putExtra("ARG_SLOT_ID", slot.id);
            intent.putExtra("ARG_DURATION", slot.duration);
            intent.putExtra("ARG_START_TIME", startTimes);
            intent.putExtra("ARG_END_TIME", endTimes);
            intent.putExtra("ARG_FULL_PATH_IMAGE", Urls.BASE_URL + slot.image);
            // The weekdays string goes out under the array-of-days extra in its joined "::" form,
            // not as an array.
            intent.putExtra("ARG_ARRAY_INT_DAY", weekdays);
            activity.startActivity(intent);
        }
    }

    static class SlotHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView detailView;

        SlotHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tvSlotActivityName);
            detailView = view.findViewById(R.id.tvSlotDetail);
        }
    }

    @Override
    public SlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_slot, parent, false);
        return new SlotHolder(view);
    }

    @Override
    public void onBindViewHolder(SlotHolder holder, int position) {
        SlotItem item = items.get(position);
        holder.nameView.setText(item.slot.activity_name);
        // The detail line shows only the first slot's description.
        holder.detailView.setText(item.slot.description);
        holder.itemView.setOnClickListener(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
