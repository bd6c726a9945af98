package com.sytaza.maesmadrina;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that has the ability to resize its width-height ratio according to the ratio of the
 * element it is contained within by a given factor for each dimension.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * The flags attribute holds a bit set: value 1 enables width adjustment, 2 enables height
     * adjustment, and 3 enables both.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no parent id was given, and the parent size limit in onMeasure is then skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        // Both ratios default to 1. When both stay at 1 the walk up the hierarchy is skipped.
        widthRatio =  a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio =  a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // Every attribute is read into a final field before the typed array is recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // available size without padding
        double w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // if a parent id has been specified, limit the size by that parent's size
        if (parentId != -1) {

            // if aspect ratios have been specified perform the aspect ratio calculation
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                ViewGroup.LayoutParams lp;
                double pw = 0;
                double ph = 0;

                // go up the view hierarchy until we find the parent with the given id
                ViewParent parentViewGroup = getParent();
                // Stops at the first ancestor with the matching id, or when a parent is not a
                // View, as happens above the root. With no match pw and ph stay 0 and nothing is
                // limited.
                while (parentViewGroup instanceof View) {
                    if (((View)parentViewGroup).getId() == parentId) {
                        lp = ((View)parentViewGroup).getLayoutParams();

                        if (lp != null) {
                            // get the parent dimensions
                            pw = (lp.width > 0 ? lp.width : ((View)parentViewGroup).getMeasuredWidth()) * widthRatio - hPadding;
                            ph = (lp.height > 0 ? lp.height : ((View)parentViewGroup).getMeasuredHeight()) * heightRatio - vPadding;
                        }
                        break;
                    }
                    parentViewGroup = ((View) parentViewGroup).getParent();
                }

                // The limit only ever shrinks the available size. Zero or negative limits are
                // ignored.
                if (pw > 0 && w > pw) {
                    w = pw;
                }
                if (ph > 0 && h > ph) {
                    h = ph;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Get the intrinsic width and height
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                // Some drawables, a plain color for example, report -1 here and have no shape to
                // scale.
                if (dw <= 0 || dh <= 0) {
                    // no intrinsic width and height, just do a standard measure
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Determine how to size the image
                double widthRatio = Math.abs(w / dw);
                double heightRatio = Math.abs(h / dh);
                // A side whose spec is UNSPECIFIED, as in a scroll container, sets no limit.
                double scaleRatio = heightMode == MeasureSpec.UNSPECIFIED ? widthRatio
                        : widthMode == MeasureSpec.UNSPECIFIED ? heightRatio : Math.min(widthRatio, heightRatio);

                // Compute final dimensions
                measuredWidth = (int) ((dw * scaleRatio) + 0.5) + hPadding;
                measuredHeight = (int) ((dh * scaleRatio) + 0.5) + vPadding;

                super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            } else if (adjustWidth) {
                // Get the intrinsic width and height
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                if (dw <= 0) {
                    // no intrinsic width, just do a standard measure
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Width comes from the incoming spec and height follows the drawable's ratio.
                // Example: w=300 with a 400x200 drawable gives 150 plus vertical padding.
                measuredHeight = (int) ((w * dh / dw) + 0.5) + vPadding;

                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

            } else if (adjustHeight) {
                // Get the intrinsic width and height
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();

                if (dh <= 0) {
                    // no intrinsic height, just do a standard measure
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;

                }

                // Height comes from the incoming spec and width follows the drawable's ratio.
                // Example: h=100 with a 400x200 drawable gives 200 plus horizontal padding.
                measuredWidth = (int) ((h * dw / dh) + 0.5) + hPadding;

                super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
