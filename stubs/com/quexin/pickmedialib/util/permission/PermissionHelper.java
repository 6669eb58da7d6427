// Stand-in for the pick-media library's permission helper: calls back at once when all
// permissions are held, otherwise asks through the activity's result registry.
package com.quexin.pickmedialib.util.permission;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class PermissionHelper {

    public interface Callback {
        void onGranted();

        default void onDenied() {
        }
    }

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private PermissionHelper() {
    }

    /** title is unused. */
    public static void request(ComponentActivity activity, String title, Callback callback,
            String... permissions) {
        if (allGranted(activity, permissions)) {
            callback.onGranted();
            return;
        }
        // The key-only register form works at any lifecycle state; it is unregistered after the
        // answer.
        String key = "PermissionHelper#" + NEXT_KEY.incrementAndGet();
        AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(activity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    ActivityResultLauncher<String[]> self = launcher.get();
                    if (self != null) {
                        self.unregister();
                    }
                    if (isAllTrue(result, permissions)) {
                        callback.onGranted();
                    } else {
                        callback.onDenied();
                    }
                }));
        launcher.get().launch(permissions);
    }

    private static boolean allGranted(ComponentActivity activity, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Every requested permission must appear in the answer as granted.
    private static boolean isAllTrue(Map<String, Boolean> result, String[] permissions) {
        if (result == null) {
            return false;
        }
        for (String p : permissions) {
            if (!Boolean.TRUE.equals(result.get(p))) {
                return false;
            }
        }
        return true;
    }
}
