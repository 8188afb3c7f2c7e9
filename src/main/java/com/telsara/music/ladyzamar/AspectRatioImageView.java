/*
 * Measures an ImageView so its content keeps the drawable's intrinsic aspect ratio. The
 * constructor reads a flags bitmask, an optional ancestor id and two ratios from styled
 * attributes. onMeasure works out the space inside the padding from the measure specs, and narrows
 * it to a fraction of that ancestor's size when the ancestor is found. It then fits the drawable
 * by one of three rules: with both flags it scales uniformly into both limits, MATCH_WIDTH derives
 * the height, and MATCH_HEIGHT derives the width. Anything else falls back to ImageView's own
 * measuring.
 */
package com.telsara.music.ladyzamar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally
 * limited by the scaled size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * With both flags set the drawable is fitted into both sides; with only one, the other side is
     * derived from it; with neither, onMeasure never changes the specs.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * -1 when the attribute is absent, which turns the ancestor limit off.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        final int or_flags = a.getInt(R.styleable.AspectRatioImageView_flags, 0);
        matchWidth = (or_flags & 1) == 1; // MATCH_WIDTH_FLAG
        matchHeight = (or_flags & 2) == 2; // MATCH_HEIGHT_FLAG

        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int wspecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hspecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wspecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hspecSize = MeasureSpec.getSize(heightMeasureSpec);

        int pad_h = getPaddingLeft() + getPaddingRight();
        int pad_v = getPaddingTop() + getPaddingBottom();

        // Available space inside the padding, unlimited on a side whose spec is unspecified; an
        // ancestor limit below may shrink it but never grow it.
        double parent_w = wspecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : wspecSize - pad_h;
        double parent_h = hspecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : hspecSize - pad_v;

        // Walks up from the direct parent to the first ancestor whose id matches and stops there,
        // whether or not it had layout params, or at the root view.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The lookup needs a set id and at least one ratio other than 1; with both ratios at 1
            // the ancestor sets no limit.
            ViewParent parent = getParent();

            while (parent instanceof View) {
                View p = (View) parent;

                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();

                    if (lp != null) {
                        // A fixed layout size is used as is. match_parent and wrap_content are
                        // negative, so the ancestor's last measured size is used instead; that is
                        // 0 before its first measure and then sets no limit through the > 0 tests.
                        double p_w = lp.width > 0 ? lp.width : p.getMeasuredWidth();
                        // For example lp.width 400, widthRatio 0.5 and 20 pixels of horizontal
                        // padding give 400 * 0.5 - 20 = 180, which replaces an available width of
                        // 300 but not one of 150.
                        p_w = p_w * widthRatio - pad_h;

                        double p_h = lp.height > 0 ? lp.height : p.getMeasuredHeight();
                        p_h = p_h * heightRatio - pad_v;

                        if (p_w > 0 && parent_w > p_w) {
                            parent_w = p_w;
                        }

                        if (p_h > 0 && parent_h > p_h) {
                            parent_h = p_h;
                        }
                    }

                    break;
                }

                parent = p.getParent();
            }
        }

        final Drawable d = this.getDrawable();

        if (d != null) {
            if (matchWidth && matchHeight) {
                double intrinsic_w = d.getIntrinsicWidth();
                double intrinsic_h = d.getIntrinsicHeight();

                if (intrinsic_w > 0 && intrinsic_h > 0
                        && (parent_w < Double.POSITIVE_INFINITY || parent_h < Double.POSITIVE_INFINITY)) {
                    // An unlimited side gives infinity and drops out of the min. For example a
                    // 200x100 drawable with 300x300 available gives min(1.5, 3) = 1.5, so the
                    // content becomes 300x150 before the padding is added back.
                    final double scale = Math.min(Math.abs(parent_w / intrinsic_w),
                                                  Math.abs(parent_h / intrinsic_h));

                    int w = (int) (intrinsic_w * scale + 0.5) + pad_h;
                    int h = (int) (intrinsic_h * scale + 0.5) + pad_v;

                    // EXACTLY specs stop ImageView's own measuring from changing the computed
                    // ratio.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
                else {
                    // A drawable with no intrinsic size, reported as -1, cannot give a ratio, and
                    // with both sides unlimited there is nothing to fit, so normal measuring is
                    // used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }

            if (matchWidth) {
                double intrinsic_w = d.getIntrinsicWidth();

                if (intrinsic_w > 0 && parent_w < Double.POSITIVE_INFINITY) {
                    double intrinsic_h = d.getIntrinsicHeight();
                    // Adding 0.5 before the cast rounds to the nearest pixel: a 200x100 drawable
                    // with 300 available gives 100 * 300 / 200 = 150 plus vertical padding, while
                    // the width spec is passed on unchanged.
                    int h = (int) (intrinsic_h * parent_w / intrinsic_w + 0.5) + pad_v;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }

            if (matchHeight) {
                double intrinsic_h = d.getIntrinsicHeight();

                if (intrinsic_h > 0 && parent_h < Double.POSITIVE_INFINITY) {
                    double intrinsic_w = d.getIntrinsicWidth();
                    // The width is derived from the available height the same way, and the height
                    // spec is passed on unchanged.
                    int w = (int) (intrinsic_w * parent_h / intrinsic_h + 0.5) + pad_h;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable or neither flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
