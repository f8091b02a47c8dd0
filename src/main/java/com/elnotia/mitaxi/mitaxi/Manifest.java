/*
 * Declares this app's C2D_MESSAGE permission name as a string constant.
 */
package com.elnotia.mitaxi.mitaxi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elnotia.mitaxi.mitaxi.permission.C2D_MESSAGE";
    }
}
