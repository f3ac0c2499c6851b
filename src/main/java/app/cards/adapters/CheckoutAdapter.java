/*
 * Backs a checkout list: one row per order, followed by a single editable note row at the end.
 * Order rows show the image, name, description, quantity and price. They send quantity changes,
 * deletes and typed quantities to the CheckoutActions listener, keyed by the row's product id.
 * Each edit in the note row's EditText goes through this adapter's TextWatcher to
 * listener.setNote, and refreshNote pushes listener.getNote back into the field. The listener may
 * be null; then clicks and edits are ignored and the note starts empty.
 */
package app.cards.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.api.GlideHelper;
import app.api.SessionStore;
import app.api.Urls;
import app.cards.listeners.CheckoutActions;

import com.synera.cards.client.models.Order;
import com.synera.cards.coral.R;

import java.util.List;

public class CheckoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TextWatcher {
    private LayoutInflater inflater;
    private List<Order> orders;

    /**
     * Holder of the note row, kept when it is created so refreshNote can update it without a
     * rebind. refreshNote does nothing until the note row exists.
     */
    private NoteHolder noteHolder;

    private CheckoutActions listener;

    public Context context;

    /**
     * {@link CheckoutAdapter} constructor.
     *
     * @param context The current context.
     * @param itemList Items to display.
     */
    public CheckoutAdapter(Context context, List<Order> itemList, CheckoutActions listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = itemList;
        this.listener = listener;
    }

    /**
     * Writes the listener's note into the note field. The field has this adapter as its
     * TextWatcher, so this setText fires onTextChanged, which hands the same text back through
     * setNote.
     */
    public void refreshNote() {
        if (noteHolder != null && listener != null) {
            noteHolder.noteView.setText(listener.getNote());
        }
    }

    /**
     * Get the no of items in the list.
     *
     * @return The number of orders plus the note row.
     */
    @Override
    public int getItemCount() {
        // Adds one row for the note: for example, 3 orders give 4 rows, with the note at position
        // 3. A null list shows nothing, not even the note row.
        return orders == null ? 0 : orders.size() + 1;
    }

    /**
     * Return the item view type which represent the row type based on the given position.
     *
     * @param position The current index of the item in the recycler view.
     */
    @Override
    public int getItemViewType(int position) {
        // Type 1, the note row, is only at the index equal to the order count. Every earlier index
        // is type 0, an order row.
        return (orders != null && position == orders.size()) ? 1 : 0;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change to the note field is stored through the listener. onCreateViewHolder and
        // refreshNote read it back from there.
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
        // Only order rows are bound here. The note row gets its text when its holder is created
        // and through refreshNote.
        if (getItemViewType(position) == 0) {
            OrderItemHolder itemHolder = (OrderItemHolder) holder;
            Order order = orders.get(position);

            // The image URL joins the base URL, the order's image path, and the session token and
            // uuid read when the holder was built. For example, image "p.png", token "t" and uuid
            // "u" give BASE_URL + "p.png?token=t&uuid=u".
            String imageUrl = String.format(itemHolder.urlFormat, order.image, itemHolder.token, itemHolder.uuid);

            GlideHelper.getRequestManager(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.post_load_icon)
                    .into(itemHolder.image);

            // Html.fromHtml turns the markup into styled text, and toString keeps only the plain
            // characters.
            itemHolder.name.setText(Html.fromHtml(order.product_name).toString());
            // Stored on the holder so its buttons and the quantity dialog act on the product now
            // bound to this row.
            itemHolder.productId = order.credit_product_id;

            // Disable min button
            if (order.numorder <= 1) {
                // At quantity 1 or less the row cannot send a decrease, so decreaseItem only goes
                // out from quantity 2 upward.
                itemHolder.minButton.setEnabled(false);
            } else {
                // Re-enabled explicitly because a recycled holder keeps the state set for its
                // previous order.
                itemHolder.minButton.setEnabled(true);
            }

            // Quantity
            itemHolder.quantity.setText(String.valueOf(order.numorder));

            // Description
            itemHolder.description.setText(Html.fromHtml(order.description).toString());

            // Price, discount
            float price = order.product_price;
            float withoutDiscount = order.product_price_beforediscount;

            // Pre-discount prices at or below 1e-06, such as 0, count as no discount and take the
            // single-price branch.
            if (withoutDiscount > 1e-06) {
                itemHolder.price.setVisibility(View.GONE);

                itemHolder.originalPrice.setVisibility(View.VISIBLE);
                itemHolder.discount.setVisibility(View.VISIBLE);

                itemHolder.description.setMaxLines(1);

                // In the discount layout, the originalPrice view shows the current price and the
                // struck-through discount view shows the pre-discount price. For example, 8.0 with
                // 10.0 before discount shows 8.0 beside a struck 10.0.
                itemHolder.originalPrice.setText(AppUtils.formatPrice(itemHolder.context, price, order.currency));
                itemHolder.discount.setText(AppUtils.formatPrice(itemHolder.context, withoutDiscount, order.currency));
            } else {
                itemHolder.description.setMaxLines(2);

                // Each branch sets the visibility of all three price views, because a recycled
                // holder may still show the other layout.
                itemHolder.originalPrice.setVisibility(View.GONE);
                itemHolder.discount.setVisibility(View.GONE);

                itemHolder.price.setVisibility(View.VISIBLE);
                itemHolder.price.setText(AppUtils.formatPrice(itemHolder.context, price, order.currency));
            }
        }
    }

