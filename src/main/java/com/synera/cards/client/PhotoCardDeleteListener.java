package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardConfirmListener implements DialogInterface.OnClickListener {
  final PhotoCardEdit editor;
  
  PhotoCardConfirmListener(PhotoCardEdit e) {
    editor = e;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The dialog and the button are not consulted; every click runs the confirm handling.
    PhotoCardEdit.handleConfirm(editor);
  }
  
} /* End of PhotoCardConfirmListener class */
