/*
 * Exposes one app-prefixed permission name as a nested string constant.
 */
package uk.co.torrino.app.woozthat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="uk.co.torrino.app.woozthat.permission.C2D_MESSAGE";
    }
}
