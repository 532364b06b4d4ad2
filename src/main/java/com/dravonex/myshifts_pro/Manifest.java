/*
 * Exposes a single permission name string as a constant in a nested holder class.
 */
package com.dravonex.myshifts_pro;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.myshifts_pro.permission.C2D_MESSAGE";
    }
}
