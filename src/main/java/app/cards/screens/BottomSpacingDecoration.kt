/*
 * Adds the same fixed gap below every item of a RecyclerView by setting only the bottom offset of
 * each child view.
 */
package app.cards.screens

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class BottomSpacingDecoration(private val mBottomSpacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect, view: View,
        parent: RecyclerView, state: RecyclerView.State
    ) {
        outRect.bottom = mBottomSpacing
    }
}
