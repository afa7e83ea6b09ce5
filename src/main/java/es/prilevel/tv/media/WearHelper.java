/*
 * Static helpers for Wear OS: they recognise the Wear companion app by package name and write the
 * Wear media extras into a Bundle.
 */
package es.prilevel.tv.media;

import android.os.Bundle;

/**
 * Wear OS: its companion app and the session extras its media controls read.
 */
public class WearHelper {

    /**
     * Matched exactly; any other name, null included, is not a Wear caller.
     */
    private static final String WEAR_APP_PACKAGE_NAME = "com.google.android.wearable.app";

    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = "android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS";
    private static final String BACKGROUND_COLOR_FROM_THEME = "android.support.wearable.media.extra.BACKGROUND_COLOR_FROM_THEME";
    private static final String CUSTOM_ACTION_SHOW_ON_WEAR = "android.support.wearable.media.extra.CUSTOM_ACTION_SHOW_ON_WEAR";

    public static boolean isValidWearCompanionPackage(String packageName) {
        return WEAR_APP_PACKAGE_NAME.equals(packageName);
    }

    /**
     * Meant for a custom action's own extras, not the session's.
     */
    public static void setShowCustomActionOnWear(Bundle customActionExtras, boolean showOnWear) {
        customActionExtras.putBoolean(CUSTOM_ACTION_SHOW_ON_WEAR, showOnWear);
    }

    /**
     * Writes both keys on each call, replacing earlier values in the same Bundle.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveSkipToNextSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reserveSkipToPrevSlot);
    }

    /**
     * A single boolean under the Wear theme key, overwritten on each call.
     */
    public static void setUseBackgroundFromTheme(Bundle extras, boolean useBgFromTheme) {
        extras.putBoolean(BACKGROUND_COLOR_FROM_THEME, useBgFromTheme);
    }
}
