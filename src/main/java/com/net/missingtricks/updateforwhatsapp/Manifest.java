/*
 * Defines the C2D_MESSAGE permission name as a constant string under Manifest.permission.
 */
package com.net.missingtricks.updateforwhatsapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.net.missingtricks.updateforwhatsapp.permission.C2D_MESSAGE";
    }
}
