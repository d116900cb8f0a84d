package jp.valrotix.nf.boot;

import jp.valrotix.nf.shim.Boot;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Real Forge {@code @Mod}. Receives the {@link FMLJavaModLoadingContext} and hands it to
 * {@link Boot}, which constructs the NeoForge-style mod implementation.
 */
@Mod("arasakatower")
public final class ArasakaTowerForge {

    /**
     * The mod class is given as a fully qualified string, so renaming or moving that class must
     * update this literal.
     */
    public ArasakaTowerForge(FMLJavaModLoadingContext context) {
        Boot.construct("arasakatower", context, "jp.valrotix.arasakatower.ArasakaTowerMod");
    }
}
