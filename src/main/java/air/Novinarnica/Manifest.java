/*
 * Holds permission name strings as constants, one app-scoped and one platform permission.
 */
package air.Novinarnica;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="air.Novinarnica.permission.C2D_MESSAGE";

        public static final String WRITE_SETTINGS = "android.permission.WRITE_SETTINGS";
    }
}
