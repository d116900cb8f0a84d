/*
 * Declared from highest to lowest, so HIGHEST has ordinal 0.
 */
package jp.valrotix.nf.bus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
