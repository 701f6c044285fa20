/*
 * Spaces the gallery grid by giving every entry the same inset on all four sides, half the
 * configured spacing. Two neighbouring entries are thus separated by a full spacing, while the
 * grid's outer edge gets only half.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a gap of R.dimen.gallery_grid_spacing between the grid's entries: half of it on every side
 * of each entry.
 */
final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    GridSpacingDecoration(Context context) {
        // Integer division rounds down. For example, a spacing of 9 px gives 4 px per side, so
        // neighbours end up 8 px apart.
        halfSpacing = context.getResources().getDimensionPixelSize(R.dimen.gallery_grid_spacing) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
