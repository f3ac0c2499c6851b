/*
 * Backs the checkout review list: a header row, one read-only row per order, and a footer with the
 * note, payment method, shipment method and shipment address. Rows at position 0, 1 to n and n+1
 * get view types 0, 1 and 2. The footer holder is kept so the refresh methods can rebind the
 * payment or shipment section in place from the CheckoutActions listener. getShipmentAddress reads
 * the address text from the same holder, and taps on the footer's payment or shipment section ask
 * the listener to show its dialog.
 */
package app.cards.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.api.GlideHelper;
import app.api.SessionStore;
import app.api.Urls;
import app.cards.listeners.CheckoutActions;

import com.synera.cards.client.models.Order;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.coral.R;

import java.util.List;

public class CheckoutReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextWatcher {
    private LayoutInflater inflater;
    private List<Order> orders;

    /**
     * Most recently created footer holder. While it is null, the refresh methods do nothing and
     * getShipmentAddress returns null.
     */
    private ReviewFooterHolder footerHolder;

    private CheckoutActions listener;

    public Context context;

    /**
     * {@link CheckoutReviewAdapter} constructor.
     *
     * @param context The current context.
     * @param itemList Items to display.
     */
    public CheckoutReviewAdapter(Context context, List<Order> itemList, CheckoutActions listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = itemList;
        this.listener = listener;
    }

    /**
     * Get the no of items in the list.
     *
     * @return The number of orders plus the header and footer rows.
     */
    @Override
    public int getItemCount() {
        // Two extra rows frame the orders, so 2 orders give 4 rows. A null list shows no rows at
        // all.
        return orders == null ? 0 : orders.size() + 2;
    }

