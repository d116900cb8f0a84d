/*
 * Re-exports SandevistanMod's artificial lung item under a name of its own.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.DeferredItem;

public final class ArtificialLungAddon {
    public static final DeferredItem<CyberwareTokenItem> ARTIFICIAL_LUNG = SandevistanMod.ARTIFICIAL_LUNG;

    private ArtificialLungAddon() {
    }
}
