/*
 * Holds one global, mutable boolean switch that stays off until some code sets it.
 */
package flags;

public class AppFlags {
    public static boolean enabled = false;
}
