/*
 * Holds the package's C2D_MESSAGE permission name as a constant string.
 */
package com.privilor.capitacs;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.privilor.capitacs.permission.C2D_MESSAGE";
    }
}
