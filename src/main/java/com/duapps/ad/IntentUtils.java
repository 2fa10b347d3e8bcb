package com.duapps.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helper class for Intents.
 */
public final class IntentUtils {

    private static final AtomicLong idCounter = new AtomicLong(1L);

    /**
     * Starts the view intent only when some activity resolves it, and returns whether it did.
     */
    public static boolean openUriIfResolvable(final Context context, @NonNull final Uri queryUri) {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context.
        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(queryUri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean canResolveIntent = canHandleIntent(context, intent);
        if (canResolveIntent) {
            context.startActivity(intent);
        }
        return canResolveIntent;
    }

    @SuppressWarnings("WeakerAccess")
    public static void openUri(Context context, Uri openLink) {
        if (openLink != null) {
            Intent housead = new Intent(android.content.Intent.ACTION_VIEW, openLink);
            housead.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(housead);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Any exception, or a missing PackageManager, counts as unresolvable.
     */
    private static boolean canHandleIntent(Context context, @NonNull final Intent intent) {
        List<ResolveInfo> list = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                list = packageManager.queryIntentActivities(intent, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list != null && !list.isEmpty();

    }

    /**
     * Returns the orientation code for the given activity, mapped to:
     * ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
     * ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
     * ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT (also for any other configuration orientation)
     *
     * @param activity Activity to check orientation.
     * @return Orientation code - see above.
     */
    @SuppressLint("SwitchIntDef")
    public static int getOrientationCode(@NonNull final Activity activity) {
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int configOrientation = activity.getResources().getConfiguration().orientation;

        // Rotation selects the reverse variant: portrait at 90 or 180, landscape at 180 or 270. An
        // undefined orientation also maps to reverse portrait.
        if (Configuration.ORIENTATION_PORTRAIT == configOrientation) {
            switch (rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else if (Configuration.ORIENTATION_LANDSCAPE == configOrientation) {
            switch (rotation) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
    }

    /**
     * Checks whether or not the app is permitted to access the given permission.
     *
     * @param context    Context to check permission.
     * @param permission Permission to be checked.
     * @return True if allowed. False otherwise.
     */
    public static boolean hasPermission(@NonNull final Context context, @NonNull final String permission) {
        NullChecks.checkNotNull(context);
        NullChecks.checkNotNull(permission);

        final int result;
        try {
            // Any exception from the lookup reports the permission as not granted.
            result = ContextCompat.checkSelfPermission(context, permission);
        } catch (final Exception ignored) {
            return false;
        }

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether the intent can be resolved to at least one activity.
     *
     * @param context Context for the application.
     * @param intent  Intent to be resolved.
     * @return Returns true if intent could be resolved. False otherwise.
     */
    public static boolean isIntentResolvable(@NonNull final Context context, @NonNull final Intent intent) {
        final boolean empty;
        try {
            // Only NullPointerException is caught here, unlike canHandleIntent.
            empty = context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        } catch (NullPointerException exception) {
            return false;
        }
        return !empty;
    }

    /**
     * Bitfield check to see if a certain flag exists in the bitfield value.
     *
     * @param flags   Bitfield of values.
     * @param testFor Value to test for existance of in the bitfield.
     * @return Return true if the bitfield contains the flag.
     */
    public static boolean hasFlag(final int flags, final int testFor) {
        // True if any bit overlaps. Flags 0b0010 with testFor 0b0110 gives true, and testFor 0
        // always gives false.
        return (flags & testFor) != 0;
    }

}
