/*
 * Holds one shared upper bound, MAX_COUNT, fixed at 100.
 */
package config;

public final class Limits {
    public static final int MAX_COUNT = 100;
}