    /**
     * @param parent The parent view.
     * @param viewType The current view type.
     * @return {@link RecyclerView.ViewHolder}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Type 0 builds an order row; any other type builds the note row.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_order_checkout, parent, false);

            ImageButton deleteButton = view.findViewById(R.id.item_delete);
            // The delete icon is loaded and tinted with the accent colour in code before the
            // holder is created.
            Drawable originalDrawable = ResourcesCompat.getDrawable(deleteButton.getResources(), R.drawable.ic_icon_delete, null);
            DrawableCompat.setTint(originalDrawable, deleteButton.getResources().getColor(R.color.accent));
            deleteButton.setImageDrawable(originalDrawable);

            return new OrderItemHolder(context, view, listener);
        } else {
            View view = inflater.inflate(R.layout.checkout_note, parent, false);
            if (listener != null) {
                // The new note holder replaces any earlier one, so refreshNote targets the newest
                // note row. The row is prefilled with the listener's current note.
                noteHolder = new NoteHolder(view, listener.getNote(), this);
            } else {
                noteHolder = new NoteHolder(view, "", this);
            }
            return noteHolder;
        }
    }

    /**
     * Adds the watcher before setting the text, so the initial note is also reported back through
     * setNote.
     */
    public class NoteHolder extends RecyclerView.ViewHolder {
        public EditText noteView;

        public NoteHolder(View view, String noteString, TextWatcher watcher) {
            super(view);
            noteView = view.findViewById(R.id.note_view);
            noteView.addTextChangedListener(watcher);
            noteView.setText(noteString);
        }
    }

    /**
     * Order row holder: it caches its views and wires the min, max and delete buttons to onClick.
     * A tap on the quantity opens the typing dialog, and the session token and uuid are read once
     * for image URLs.
     */
    public class OrderItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Context context;
        ImageView image;
        TextView name;
        TextView price;
        TextView quantity;
        TextView description;

        TextView originalPrice;
        TextView discount;

        Button minButton;
        Button maxButton;
        ImageButton deleteButton;

        String productId;

        CheckoutActions listener;

        String urlFormat = Urls.BASE_URL + "%s?token=%s&uuid=%s";

        String token;
        String uuid;

        public OrderItemHolder(Context context, View view, CheckoutActions listener) {
            super(view);

            this.context = context;

            image = view.findViewById(R.id.imageview);
            name = view.findViewById(R.id.title);
            description = view.findViewById(R.id.detail);

            price = view.findViewById(R.id.total_price);
            quantity = view.findViewById(R.id.total_number);
            // A tap on the quantity opens the dialog for this holder, prefilled from the quantity
            // text.
            quantity.setOnClickListener(v -> showQuantityDialog(this, v));

            discount = view.findViewById(R.id.total_discount);
            // Adds strike-through to the pre-discount price view while keeping its other paint
            // flags.
            discount.setPaintFlags(discount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            originalPrice = view.findViewById(R.id.total_price_no);

            // The token and uuid are read once per holder, so every order later bound to this
            // holder reuses those values.
            SessionStore sessionStore = new SessionStore(context, Urls.BASE_URL);
            token = sessionStore.getToken();
            uuid = sessionStore.getUuid();

            minButton = view.findViewById(R.id.min_item);
            maxButton = view.findViewById(R.id.max_item);
            deleteButton = view.findViewById(R.id.item_delete);

            minButton.setOnClickListener(this);
            maxButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);

            this.listener = listener;
        }

        /**
         * Opens a dialog for typing a quantity, prefilled with the row's current quantity. Only a
         * value above 0 is sent through addItem. Empty input just closes the dialog.
         * The input field takes at most 9 digits (dialog_input_number), so its text always parses.
         */
        public static void showQuantityDialog(OrderItemHolder holder, View v) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(holder.outer().context);
            final View dialogView = LayoutInflater.from(holder.outer().context).inflate(R.layout.dialog_input_number, null);
            dialogBuilder.setView(dialogView);

            final AlertDialog alertDialog = dialogBuilder.create();
            // Clears the dialog window's default background so only the inflated layout is drawn.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final EditText editText = dialogView.findViewById(R.id.input);

            Button positiveButton = dialogView.findViewById(R.id.btOk);
            Button negativeButton = dialogView.findViewById(R.id.btCancel);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String numberString = editText.getText().toString();
                    // The product id is read when OK is pressed, so the request goes to whatever
                    // product the holder is bound to at that moment.
                    String productId = holder.productId;
                    if (numberString != null && !numberString.isEmpty()) {
                        int numberInt = Integer.parseInt(numberString);

                        // A value of 0 is dropped, but the dialog still closes.
                        if (numberInt > 0 && holder.listener != null) {
                            holder.listener.addItem(productId, numberInt);
                        }
                    }
                    alertDialog.dismiss();
                }
            });

            // Shows the keyboard whenever the field regains focus later.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager) holder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            // Forces the keyboard up right away if the field takes focus as the dialog is built.
            if (editText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) holder.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            // Keeps OK enabled only while the text parses to a number above 0. Empty text disables
            // it.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String numberString = editText.getText().toString();

                    if (numberString != null && !numberString.isEmpty()) {
                        int numberInt = Integer.parseInt(numberString);

                        positiveButton.setEnabled(numberInt > 0);
                    } else {
                        positiveButton.setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Runs after the watcher is added, so the prefill also sets the OK state. A row
            // quantity of 0 would open with OK disabled.
            editText.setText(holder.quantity.getText());
            // Puts the cursor after the prefilled number.
            editText.setSelection(editText.getText().length());

            alertDialog.show();
        }

        @Override
        public void onClick(View view) {
            // Routes the three button clicks by view id to decrease, increase or remove for the
            // bound product. Without a listener, every click is ignored.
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

        /**
         * Gives the static dialog method access to the enclosing adapter instance.
         */
        private CheckoutAdapter outer() {
            return CheckoutAdapter.this;
        }
    }

    /**
     * Ids equal positions, so an order's id changes when rows shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
