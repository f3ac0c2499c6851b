/*
 * Wraps an activity's existing content in a drawer layout that has a header and three menu
 * entries. installDrawer has to run first: it moves the activity's content into the drawer's
 * container, attaches the drawer to the window's decor view and creates the toggle that
 * handleOptionsItem and syncDrawerState use. refreshHeader binds the email and user id in the
 * header again. onClick opens the about or profile screen, or asks the user to confirm logout.
 */
package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.synera.cards.client.AboutActivity;
import com.synera.cards.client.ProfileActivity;
import com.synera.cards.coral.R;

public class NavigationDrawer implements View.OnClickListener {

    /**
     * Same object as activity, set by the constructor; used for intents, dialogs and AppUtils
     * lookups.
     */
    Context context;
    private Activity activity;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    public NavigationDrawer(Activity cont) {
        this.context = cont;
        this.activity = cont;
    }

    private void bindDrawerHeader(View view) {
        TextView txt = (TextView) view.findViewById(R.id.drawer_item_email);
        txt.setText( AppUtils.getUserEmail( context ) );

        String [] uids = AccountStore.getUserIds( context );
        String uid = "";
        if ( uids != null && uids.length > 0) {
            // Pads the first id to eight digits, so "1234" is shown as "00001234"; a non-numeric
            // id makes Integer.valueOf throw NumberFormatException.
            uid = String.format("%08d", Integer.valueOf(uids[0]) );
        }
        txt = (TextView) view.findViewById(R.id.drawer_item_uid);
        txt.setText( uid );
    }

    public boolean handleOptionsItem(MenuItem item) {
        // Passes menu selections to the toggle, which returns true when the item was the drawer's
        // home button.
        return drawerToggle.onOptionsItemSelected( item );
    }

    public void syncDrawerState() {
        drawerToggle.syncState();
    }

    public void refreshHeader() {
        bindDrawerHeader( drawerLayout );
    }

    public void installDrawer(LayoutInflater inflater) {

        // Inflated without a parent so that it can be added to the decor view later.
        drawerLayout = (DrawerLayout) inflater.inflate(R.layout.deco, null );
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        View contentView = root.getChildAt(0);
        // The content view has to leave the decor view before container.addView, because a view
        // may have only one parent.
        root.removeView( contentView );
        FrameLayout container = (FrameLayout) drawerLayout.findViewById(R.id.container);

        View view;
        int [] fields = { R.id.drawer_item_about, R.id.drawer_item_profile, R.id.drawer_item_logout };
        for(int fid : fields) {
            view = drawerLayout.findViewById(fid);
            view.setOnClickListener(this);
        }

        bindDrawerHeader( drawerLayout );
        // Index 0 puts the content beneath any views the container already holds.
        container.addView(contentView, 0);

        view = drawerLayout.findViewById(R.id.main_top);
        int statusBarid = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // When the platform status_bar_height dimension is not found, the id is 0 and no top
        // padding is applied.
        int statusBarHeight = statusBarid > 0 ? activity.getResources().getDimensionPixelSize(statusBarid) : 0;
        view.setPadding( 0, statusBarHeight, 0, 0);

        root.addView(drawerLayout);
        // Created after the drawer is in the window; until installDrawer runs, drawerToggle and
        // drawerLayout are null.
        drawerToggle = new ActionBarDrawerToggle( activity, drawerLayout, R.string.drawer_open, R.string.drawer_close );
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener( drawerToggle );

    }


    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.drawer_item_about:
                intent = new Intent( context, AboutActivity.class );
                context.startActivity( intent );
                break;

            case R.id.drawer_item_profile:
                intent = new Intent( context, ProfileActivity.class );
                String [] uids = AccountStore.getUserIds( context );
                // Sends the first stored user id as the uid extra, or an empty string when there
                // is none.
                String uid = uids.length > 0 ? uids[0] : "";
                intent.putExtra("uid", uid);
                // Request code 100 returns the profile result to the activity's onActivityResult;
                // the constructor stores an Activity in context.
                if ( context instanceof Activity) {
                    ((Activity)context).startActivityForResult(intent, 100 );
                }
                else {
                    context.startActivity( intent );
                }
                break;

            case R.id.drawer_item_logout:
                // The yes button hands logout to LogoutClickListener; choosing no just closes the
                // dialog.
                new AlertDialog.Builder( context )
                        .setMessage( AppUtils.getLocalizedString( context, R.string.confirm_signing_out) )
                        .setPositiveButton( AppUtils.getLocalizedString( context, R.string.yes),  new LogoutClickListener( this ) )
                        .setNegativeButton( AppUtils.getLocalizedString( context, R.string.no)
                                , null).show();
                break;

        }

    }
}
