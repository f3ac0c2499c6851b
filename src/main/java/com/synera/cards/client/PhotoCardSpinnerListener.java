package com.synera.cards.client;

import android.view.View;
import android.widget.AdapterView;

class PhotoCardSpinnerListener implements AdapterView.OnItemSelectedListener {
  final PhotoCardEdit editor;
 
  PhotoCardSpinnerListener(PhotoCardEdit e) {
    editor = e;
  }
  
  /* Handle spinner item selection. */
  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view,
                             int position, long id) {
    // The label and its code are both read at that position, so they must come from the same adapter
    // entry.
    String currentItem = editor.spinnerAdapter.getItem(position);
    String code = editor.spinnerAdapter.getItemValue(position);
    editor.onItemChosen(currentItem, code);
  }
  
  /**
   * No item is chosen here, so onItemChosen is not called.
   */
  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
    // Do nothing
  }
  
} /* End of PhotoCardSpinnerListener handler */
