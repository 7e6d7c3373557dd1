/*
 * Tests the app's custom views and its Glide setup inside a plain Activity built by Robolectric.
 * AspectRatioImageView is built from a synthetic AttributeSet and measured with AT_MOST specs, and
 * each expected size is worked from the drawable's intrinsic size and the space allowed.
 * DetachingRecyclerView is attached to and removed from a window root. Glide's decode format is
 * read through reflection.
 */
package com.brineria.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The ShapeDrawable serves only for its intrinsic size, so the ratio under test is
     * drawableWidth to drawableHeight.
     */
    private AspectRatioImageView imageView(String mode, int drawableWidth, int drawableHeight) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * AT_MOST lets the view pick any size up to the bounds, so the results show its own sizing
     * rather than forced values.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // Width mode: the width fills the 300 allowed, and the 2:1 drawable gives a height of 300
        // / 2 = 150.
        AspectRatioImageView width = imageView("width", 200, 100);
        measure(width, 300, 1000);
        assertEquals(150, width.getMeasuredHeight());

        // Height mode: the height takes the 100 allowed, and the width follows at 100 × 2 = 200.
        AspectRatioImageView height = imageView("height", 200, 100);
        measure(height, 1000, 100);
        assertEquals(200, height.getMeasuredWidth());

        // With both modes, a square drawable in 400 by 300 is held to the tighter bound, giving
        // 300 by 300 so that it fits both limits.
        AspectRatioImageView both = imageView("width|height", 200, 200);
        measure(both, 400, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(300, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // parent carries android.R.id.content, the id named by parentViewId, along with the fixed
        // 400 by 400 layout size that the cap is read from.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(view);

        measure(view, 400, 400);

        // The cap is widthRatio × 400 = 0.5 × 400 = 200, and the square drawable makes the height
        // 200 as well.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());

        // No ancestor in the window carries the id: the walk ends at the view root, uncapped.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        unmatched.setImageDrawable(drawable);
        FrameLayout root = new FrameLayout(activity);
        root.addView(unmatched);
        // Going through setContentView places the view in a real window, so the ancestor walk has
        // a view root to end at.
        activity.setContentView(root);

        measure(unmatched, 400, 400);

        // Uncapped, the square drawable fills the full 400 allowed, against 200 when capped.
        assertEquals(400, unmatched.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenTakenOffTheWindow() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // The adapter has zero items, because only whether it stays set is under test.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // root is already in the window, so adding the recycler attaches it, and the adapter is
        // still set while it is attached.
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        // Removing the view detaches it from the window, and the adapter is expected to be cleared
        // as a result.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideStartedAsAnAppStartsItAppliesTheModule() throws Exception {
        // Glide.get builds the process-wide instance on its first call and applies the app's Glide
        // module at that time.
        Glide glide = Glide.get(activity);
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);

        // getDecodeFormat isn't public, so it is read by reflection; the expected value is the
        // ARGB_8888 preference.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
