/*
 * Static one-line wrappers around Android framework calls from newer API levels; each takes its
 * inputs as parameters and returns the framework's result directly.
 */
package com.syviria.app;

import com.google.common.collect.ImmutableList;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.os.Build;
import android.media.RouteDiscoveryPreference;
import android.os.ext.SdkExtensions;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/** Wrappers for framework calls that need newer API levels. */
public abstract class ApiCompat {
    public static int getSdkExtension31Version() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    }

    public static int getAdServicesExtensionVersion() {
        return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
    }

    public static RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(
            ImmutableList<String> routeTypes) {
        // The false argument turns off active scanning; routeTypes is passed as the preferred
        // feature list.
        return new RouteDiscoveryPreference.Builder(routeTypes, false);
    }

    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfoRows(int rows) {
        // Describes a single-column, non-hierarchical collection with the given row count;
        // createCollectionInfoColumns below is its one-row mirror.
        return new AccessibilityNodeInfo.CollectionInfo(
                rows, 1, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfoRow(
            int row, boolean selected) {
        // Arguments are row index, row span 1, column 0, column span 1, not a heading, then the
        // selection flag.
        return new AccessibilityNodeInfo.CollectionItemInfo(
                row, 1, 0, 1, false, selected);
    }

    public static List getProcessExitReasons(ActivityManager activityManager) {
        // A null package, pid 0 and maximum 0 request every recorded exit reason for the calling
        // app.
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static void noop() {}

    public static void clearWindowInsetsAnimationCallback(View view) {
        // Passing null removes any insets animation callback set earlier.
        view.setWindowInsetsAnimationCallback(null);
    }

    public static void setBuilderInsets(
            WindowInsets.Builder builder, int typeMask,
            Insets inset) {
        builder.setInsets(typeMask, inset);
    }

    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfoColumns(
            int columns) {
        return new AccessibilityNodeInfo.CollectionInfo(
                1, columns, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfoColumn(
            int column, boolean selected) {
        return new AccessibilityNodeInfo.CollectionItemInfo(
                0, 1, column, 1, false, selected);
    }
}
