/*
 * A class with only a private constructor, so it has no behaviour.
 */
package jp.valrotix.sandevistan;

public final class CyberwareCreativeTabEvents {
    private CyberwareCreativeTabEvents() {
    }
}
