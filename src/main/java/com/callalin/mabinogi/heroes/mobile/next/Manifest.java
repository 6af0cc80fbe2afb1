/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.callalin.mabinogi.heroes.mobile.next;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.callalin.mabinogi.heroes.mobile.next.permission.C2D_MESSAGE";
    }
}
