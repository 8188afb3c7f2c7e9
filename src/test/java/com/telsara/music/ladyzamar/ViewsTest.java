/*
 * Robolectric tests of how AspectRatioImageView measures itself, plus a check of Glide's setup.
 * Each image view receives its flags, width ratio and parent id as attributes, along with a
 * 200×100 drawable, so the expected heights follow a 2:1 shape. Each case measures the view under
 * chosen specs, with or without a matching ancestor, and checks the result.
 */
package com.telsara.music.ladyzamar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static AspectRatioImageView imageView(String flags, String widthRatio, String parentId) {
        // buildAttributeSet takes the attribute values as strings, as a layout file would give
        // them.
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, flags).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, parentId).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // ColorDrawable has no intrinsic size of its own, so the overrides give the view a shape
        // to fit: 200 wide by 100 high.
        Drawable drawable = new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawableWithinItsAttributesLimits() {
        AspectRatioImageView both = imageView("3", "1", "@id/recycler");
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The width may be at most 300; at 2:1 the height is 150, which is within the 300 limit.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // A scrolling container leaves the height unspecified: the width alone limits the view.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, both.getMeasuredHeight());

        // Matching the width, limited to half of the ancestor whose id the attributes give.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView half = imageView("1", "0.5", "@id/recycler");
        ancestor.addView(half);
        half.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The 300 spec alone would give 150; the expected 100 is the 2:1 height of a width held to
        // 200, half of the ancestor's 400.
        assertEquals(100, half.getMeasuredHeight());

        // On a screen, where no ancestor has that id, the search ends at the root view.
        AspectRatioImageView unlimited = imageView("1", "0.5", "@id/recycler");
        Robolectric.setupActivity(Activity.class).setContentView(unlimited);
        unlimited.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // With no limiting ancestor found, the 300 width gives a height of 150 at 2:1.
        assertEquals(150, unlimited.getMeasuredHeight());
    }

    @Test
    public void glideAppliesTheAppsConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so reflection reads it.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
