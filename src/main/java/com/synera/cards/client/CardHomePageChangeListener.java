package com.synera.cards.client;

import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.synera.cards.coral.R;

import app.cards.screens.InfoTabFragment;

/**
 * Class to handle viewpager page change. Keeps the page history, app bar
 * and bottom tab selection in step with the selected page.
 */
class CardHomePageChangeListener implements ViewPager.OnPageChangeListener {
  final CardHomeActivity activity;

  int infoTab;
  int helpdeskTab;
  int notesTab;

  int currentPage;
  int homeTab;
  int feedTab;

  /**
   * Tab positions are looked up once, so tabs added or moved later are not reflected here.
   */
  CardHomePageChangeListener(CardHomeActivity activity) {
    this.activity = activity;
    infoTab = activity.getTabPosition(9);
    helpdeskTab = activity.getTabPosition(8);
    notesTab = activity.getTabPosition(2);
    activity.getTabPosition(5);
    currentPage = 0;
    homeTab = activity.getTabPosition(0);
    feedTab = activity.getTabPosition(1);
  }

  @Override
  public void onPageSelected(int position) {
    // Every page except the information tab notifies the activity.
    if (infoTab != position) {
      activity.onNonInfoPageSelected();
    }
    // The helpdesk and notes pages collapse the app bar; other pages leave it as it is.
    if (helpdeskTab == position) {
      AppBarLayout appBar = activity.findViewById(R.id.appbarlayout);
      appBar.setExpanded(false);
    }
    if (notesTab == position) {
      AppBarLayout appBar = activity.findViewById(R.id.appbarlayout);
      appBar.setExpanded(false);
    }

    // A page joins the history only when the page changes; skipHistory suppresses exactly one push
    // and then resets.
    if (currentPage != position) {
      if (activity.skipHistory) {
        activity.skipHistory = false;
      } else {
        activity.tabHistory.push(currentPage);
      }
    }
    // Updated after the push, so the history always holds the page being left.
    currentPage = position;

    if (position == homeTab) {
      // The home fragment is refreshed only when this position is not negative and the fragment
      // exists.
      int homePos = activity.getTabPosition(0);
      InfoTabFragment fragment = activity.findTabFragment(homePos, InfoTabFragment.class);
      if (homePos >= 0 && fragment != null) {
        fragment.refresh();
      }
    }

    if (position == feedTab) {
      // Opening the feed tab hides the badge on its item.
      CardHomeActivity.hideBadge(activity, 0);
    }

    BottomNavigationView bottomNav = activity.findViewById(R.id.bottom_bar);
    // An index outside tabs or the menu ends the update silently.
    try {
      Menu menu = bottomNav.getMenu();
      // A page beyond the menu, e.g. page 5 with 4 items, makes every item uncheckable so no tab
      // looks selected.
      if (position < menu.size()) {
        for (int i = 0; i < menu.size(); i++) {
          menu.getItem(i).setCheckable(true);
        }
        if (menu.getItem(position) != null) {
          // The position is passed as the item id, so menu item ids must equal their positions.
          bottomNav.setSelectedItemId(position);
          activity.tabId = activity.tabs.get(position).tabId;
        }
      } else {
        for (int i = 0; i < menu.size(); i++) {
          menu.getItem(i).setCheckable(false);
        }
      }
    } catch (IndexOutOfBoundsException e) {
      // ignore
    }

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }
  
} /* End of CardHomePageChangeListener class */
