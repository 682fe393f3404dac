/*
 * Reserves space above and below each RecyclerView item equal to the divider drawable's intrinsic
 * height, then draws the drawable across the list's padded width just below children that carry
 * the divider tag.
 */
package com.quanetix.android.utility;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quanetix.android.R;

/**
 * RecyclerView.ItemDecoration to display a line between {@link RecyclerView} items.
 * A line is drawn below every child except the last whose view carries a tag
 * under the key R.id.line_item_divider.
 */
public class LineDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public LineDividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Both edges get the full height, so two neighbouring items sit two divider heights apart,
        // e.g. a 2px drawable leaves 4px, and the drawn line fills only the upper 2px of that gap.
        outRect.top = outRect.bottom = divider.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        // Stops at childCount - 1, so the last attached child never gets a line; these are the
        // views currently laid out, not adapter positions.
        for (int index = 0; index < childCount - 1; index++) {
            View child = parent.getChildAt(index);

            if (child.getTag(R.id.line_item_divider) != null) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts just below the child's bottom margin, inside the bottom offset
                // reserved in getItemOffsets.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
