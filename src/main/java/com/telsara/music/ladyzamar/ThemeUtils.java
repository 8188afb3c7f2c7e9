package com.telsara.music.ladyzamar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    /** The resource the attribute points at, or 0 when the theme does not set it. */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed. A literal colour has no resourceId, so
        // the result is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The colour the attribute holds, or 0 when the theme does not set it. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // 0, transparent black, also stands for unset, so an attribute set to that colour can't be
        // told apart.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The toolbar's text colour, its theme's primary text colour. */
    public static int getToolbarColor(Context themedContext) {
        return getThemeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The text colour dimmed by the theme's disabled alpha, for controls that are off. */
    public static int getTintColor(Context themedContext, int textColor) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme sets no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha byte is scaled. >>> keeps it positive for opaque colours, whose int is
        // negative: 0xFF112233 at 0.5 gives 0x7F112233, since 255 * 0.5 truncates to 127.
        return ((int) (((textColor >>> 24) & 0xff) * alpha) << 24) | (textColor & 0x00ffffff);
    }
}
