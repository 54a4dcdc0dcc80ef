/*
 * Exposes the app's cloud-to-device message permission name as a constant.
 */
package com.veltaren.motolive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.veltaren.motolive.gcm.permission.C2D_MESSAGE";
    }
}
