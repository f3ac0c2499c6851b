package com.synera.cards.client;

import android.content.DialogInterface;

class PhotoCardDialogActionListener implements DialogInterface.OnClickListener {
  final PhotoCardEdit editor;
  
  PhotoCardDialogActionListener(PhotoCardEdit e) {
    editor = e;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Every button of the dialog runs the same action; which is not consulted.
    PhotoCardEdit.handleAction(editor);
  }
  
} /* End of PhotoCardDialogActionListener class */
