/*
 * Runs a card's shop: a four-page pager with a bottom bar whose highlight follows the visible
 * page, a search field that opens ShopSearch, and a cart badge in the action bar. The card id
 * comes from saved state or from the "card_arg" extra, and onSaveInstanceState keeps it across
 * re-creation. OrderNGViewmodel feeds the cart count to the badge, and it and
 * OrderHistoryViewmodel are refreshed on each resume. Checkout and order history are launched for
 * results, and a reorder from history leads on to checkout.
 */
package com.synera.cards.client.newhome;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import app.api.AppUtils;
import app.cards.adapters.OrderHistoryAdapter;
import app.cards.adapters.ShopPagerAdapter;

import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

import java.util.Objects;

public class ShopList extends ToolAppActivity implements View.OnClickListener, OrderHistoryAdapter.OnOrderClickListener{

    private ViewPager viewPager;
    private String cardId = null;
    /**
     * These are the four bottom-bar views; each caller marks exactly one as selected, matching
     * pages 0 to 3.
     */
    private View homeTab, forYouTab, categoryTab, myOrdersTab;
    private OrderNGViewmodel orderViewModel;
    private OrderHistoryViewmodel orderHistoryViewModel;
    /**
     * The cart badge inside the action view; it stays null until onCreateOptionsMenu runs, so
     * count updates that arrive before then are skipped.
     */
    TextView orderCountView;
    private Context context;

