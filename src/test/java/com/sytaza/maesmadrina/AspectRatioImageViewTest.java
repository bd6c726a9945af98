/*
 * Checks AspectRatioImageView's measuring with a 400 by 200 bitmap: fitting both sides, deriving
 * one side from the other, and shrinking to a fraction of a named ancestor's size. Each test
 * builds the view from an attribute set as inflation would, measures it, and reads the measured
 * size.
 */
package com.sytaza.maesmadrina;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A view built from its XML attributes, showing a 400x200 image. */
    private AspectRatioImageView view(String adjust, String parentId, String widthRatio, String heightRatio) {
        // adjust is always set; the parent attributes are added only when a parent id is given.
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId)
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        return view;
    }

    /**
     * AT_MOST stands in for a wrap_content view in a parent of that size.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void bothSidesScaleTheImageIntoTheSmallerFit() {
        AspectRatioImageView view = view("width|height", null, null, null);
        view.setPadding(5, 5, 5, 5);
        measure(view, 310, 310);
        // 300x300 inside the padding: the width limits the scale to 0.75.
        assertEquals(310, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
        // In a vertical scroll container the height is unspecified: the width alone sets the scale.
        view.measure(MeasureSpec.makeMeasureSpec(310, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(310, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void widthOnlyDerivesTheHeight() {
        AspectRatioImageView view = view("width", null, null, null);
        // 300 / 400 gives a scale of 0.75, and 200 x 0.75 = 150.
        measure(view, 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void heightOnlyDerivesTheWidth() {
        AspectRatioImageView view = view("height", null, null, null);
        // 100 / 200 gives a scale of 0.5, and 400 x 0.5 = 200.
        measure(view, 1000, 100);
        assertEquals(200, view.getMeasuredWidth());
    }

    @Test
    public void theNamedParentLimitsTheSize() {
        AspectRatioImageView view = view("width|height", "@android:id/content", "0.5", "1.0");
        FrameLayout parent = new FrameLayout(context);
        parent.setId(android.R.id.content);
        // Only layout params give the parent's size: the parent itself is never measured.
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        parent.addView(view);
        measure(view, 1000, 1000);
        // The parent's 200 px width times 0.5 leaves 100 px: the image scales to 100x50.
        assertEquals(100, view.getMeasuredWidth());
        // Height 50 follows from the 0.25 scale; the parent's 400 px height times 1.0 is no limit
        // here.
        assertEquals(50, view.getMeasuredHeight());
    }
}
