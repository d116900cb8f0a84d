/*
 * Checks mod start-up on the shared Host. It covers registry entries for each deferred register
 * and RegisterEvent subscriber, the cyberpsycho's attribute set, the creative tabs' contents, and
 * both config specs. Each test first calls Host.shared() so the host is started before registries
 * are read.
 */
package jp.valrotix.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.valrotix.nf.fml.ModList;
import jp.valrotix.sandevistan.config.SandeConfig;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.progress.ProgressAttachments;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

import standin.Host;

class StartTest {
    /**
     * Builds an id in the mod's namespace for registry lookups.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("sandevistan", path);
    }

    @Test
    void everyRegisterAndRegisterEventSubscriberFillsItsRegistry() {
        Host host = Host.shared();
        // assertSame proves the registry holds the very instance the holder returns, not just an
        // entry under the same name.
        assertSame(SandevistanMod.SURGERY_TABLE.get(), BuiltInRegistries.BLOCK.get(id("surgery_table")));
        assertInstanceOf(BloodPumpItem.class, BuiltInRegistries.ITEM.get(id("blood_pump")));
        assertInstanceOf(MaxDocItem.class, BuiltInRegistries.ITEM.get(id("maxdoc_mk5")));
        assertSame(SandevistanMod.CYBERPSYCHO.get(), BuiltInRegistries.ENTITY_TYPE.get(id("cyberpsycho")));
        assertSame(SandevistanMod.SURGERY_MENU.get(), BuiltInRegistries.MENU.get(id("surgery")));
        assertSame(SandevistanMod.BLEEDING.get(), BuiltInRegistries.MOB_EFFECT.get(id("bleeding")));
        assertSame(SandevistanMod.SANDEVISTAN_ACTIVATION.get(), BuiltInRegistries.SOUND_EVENT.get(id("sandevistan_activation")));
        // RegisterEvent subscribers: a particle, an item and an attachment bound to its id.
        assertSame(GunRegistry.BLOOD_DROP, BuiltInRegistries.PARTICLE_TYPE.get(id("blood_drop")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("arms_dealer_spawn_egg")));
        assertEquals(ProgressAttachments.ID, ProgressAttachments.TYPE.id());
        // Entity attributes: a cyberpsycho is made with its own set.
        assertEquals(30.0, SandevistanMod.CYBERPSYCHO.get().create(host.level).getAttribute(Attributes.ATTACK_DAMAGE).getBaseValue());
    }

    @Test
    void theCreativeTabListsItsItemsAndTheConfigIsRegistered() {
        // Called only to start the shared host before the tabs and configs are read.
        Host.shared();
        // The main tab keeps the tools; TabSorter moves the implants to the cyberware tab.
        List<ItemStack> main = List.copyOf(SandevistanMod.TAB.get().getDisplayItems());
        assertTrue(main.stream().anyMatch(s -> s.is(SandevistanMod.SURGERY_TABLE_ITEM.get())));
        List<ItemStack> cyberware = List.copyOf(BuiltInRegistries.CREATIVE_MODE_TAB.get(PerkContent.TAB_CYBERWARE.location()).getDisplayItems());
        assertTrue(cyberware.stream().anyMatch(s -> s.is(SandevistanMod.APOGEE_SANDEVISTAN.get())));
        // Each spec must be registered under its matching config type; a spec under the wrong type
        // would fail the match.
        List<ModConfig> configs = ModList.get().getModContainerById("sandevistan").orElseThrow().forge().getConfigs();
        assertTrue(configs.stream().anyMatch(c -> c.getSpec() == SandeConfig.SERVER_SPEC && c.getType() == ModConfig.Type.SERVER));
        assertTrue(configs.stream().anyMatch(c -> c.getSpec() == SandeConfig.CLIENT_SPEC && c.getType() == ModConfig.Type.CLIENT));
    }
}
