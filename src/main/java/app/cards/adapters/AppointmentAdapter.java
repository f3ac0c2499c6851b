/*
 * Binds a caller-supplied list of appointments to RecyclerView rows, showing each one's activity
 * name, start time and status. Each AppointmentItem is its own row's click listener: a tap packs
 * that appointment's fields into extras and starts BookingAppointmentDetailActivity from the
 * BookingActivity stored in the item.
 */
package app.cards.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.BookingActivity;
import com.synera.cards.client.BookingAppointmentDetailActivity;
import com.synera.cards.client.models.BookingAppointmentResponse;
import com.synera.cards.coral.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.api.Urls;

/**
 * The user's appointments of one card, one row each; tapping a row opens the appointment in
 * BookingAppointmentDetailActivity.
 */
public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentHolder> {
    /**
     * This is the caller's list, kept by reference. Any change the caller makes to it needs a
     * notify call on this adapter before the rows reflect it.
     */
    private final ArrayList<AppointmentItem> items;

    public AppointmentAdapter(ArrayList<AppointmentItem> items) {
        this.items = items;
    }

    /** One appointment of the list, with the card and the tab ("A" ahead, "I" over) it was listed under. */
    public static class AppointmentItem implements View.OnClickListener {
        final BookingActivity activity;
        final BookingAppointmentResponse.DataModel data;
        final String cardId;
        final String tab;

        public AppointmentItem(BookingActivity activity, BookingAppointmentResponse.DataModel data, String cardId, String tab) {
            this.activity = activity;
            this.data = data;
            this.cardId = cardId;
            this.tab = tab;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, BookingAppointmentDetailActivity.class);
            intent.putExtra("ARG_APPOINTMENT_ID", data.id);
            intent.putExtra("ARG_ACTIVITY_NAME", data.activity_name);
            // cardId is stored as text but sent as an int. It must therefore hold a decimal
            // integer, or the click throws NumberFormatException.
            intent.putExtra("ARG_CARD_ID", Integer.parseInt(cardId));
            intent.putExtra("ARG_SLOT_ID", data.slot_id);
            intent.putExtra("ARG_DURATION", data.duration);
            intent.putExtra("ARG_START_TIME", data.start_time);
            intent.putExtra("ARG_END_TIME", data.end_time);
            // data.image is taken to be relative and is joined onto the API base url to form the
            // full image address.
            intent.putExtra("ARG_FULL_PATH_IMAGE", Urls.BASE_URL + data.image);
            intent.putExtra("ARG_PHONE", data.contact);
            intent.putExtra("ARG_REMARK", data.remark);
            // The tab the item was listed under is passed as the active-status extra, separately
            // from the appointment's own status below.
            intent.putExtra("ARG_STATUS_ACTIVE", tab);
            intent.putExtra("ARG_APPOINTMENT_STATUS", data.status);
            activity.startActivity(intent);
        }
    }

    static class AppointmentHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView dateView;
        final TextView statusView;

        AppointmentHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.tvActivityName);
            dateView = view.findViewById(R.id.tvDate);
            statusView = view.findViewById(R.id.tvStatus);
        }
    }

    @Override
    public AppointmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appointment, parent, false);
        return new AppointmentHolder(view);
    }

    @Override
    public void onBindViewHolder(AppointmentHolder holder, int position) {
        AppointmentItem item = items.get(position);
        // A new formatter is built on every bind, using the device's default locale, so day and
        // month names follow the user's language.
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM yyyy HH:mm", Locale.getDefault());
        holder.nameView.setText(item.data.activity_name);
        // start_time counts seconds, and Date wants milliseconds. The long literal 1000L makes the
        // product long, so it cannot overflow int range.
        holder.dateView.setText(format.format(new Date(item.data.start_time * 1000L)));
        holder.statusView.setText(item.data.status);
        // Because the item itself is the listener, a recycled row always opens the appointment it
        // is currently bound to.
        holder.itemView.setOnClickListener(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
