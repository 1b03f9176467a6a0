/*
 * Exposes one permission name as a string constant under a nested holder class.
 */
package jp.obdelor.a12016004;

public final class Manifest {
    public static final class permission {
	    /**
	     * A static final String literal is a compile-time constant, so referencing code copies its
	     * value in at compile time.
	     */
	    public final static String C2D_MESSAGE                      = "jp.obdelor.a12016004.permission.C2D_MESSAGE";
	}
}
