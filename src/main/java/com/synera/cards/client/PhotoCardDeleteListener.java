package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardDeleteListener implements DialogInterface.OnClickListener {
  final PhotoCardEdit editor;
  
  PhotoCardDeleteListener(PhotoCardEdit e) {
    editor = e;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The dialog and the button are not consulted; every click deletes the card.
    PhotoCardEdit.handleDelete(editor);
  }
  
} /* End of PhotoCardDeleteListener class */
