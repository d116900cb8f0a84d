package jp.valrotix.nf.boot;

import jp.valrotix.nf.shim.Boot;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/** Real Forge {@code @Mod}. See {@link ArasakaTowerForge} for the loading model. */
@Mod("sandevistan")
public final class SandevistanForge {

    public SandevistanForge(FMLJavaModLoadingContext context) {
        Boot.construct("sandevistan", context, "jp.valrotix.sandevistan.SandevistanMod");
    }
}
