/*
 * Applies bundled asset typefaces to text views and buttons in place of their current ones. Each
 * of five weights is loaded from assets on first request and cached in a static field for the
 * process lifetime. The overrideFonts overloads walk a view tree from an activity's content root
 * or from a given group. They hand each button or text view to an overrideFont variant that keeps
 * bold text bold and lets flags swap in heavier, lighter or medium weights.
 */
package com.obtania.haxi.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FontHelper {
    private static final String FONTNAME_THIN = "NeueHaasGrotDisp-45Light.ttf";
    private static final String FONTNAME_NORMAL = "NeueHaasGrotDisp-55Roman.ttf";
    private static final String FONTNAME_MEDIUM = "NeueHaasGrotDisp-65Medium.ttf";
    private static final String FONTNAME_BOLD = "NeueHaasGrotDisp-75Bold.ttf";
    private static final String FONTNAME_FAT = "NeueHaasGrotDisp-95Black.ttf";

    /**
     * Filled on first request by the matching getter and reused afterwards.
     */
    private static Typeface _typeFaceThin;
    private static Typeface _typeFaceNormal;
    private static Typeface _typeFaceBold;
    private static Typeface _typeFaceMedium;
    private static Typeface _typeFaceFat;

    public static Typeface getFatTypeface(Context context) {
        if (_typeFaceFat == null) {
            // Only the context's assets are read, so any context works and none is kept.
            _typeFaceFat = Typeface.createFromAsset(context.getAssets(), FONTNAME_FAT);
        }
        return _typeFaceFat;
    }

    public static Typeface getBoldTypeface(Context context) {
        if (_typeFaceBold == null) {
            _typeFaceBold = Typeface.createFromAsset(context.getAssets(), FONTNAME_BOLD);
        }
        return _typeFaceBold;
    }

    public static Typeface getMediumTypeface(Context context) {
        if (_typeFaceMedium == null) {
            _typeFaceMedium = Typeface.createFromAsset(context.getAssets(), FONTNAME_MEDIUM);
        }
        return _typeFaceMedium;
    }

    public static Typeface getNormalTypeface(Context context) {
        if (_typeFaceNormal == null) {
            _typeFaceNormal = Typeface.createFromAsset(context.getAssets(), FONTNAME_NORMAL);
        }
        return _typeFaceNormal;
    }

    public static Typeface getThinTypeface(Context context) {
        if (_typeFaceThin == null) {
            _typeFaceThin = Typeface.createFromAsset(context.getAssets(), FONTNAME_THIN);
        }
        return _typeFaceThin;
    }

    public static final void overrideFonts(Activity activity) {
        // The defaults keep the regular bold weight for text, the normal weight for plain text and
        // the normal weight for buttons.
        overrideFonts(activity, false, false, false);
    }

    public static final void overrideFonts(Activity activity,
                                           boolean useFatForBold,
                                           boolean useThinForNormal,
                                           boolean useMediumForButtons) {
        // Starts at the platform content container, so only the activity's own layout is restyled
        // and not the window decor.
        ViewGroup view = (ViewGroup) activity.findViewById(android.R.id.content);
        overrideFonts(activity, view, useFatForBold, useThinForNormal, useMediumForButtons);
    }

    public static final void overrideFonts(Context context, ViewGroup v) {
        overrideFonts(context, v, false, false, false);
    }

    public static final void overrideFonts(Context context, ViewGroup v,
                                           boolean useFatForBold,
                                           boolean useThinForNormal,
                                           boolean useMediumForButtons) {
        // A null group ends the walk without changes.
        if (v == null) {
            return;
        }
        int len = v.getChildCount();
        for (int i = 0; i < len; i++) {
            View child = v.getChildAt(i);
            // Button is checked first because it extends TextView; reversing the order would style
            // buttons with the text-view rules.
            if (child instanceof Button) {
                Button button = (Button) child;
                overrideFont(context, button, useMediumForButtons);
            }
            else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                overrideFont(context, tv, useFatForBold, useThinForNormal);
            }
            else if (child instanceof ViewGroup) {
                // Only groups are recursed into; other views, such as image views, are left
                // unchanged.
                overrideFonts(context, (ViewGroup) child, useFatForBold, useThinForNormal, useMediumForButtons);
            }
        }
    }

    public static final void overrideFont(Context context, TextView textView,
                                    boolean useFatForBold,
                                    boolean useThinForNormal) {
        Typeface old = textView.getTypeface();
        // Boldness is read from the current typeface, and a null typeface counts as normal.
        if (old != null && old.isBold()) {
            Typeface boldTf = useFatForBold ? getFatTypeface(context) : getBoldTypeface(context);
            // Passing BOLD keeps the bold style on the new typeface.
            textView.setTypeface(boldTf, Typeface.BOLD);
        }
        else {
            Typeface tf = useThinForNormal ? getThinTypeface(context) : getNormalTypeface(context);
            textView.setTypeface(tf);
        }
    }

    public static final void overrideFont(Context context, Button button) {
        overrideFont(context, button, false);
    }

    public static final void overrideFont(Context context, Button button, boolean useMedium) {
        Typeface old = button.getTypeface();
        // Bold buttons always get the fat weight; unlike text views, there is no flag to choose
        // the regular bold one.
        if (old != null && old.isBold()) {
            Typeface boldTf = getFatTypeface(context);
            button.setTypeface(boldTf, Typeface.BOLD);
        }
        else {
            // Non-bold buttons get the medium weight only when requested, and the normal weight
            // otherwise.
            Typeface tf = useMedium ? getMediumTypeface(context) : getNormalTypeface(context);
            button.setTypeface(tf);
        }
    }
}