    /**
     * Return the item view type which represent the row type based on the given position.
     *
     * @param position The current index of the item in the recycler view.
     */
    @Override
    public int getItemViewType(int position) {
        // Example with 2 orders: position 0 gives 0 (header), positions 1 and 2 give 1 (orders),
        // and position 3 gives 2 (footer). A null list always gives 1.
        return (orders == null) ? 1 : (position == 0) ? 0 : (position == orders.size() + 1) ? 2 : 1;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any text this watcher observes is stored as the note through the listener.
        if (listener != null) {
            listener.setNote(s.toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Bind the row with required items.
     *
     * @param holder The current view holder.
     * @param position Current index of the item on recycler view.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);

        // Only order rows are bound here. Header and footer content is set when their holders are
        // created.
        if (itemType == 1) {
            ReviewItemHolder itemHolder = (ReviewItemHolder) holder;
            // Shifted by one because the header takes position 0.
            Order order = orders.get(position - 1);

            // Same URL pattern as the checkout rows: base URL, image path, then the holder's
            // session token and uuid.
            String imageUrl = String.format(itemHolder.urlFormat, order.image, itemHolder.token, itemHolder.uuid);

            GlideHelper.getRequestManager(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.post_load_icon)
                    .into(itemHolder.image);

            itemHolder.name.setText(Html.fromHtml(order.product_name).toString());
            // Kept on the holder for its click routing by product.
            itemHolder.productId = order.credit_product_id;

            // Quantity
            itemHolder.quantity.setText(String.format("x%d", order.numorder));

            // Description
            itemHolder.description.setText(Html.fromHtml(order.description).toString());

            // Price
            itemHolder.price.setText(AppUtils.formatPrice(itemHolder.context, order.product_price, order.currency));
        }
    }

    /**
     * Shows the method name. A missing remark, whether null, empty or the literal text "null", is
     * shown as "-".
     */
    private void bindPaymentMethod(TextView paymentInfo, TextView paymentRemark, PaymentMethod paymentMethod) {
        paymentInfo.setText(paymentMethod.name);
        if (paymentMethod.remark == null || paymentMethod.remark.isEmpty() || paymentMethod.remark.contentEquals("null")) {
            paymentRemark.setText("-");
        } else {
            paymentRemark.setText(paymentMethod.remark);
        }
    }

    /**
     * Fills the shipment section; unlike payment, a missing remark hides the remark view, though
     * its text is still set to "-". Any nonzero fee, negative included, is shown through
     * delivery_fee_format. Only ids above 1 show the address section; ids 0 and 1 hide it.
     */
    private void bindShipmentMethod(TextView shipmentInfo, TextView shipmentRemark, View shipmentAddressLayout, TextView shipmentFee, ShipmentMethod shipmentMethod, String currency) {
        shipmentInfo.setText(shipmentMethod.name);
        if (shipmentMethod.remark == null || shipmentMethod.remark.isEmpty() || shipmentMethod.remark.contentEquals("null")) {
            shipmentRemark.setVisibility(View.GONE);
            shipmentRemark.setText("-");
        } else {
            shipmentRemark.setVisibility(View.VISIBLE);
            shipmentRemark.setText(shipmentMethod.remark);
        }

        if (shipmentMethod.fee != 0) {
            shipmentFee.setVisibility(View.VISIBLE);
            // The fee is cast to float for formatPrice, and the formatted price is then put into
            // the fee string.
            shipmentFee.setText(context.getString(R.string.delivery_fee_format, AppUtils.formatPrice(context, (float) shipmentMethod.fee, currency)));
        } else {
            shipmentFee.setVisibility(View.GONE);
        }

        if (shipmentMethod.id > 1) {
            shipmentAddressLayout.setVisibility(View.VISIBLE);
        } else {
            shipmentAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     *
     * @param parent The parent view.
     * @param viewType The current view type.
     * @return {@link RecyclerView.ViewHolder}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Type 0 is the header, type 1 an order row, and any other type the footer.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_header, parent, false);

            return new ReviewHeaderHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.item_order_review, parent, false);

            return new ReviewItemHolder(context, view, listener);
        } else {
            View view = inflater.inflate(R.layout.checkout_review_footer, parent, false);

            // The new footer holder replaces the stored one. It is prefilled with the listener's
            // note; without a listener the note is empty, which hides the note section.
            if (listener != null) {
                footerHolder = new ReviewFooterHolder(view, listener.getNote(), listener);
            } else {
                footerHolder = new ReviewFooterHolder(view, "", listener);
            }

            return footerHolder;
        }
    }

    /**
     * Returns the text now in the footer's address view, or null while no footer exists.
     */
    public String getShipmentAddress() {
        String text = null;
        if (footerHolder != null) {
            text = footerHolder.shipmentAddress.getText().toString();
        }

        return text;
    }

    /**
     * Rebinds the payment section of the existing footer from the listener without rebinding the
     * row.
     */
    public void refreshPaymentMethod() {
        if (footerHolder != null && listener != null) {
            PaymentMethod paymentMethod = listener.getPaymentMethod();
            bindPaymentMethod(footerHolder.paymentInfo, footerHolder.paymentRemark, paymentMethod);
        }
    }

    /**
     * Rebinds name, remark, fee and address visibility from the listener's current method and
     * currency. The address text itself is not replaced.
     */
    public void refreshShipmentMethod() {
        if (footerHolder != null && listener != null) {
            ShipmentMethod shipmentMethod = listener.getShipmentMethod();
            String currency = listener.getCurrency();
            bindShipmentMethod(footerHolder.shipmentInfo, footerHolder.shipmentRemark, footerHolder.shipmentAddressLayout, footerHolder.shipmentFee, shipmentMethod, currency);
        }
    }

    /**
     * Header row that carries only its inflated layout.
     */
    public class ReviewHeaderHolder extends RecyclerView.ViewHolder {
        public ReviewHeaderHolder(View view) {
            super(view);
        }
    }

    /**
     * Read-only order row holder. It reads the session token and uuid once for its image URLs and
     * routes min, max and delete clicks by view id to the listener.
     */
    public class ReviewItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Context context;
        ImageView image;
        TextView name;
        TextView price;
        TextView quantity;
        TextView description;

        String productId;

        CheckoutActions listener;

        String urlFormat = Urls.BASE_URL + "%s?token=%s&uuid=%s";

        String token;
        String uuid;

        public ReviewItemHolder(Context context, View view, CheckoutActions listener) {
            super(view);

            this.context = context;

            image = view.findViewById(R.id.imageview);
            name = view.findViewById(R.id.title);
            description = view.findViewById(R.id.detail);

            price = view.findViewById(R.id.total_price);
            quantity = view.findViewById(R.id.total_number);

            SessionStore sessionStore = new SessionStore(context, Urls.BASE_URL);
            token = sessionStore.getToken();
            uuid = sessionStore.getUuid();

            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // Clicks with an unknown id, or without a listener, do nothing.
            int id = view.getId();
            if (listener == null) {
                return;
            }
            if (id == R.id.min_item) {
                listener.decreaseItem(productId);
            } else if (id == R.id.max_item) {
                listener.increaseItem(productId);
            } else if (id == R.id.item_delete) {
                listener.removeItem(productId);
            }
        }
    }

    /**
     * Footer holder: shows the note and the chosen payment and shipment methods, and turns taps on
     * those two sections into dialog requests.
     */
    public class ReviewFooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView noteReview;
        public TextView paymentInfo;
        public TextView paymentRemark;

        public TextView shipmentInfo;
        public TextView shipmentRemark;
        public TextView shipmentFee;

        public TextView shipmentAddress;

        private CheckoutActions listener;

        public View paymentMethodLayout;
        public View shipmentMethodLayout;
        public View shipmentAddressLayout;

        public ReviewFooterHolder(View view, String noteString, CheckoutActions listener) {
            super(view);

            noteReview = view.findViewById(R.id.note_review);

            this.listener = listener;

            // A null or empty note hides the whole note layout.
            if (noteString == null || noteString.isEmpty()) {
                view.findViewById(R.id.note_layout).setVisibility(View.GONE);
            } else {
                noteReview.setText(noteString);
            }

            paymentInfo = view.findViewById(R.id.payment_info);
            paymentRemark = view.findViewById(R.id.payment_remark);

            shipmentInfo = view.findViewById(R.id.shipment_info);
            shipmentRemark = view.findViewById(R.id.shipment_remark);
            shipmentFee = view.findViewById(R.id.shipment_fee);

            paymentMethodLayout = view.findViewById(R.id.review_payment_method);
            shipmentMethodLayout = view.findViewById(R.id.review_shipment_method);
            shipmentAddressLayout = view.findViewById(R.id.shipment_address_layout);
            shipmentAddress = view.findViewById(R.id.shipment_address);
            // Both sections go to onClick, which tells them apart by view id.
            paymentMethodLayout.setOnClickListener(this);
            shipmentMethodLayout.setOnClickListener(this);

            // Each method is bound only when there is a listener and it returns one. Otherwise the
            // layout's own text stays.
            PaymentMethod paymentMethod = this.listener != null ? this.listener.getPaymentMethod() : null;
            ShipmentMethod shipmentMethod = this.listener != null ? this.listener.getShipmentMethod() : null;

            if (paymentMethod != null) {
                bindPaymentMethod(paymentInfo, paymentRemark, paymentMethod);
            }

            if (shipmentMethod != null) {
                // this.listener is non-null here, since shipmentMethod is only set when a listener
                // exists.
                bindShipmentMethod(shipmentInfo, shipmentRemark, shipmentAddressLayout, shipmentFee, shipmentMethod, this.listener.getCurrency());
                // The address text is filled only here, when the footer is created;
                // refreshShipmentMethod leaves it as it is.
                shipmentAddress.setText(shipmentMethod.address);
            }
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (listener == null) {
                return;
            }
            // A payment or shipment section tap asks the listener to show the matching selection
            // dialog. With no listener, nothing happens.
            if (id == R.id.review_payment_method) {
                listener.showPaymentMethodDialog();
            } else if (id == R.id.review_shipment_method) {
                listener.showShipmentMethodDialog();
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow row order rather than content.
        return position;
    }
}
