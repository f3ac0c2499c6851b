package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardSaveListener implements DialogInterface.OnClickListener {
  final PhotoCardEdit editor;
  
  PhotoCardSaveListener(PhotoCardEdit e) {
    editor = e;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every button of the dialog saves the card; which is not consulted.
    PhotoCardEdit.handleSave(editor);
  }
  
} /* End of PhotoCardSaveListener class */
