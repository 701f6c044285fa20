/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads the styled
 * attributes once into final fields: which side to derive, an optional ancestor id, and width and
 * height ratios. onMeasure takes the available size from the measure specs minus padding and may
 * cap it at a fraction of the named ancestor's size. It then derives an exact width, an exact
 * height, or both from the drawable's intrinsic size and passes exact specs to ImageView's own
 * measuring. With no drawable or no adjust bits set, it measures as a plain ImageView.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When only this flag is set, onMeasure keeps the incoming width spec and derives the height
     * from it; when only adjustHeight is set, the reverse happens.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of an ancestor that onMeasure finds by walking getParent(), so it need not be the direct
     * parent.
     */
    private final int parentId;
    /**
     * Fraction of the ancestor's size this view may take, e.g. 0.5 caps the content width at half
     * the ancestor's width.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // get custom params
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: 1 adjusts the width, 2 adjusts the height, and 3 adjusts
        // both.
        adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor id was given. The cap below also needs a ratio other than the
        // default 1.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_fitParentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_horizontalRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_verticalRatio, 1f);
        // Returns the TypedArray to the shared pool, so every attribute has to be read before this
        // call.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed so the ratios apply to the content area, and it is added back when
        // the exact specs are built.
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // default size is natural size possibly constrained by MeasureSpec
        double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // if shrinking to fit a parent and parent was measured before this
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View viewParent = (getParent() instanceof View) ? (View) getParent() : null;
            while (viewParent != null) {
                if (viewParent.getId() == parentId) {
                    final double newMeasuredWidth;
                    final double newMeasuredHeight;
                    ViewGroup.LayoutParams lp = viewParent.getLayoutParams();
                    if (lp != null) {
                        // A fixed layout size in pixels is used directly; MATCH_PARENT (-1) and
                        // WRAP_CONTENT (-2) fall back to the ancestor's last measured size, which
                        // is still 0 if it has not been measured yet.
                        if (lp.width > 0) {
                            newMeasuredWidth = (lp.width * widthRatio) - horizontalPadding;
                        } else {
                            newMeasuredWidth = ((viewParent.getMeasuredWidth()) * widthRatio) - horizontalPadding;
                        }
                        if (lp.height > 0) {
                            newMeasuredHeight = (lp.height * heightRatio) - verticalPadding;
                        } else {
                            newMeasuredHeight = ((viewParent.getMeasuredHeight()) * heightRatio) - verticalPadding;
                        }
                        // The cap only shrinks the size: with 800 available, an ancestor width of
                        // 1000 and a ratio of 0.5, the width becomes 500; a result of zero or less
                        // is ignored.
                        measuredHeight = (newMeasuredHeight > 0 && measuredHeight > newMeasuredHeight) ? newMeasuredHeight : measuredHeight;
                        measuredWidth = (newMeasuredWidth > 0 && measuredWidth > newMeasuredWidth) ? newMeasuredWidth : measuredWidth;
                    }
                    // The walk stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                // The window's root has a parent that is not a View, which ends the walk.
                viewParent = (viewParent.getParent() instanceof View) ? (View) viewParent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // if should adjust width and height to fit into parent
        if (adjustWidth && adjustHeight) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // A drawable without an intrinsic size, such as a color that reports -1, gives no
            // ratio, so default measuring is used.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale makes the image fit both bounds: room of 600x400 for a 300x300
            // drawable gives min(2, 1.33) = 1.33, so the result is 400x400.
            double scale = Math.min(Math.abs(measuredWidth / intrinsicWidth), Math.abs(measuredHeight / intrinsicHeight));
            // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel, e.g.
            // 400.4 + 0.5 becomes 400.
            final double scaledWidth = (intrinsicWidth * scale) + 0.5;
            final double scaledHeight = (intrinsicHeight * scale) + 0.5;
            // EXACTLY specs with the padding added back make ImageView take exactly the computed
            // size.
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) scaledWidth + horizontalPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) scaledHeight + verticalPadding, MeasureSpec.EXACTLY));

        // height follows the measured width
        } else if (adjustWidth) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double intrinsicHeight = drawable.getIntrinsicHeight();
            // Example: a width of 300 and a 200x100 drawable give 300*100/200 + 0.5 = 150.5, so
            // the height is 150 plus vertical padding; the width spec is passed on unchanged.
            double scaledHeight = (measuredWidth * intrinsicHeight / intrinsicWidth) + 0.5;
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) scaledHeight + verticalPadding, MeasureSpec.EXACTLY));

        // width follows the measured height
        } else if (adjustHeight) {
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            double intrinsicWidth = drawable.getIntrinsicWidth();
            // Mirror of the width case: a height of 300 and a 200x100 drawable give a width of 600
            // plus horizontal padding.
            double scaledWidth = (intrinsicWidth * measuredHeight / intrinsicHeight) + 0.5;
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) scaledWidth + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);

        // otherwise use default behavior
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
