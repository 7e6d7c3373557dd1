/*
 * An ImageView that sets its measured size from its drawable's intrinsic proportions, using a mode
 * and ratios read once from XML attributes in the constructor. onMeasure starts from the spec
 * sizes minus padding and may shrink them to a fraction of a chosen ancestor's size. It then
 * derives height from width, width from height, or scales the drawable to fit both, and passes
 * EXACTLY specs to ImageView. With no drawable, no usable intrinsic size or no mode bit set,
 * ImageView measures as usual.
 */
package com.brineria.mobilelegendsringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * -1 means no ancestor is searched, so the available space comes only from the measure specs.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's size, for example 0.5 for half. Leaving both ratios at the
     * default 1 also skips the ancestor lookup.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The attributes are read in this constructor only; the TypedArray must be recycled once
        // all values are taken, as at the end.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectRatioMode is a bit flag set: bit 1 turns on width-driven sizing, bit 2 height-driven
        // sizing, both together fit the drawable inside the box.
        useWidthRatio = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;

        // A mode of 3 sets both flags, which selects the fit-inside branch in onMeasure.
        useHeightRatio = (styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;

        parentViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio =  styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio =  styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidthSize = getPaddingLeft() + getPaddingRight();
        final int paddingHeightSize = getPaddingTop() + getPaddingBottom();

        // These can be negative when padding exceeds the spec size; the ancestor cap below only
        // replaces them with positive values.
        double allowedWidth = widthSize - paddingWidthSize;
        double allowedHeight = heightSize - paddingHeightSize;

        if ((parentViewId != -1)
                && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            // Walks up until the first ancestor with the configured id, stopping at the first
            // parent that is not a View (the view root).
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View view = (View) parent;
                if (view.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A width of MATCH_PARENT or WRAP_CONTENT is not positive, so the
                        // ancestor's last measured width is used. Example: width 400, widthRatio
                        // 0.5, padding 20 gives a maximum of 180, so an allowed width of 300
                        // becomes 180.
                        int parentWidthSize = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        double maxAllowedWidth = parentWidthSize * this.widthRatio - paddingWidthSize;
                        int parentHeightSize = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        double maxAllowedHeight = parentHeightSize * this.heightRatio - paddingHeightSize;

                        // The cap only lowers the allowed size and is ignored when it works out to
                        // zero or less.
                        if ((maxAllowedWidth > 0) && (allowedWidth > maxAllowedWidth)) {
                            allowedWidth = maxAllowedWidth;
                        }
                        if ((maxAllowedHeight > 0) && (allowedHeight > maxAllowedHeight)) {
                            allowedHeight = maxAllowedHeight;
                        }
                    }
                    // The search stops at the first ancestor with a matching id, even when it has
                    // no layout params.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if ((this.useWidthRatio) && (this.useHeightRatio)) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // keep aspect ratio and fit into bounding area
                    double widthRatio = Math.abs(allowedWidth / drawableWidth);
                    double heightRatio = Math.abs(allowedHeight / drawableHeight);
                    // The smaller scale keeps both sides inside the box. Example: allowed 300x300
                    // and drawable 200x100 give scales 1.5 and 3, so 1.5 is used and the result is
                    // 300x150.
                    double ratio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int measuredWidth = (int) (drawableWidth * ratio + 0.5);
                    int measuredHeight = (int) (drawableHeight * ratio + 0.5);

                    // Padding is added back because the scale was computed on the content area
                    // only; EXACTLY makes ImageView take these sizes as they are.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(measuredWidth + paddingWidthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight + paddingHeightSize, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables with no intrinsic size report -1, so there is no ratio to keep.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useWidthRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0) {
                    // set height that matches the ratio of available width
                    double measuredWidth = allowedWidth;
                    // Example: allowed width 300 and a 200x100 drawable give a height of 150. The
                    // width spec is passed on unchanged.
                    double measuredHeight = (measuredWidth * drawableHeight) / drawableWidth;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(measuredHeight + 0.5) + paddingHeightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // set width that matches the ratio of available height
                    double measuredHeight = allowedHeight;
                    // Example: allowed height 150 and a 200x100 drawable give a width of 300. The
                    // height spec is passed on unchanged.
                    double measuredWidth = (measuredHeight * drawableWidth) / drawableHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(measuredWidth + 0.5) + paddingWidthSize, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No mode bit is set, so no ratio is applied.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
