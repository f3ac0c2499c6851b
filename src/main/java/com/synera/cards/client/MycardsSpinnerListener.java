package com.synera.cards.client;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handle action when item is clicked from dropdown spinner list.
 */
class MycardsSpinnerListener implements AdapterView.OnItemSelectedListener {
  final MycardsActivity activity;
  
  MycardsSpinnerListener(MycardsActivity a) {
    activity = a;
  }
  
  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view,
                             int position, long id) {
    
    // The adapter and the activity both record the position, so the list and later reads agree.
    activity.groupAdapter.setSelectedPosition(position);
    activity.groupAdapter.notifyDataSetChanged();
    activity.selectedGroupPosition = position; //set the current position index
    // Pass the selected group to the card list fragment (not to the settings in its place)
    activity.showSelectedGroup();
  }
  
  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
    //Do nothing
  }
  
} /* End of MycardsSpinnerListener class */
