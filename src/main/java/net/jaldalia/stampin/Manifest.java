/*
 * Declares one string constant that holds the app's C2D_MESSAGE permission name, so code can refer
 * to it without retyping the string.
 */
package net.jaldalia.stampin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.jaldalia.stampin.permission.C2D_MESSAGE";
    }
}
