/*
 * Declares one custom permission name as a string constant, nested in a permission class.
 */
package eu.talnorel.android.campdroid.natureetloisirs;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE="eu.talnorel.android.campdroid.natureetloisirs.permission.MAPS_RECEIVE";
    }
}