    /**
     * Reads the card's name from CardProvider by matching card_id with LIKE against cardId and
     * taking the first row. It yields an empty string when the cursor is null or has no rows.
     */
    private String loadCardName() {
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(CardProvider.cardsUri, new String[]{"name"},
                "card_id LIKE ?", new String[]{cardId}, null);
        String name;
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            name = c.getString(c.getColumnIndex("name"));
        }else name = "";
        return name;
    }

    private void updateTabSelection(boolean home, boolean foryou, boolean category, boolean myorders){
        homeTab.setSelected(home);
        forYouTab.setSelected(foryou);
        categoryTab.setSelected(category);
        myOrdersTab.setSelected(myorders);
    }

    @Override
    public void onOrderClick(String orderId) {
        // Opens the order's history under request code 102, passing the view model's card id and
        // the order id; the cart is refreshed before the launch.
        Intent intent = new Intent(this, OrderHistoryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("arg_cardid", orderViewModel.getCardID());
        bundle.putString("arg_orderid", orderId);

        orderViewModel.updateCart();
        intent.putExtras(bundle);
        startActivityForResult(intent, 102);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // 3478 is the checkout request code, used by both launches of CheckoutActivity; only
        // RESULT_OK refreshes the order.
        if(requestCode==3478){
            if(resultCode==RESULT_OK){
                orderViewModel.updateOrder(this);
            }
        } else if(requestCode == 102 && resultCode == OrderHistoryActivity.RESULT_REORDER){
            // A reorder from history applies the returned CartUpdateResponse when data is present,
            // then opens checkout in either case. The checkout result comes back through the 3478
            // branch above.
            if(data!=null){
                CartUpdateResponse updateResponse = (CartUpdateResponse)data.getSerializableExtra("data");
                orderViewModel.updateCartStatus(updateResponse);
            }
            startActivityForResult(new Intent(this, CheckoutActivity.class),3478);
        }
    }

    @Override
    public void onClick(View view) {
        // Each bar view moves the pager to its page with smooth scrolling and highlights itself;
        // onPageSelected then sets the same highlight again. Views other than the four do nothing.
        int id = view.getId();
        if (id == R.id.create_bar_home) {
            viewPager.setCurrentItem(0, true);
            updateTabSelection(true, false, false, false);
        } else if (id == R.id.create_bar_foryou) {
            viewPager.setCurrentItem(1, true);
            updateTabSelection(false, true, false, false);
        } else if (id == R.id.create_bar_category) {
            viewPager.setCurrentItem(2, true);
            updateTabSelection(false, false, true, false);
        } else if (id == R.id.create_bar_myorders) {
            viewPager.setCurrentItem(3, true);
            updateTabSelection(false, false, false, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_shoplist);

        Intent intent= getIntent();

        if(intent.getStringExtra("custom_name")!=null && !intent.getStringExtra("custom_name").isEmpty() )
        {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(intent.getStringExtra("custom_name"));
        }

        // Saved state takes precedence over the intent, so after re-creation the id stored by
        // onSaveInstanceState is used.
        if(savedInstanceState != null){
            cardId=savedInstanceState.getString("card_arg");
        } else cardId = intent.getStringExtra("card_arg");

        if(cardId==null) finish();


        AppCompatImageButton searchButton = findViewById(R.id.msearch_button);
        searchButton.setImageDrawable(AppUtils.loadDrawable(getResources(), R.drawable.ic_shop_search));

        homeTab = findViewById(R.id.create_bar_home);
        forYouTab = findViewById(R.id.create_bar_foryou);
        categoryTab = findViewById(R.id.create_bar_category);
        myOrdersTab = findViewById(R.id.create_bar_myorders);

        final EditText searchBar = (EditText)findViewById(R.id.msearch);
        // Returning true for every event keeps the touch from reaching the EditText, so it never
        // takes focus or shows a keyboard and acts as a button.
        searchBar.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // One touch is one gesture of several events; its end opens the search once.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                Intent searchIntent = new Intent(context, ShopSearch.class);
                searchIntent.putExtra("card_arg",cardId);
                startActivity(searchIntent);
                return true;
            }
        });

        homeTab.setOnClickListener(this);
        forYouTab.setOnClickListener(this);
        categoryTab.setOnClickListener(this);
        myOrdersTab.setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.shop_tab);
        // loadCardName runs a provider query here, and it runs again for the view model below.
        viewPager.setAdapter(new ShopPagerAdapter(getSupportFragmentManager(), cardId, loadCardName()));

        // The pager opens on page 0, so the home view starts highlighted.
        updateTabSelection(true, false, false, false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions outside 0 to 3 leave the highlight unchanged.
                switch (position){
                    case 0:
                        updateTabSelection(true, false, false, false);
                        break;
                    case 1:
                        updateTabSelection(false, true, false, false);
                        break;
                    case 2:
                        updateTabSelection(false, false, true, false);
                        break;
                    case 3:
                        updateTabSelection(false, false, false, true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // ViewModelProviders.of(this) returns the same instances across configuration changes, yet
        // init runs on every creation.
        orderViewModel = ViewModelProviders.of(this).get(OrderNGViewmodel.class);
        orderViewModel.init(this, cardId, loadCardName());
        orderViewModel.updateCart();
        orderViewModel.getOrdersNumber().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object intVal) {
                // The LiveData value is unboxed to an int. For example, 3 shows the badge with
                // "3", while 0 or any negative count hides it.
                int orderCount = (int)intVal;
                if(orderCountView!=null){
                    if(orderCount>0){
                        orderCountView.setVisibility(View.VISIBLE);
                        orderCountView.setText(String.valueOf(orderCount));
                    }
                    else {
                        orderCountView.setVisibility(View.GONE);
                    }
                }
            }
        });

        orderHistoryViewModel = ViewModelProviders.of(this).get(OrderHistoryViewmodel.class);
        orderHistoryViewModel.init(this, cardId);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_detail, menu);
        MenuItem orderItem= menu.findItem(R.id.action_add_order);
        View view = orderItem.getActionView();


            ContentResolver cr = getContentResolver();
            // A has_shop_buy value of 1 in the card's first row keeps the cart item. Any other
            // value, a null cursor or no rows hides it.
            Cursor c = cr.query(CardProvider.cardsUri, new String[]{"has_shop_buy"},
                    "card_id LIKE ?", new String[]{cardId}, null);
            boolean showShopBuy;
            if(c!=null && c.getCount()>0){
                c.moveToFirst();
                showShopBuy = c.getInt(0)==1;
            }else showShopBuy = false;

            if(!showShopBuy){

                menu.findItem(R.id.action_add_order).setVisible(false);
            }

        // The badge view is bound here, and observer updates reach it from this point on.
        orderCountView = view.findViewById(R.id.txtCount);
        // Tapping the action view opens checkout with the same 3478 code, so a successful checkout
        // refreshes the order.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(ShopList.this).startActivityForResult(new Intent(ShopList.this, CheckoutActivity.class), 3478);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground, such as from checkout or search, refreshes the order
        // history and the cart.
        if(orderHistoryViewModel!=null)orderHistoryViewModel.refresh(this);
        if(orderViewModel!=null)orderViewModel.updateCart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the key that onCreate reads first, so the card survives re-creation.
        outState.putString("card_arg", cardId);
        super.onSaveInstanceState(outState);
    }
}
