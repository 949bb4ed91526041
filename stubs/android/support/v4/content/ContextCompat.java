/*
 * Stand-in for the support library's ContextCompat (support library 26 and later is not served by
 * the package registries reached here): only the member that this project calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    /** Starts a service that must call startForeground, on Android 8.0 and later. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }
}
