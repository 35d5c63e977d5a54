/*
 * Holds one integer resource identifier, assigned once in a static initializer.
 */
package app.res;

public final class Ids {
    public static final int menuItem1;

    static {
        menuItem1 = 2131558410;
    }
}
