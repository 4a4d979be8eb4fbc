/*
 * Turns the context's current theme into style values for React Native screens. getColorStyles
 * looks up each colour attribute through themeColor and formats it with toHex. getTextStyles first
 * resolves each framework text appearance to its style resource, then reads size, style flags,
 * colour and font family from that style. Nothing is cached: every call reads the theme the held
 * context carries at that moment, so the results follow a theme change. getColorStylesMap gives
 * the same colours converted for the bridge.
 */
package com.lorvato.services;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.Locale;

/**
 * The colours and text styles of the current theme, read from the given context's theme (its
 * AppCompat colours and the framework text appearances), in the form React Native styles take:
 * colours as "#RRGGBB" ("#RRGGBBAA" when translucent), font sizes in sp.
 */
public class ThemeStyles {
    // Sorted by attribute id, as obtainStyledAttributes requires for a style resource
    private static final int[] TEXT_APPEARANCE_ATTRS = {
            android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.fontFamily};

    private final Context context;

    public ThemeStyles(Context context) {
        this.context = context;
    }

    /** primary, primaryDark, accent, background, text and textSecondary colours. */
    public Bundle getColorStyles() {
        Bundle colors = new Bundle();
        colors.putString("primary", toHex(themeColor(androidx.appcompat.R.attr.colorPrimary, Color.BLACK)));
        colors.putString("primaryDark", toHex(themeColor(androidx.appcompat.R.attr.colorPrimaryDark, Color.BLACK)));
        colors.putString("accent", toHex(themeColor(androidx.appcompat.R.attr.colorAccent, Color.BLACK)));
        colors.putString("background", toHex(themeColor(android.R.attr.colorBackground, Color.WHITE)));
        colors.putString("text", toHex(themeColor(android.R.attr.textColorPrimary, Color.BLACK)));
        colors.putString("textSecondary", toHex(themeColor(android.R.attr.textColorSecondary, Color.DKGRAY)));
        return colors;
    }

    /**
     * Arguments.fromBundle turns the six colour strings into a bridge map, so they reach JS as a
     * plain object.
     */
    public WritableMap getColorStylesMap() {
        return Arguments.fromBundle(getColorStyles());
    }

    /** large, medium and small text styles, each with fontSize, color, fontWeight, fontStyle and fontFamily. */
    public Bundle getTextStyles() {
        Bundle styles = new Bundle();
        styles.putBundle("large", textStyle(android.R.attr.textAppearanceLarge));
        styles.putBundle("medium", textStyle(android.R.attr.textAppearanceMedium));
        styles.putBundle("small", textStyle(android.R.attr.textAppearanceSmall));
        return styles;
    }

    /**
     * The fallback is returned when the theme does not set the attribute. The TypedArray comes
     * from a pool, so it is recycled in finally, even when getColor throws.
     */
    private int themeColor(int attr, int fallback) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    private Bundle textStyle(int appearanceAttr) {
        // The theme attribute only points at a style resource. getResourceId gives that resource's
        // id, or 0 when the theme sets none.
        TypedArray theme = context.getTheme().obtainStyledAttributes(new int[] {appearanceAttr});
        int appearance = theme.getResourceId(0, 0);
        theme.recycle();

        Bundle style = new Bundle();
        // The indexes below follow TEXT_APPEARANCE_ATTRS: 0 is size, 1 is style, 2 is colour and 3
        // is font family.
        TypedArray a = context.getTheme().obtainStyledAttributes(appearance, TEXT_APPEARANCE_ATTRS);
        try {
            float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
            int textStyle = a.getInt(1, Typeface.NORMAL);
            // getDimension returns pixels with the user's font scale already applied, so dividing
            // by scaledDensity gives sp. For example, 42 px at scaledDensity 3 is 14 sp. The
            // default of 14 * scaledDensity comes back out as 14 sp.
            style.putFloat("fontSize", a.getDimension(0, 14 * scaledDensity) / scaledDensity);
            // This fallback, the theme's primary text colour, is looked up even when the
            // appearance sets its own colour.
            style.putString("color", toHex(a.getColor(2, themeColor(android.R.attr.textColorPrimary, Color.BLACK))));
            // textStyle is a set of flags. BOLD_ITALIC (3) has both the BOLD (1) and ITALIC (2)
            // bits set, so it gives bold and italic.
            style.putString("fontWeight", (textStyle & Typeface.BOLD) != 0 ? "bold" : "normal");
            style.putString("fontStyle", (textStyle & Typeface.ITALIC) != 0 ? "italic" : "normal");
            String fontFamily = a.getString(3);
            // fontFamily is added only when the appearance names one, so otherwise JS keeps its
            // own default font.
            if (fontFamily != null) {
                style.putString("fontFamily", fontFamily);
            }
        } finally {
            a.recycle();
        }
        return style;
    }

    private static String toHex(int color) {
        // Android packs a colour as ARGB, but this hex form puts alpha last. The RGB bits are
        // printed first, and the alpha byte is appended only when the colour is not fully opaque.
        // For example, 0xFF336699 gives #336699 and 0x80FF0000 gives #FF000080. Locale.US keeps
        // the hex digits ASCII.
        int rgb = color & 0xFFFFFF;
        return Color.alpha(color) == 0xFF
                ? String.format(Locale.US, "#%06X", rgb)
                : String.format(Locale.US, "#%06X%02X", rgb, Color.alpha(color));
    }
}
