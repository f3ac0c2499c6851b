package com.synera.cards.client;

import com.synera.cards.client.view.DragAndSwipeListView;

/**
 * factory for generating SwipeItem in PhotoCardEdit
 */
class PhotoCardItemFactory implements DragAndSwipeListView.SwipeItemFactory {
  final PhotoCardEdit editor;
  
  PhotoCardItemFactory(PhotoCardEdit e) {
    editor = e;
  }
  
  @Override
  public DragAndSwipeListView.SwipeItem createItem(DragAndSwipeListView parent, int viewType) {
    // PhotoSwipeItem is an inner class, so each item is bound to this editor; viewType passes
    // through unchanged.
    return editor.new PhotoSwipeItem(viewType);
  }
  
} /* End of PhotoCardItemFactory class */
