/*
 * Exposes two permission name strings as constants, one app-scoped and one for the platform wake
 * lock.
 */
package cytanex.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cytanex.app.permission.C2D_MESSAGE";
        public static final String WAKE_LOCK = "android.permission.WAKE_LOCK";
    }
}
