package jp.valrotix.sandevistan.psycho;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Spawn-egg handling for named Psychos. A named egg spawns its character directly (see
 *  {@link NamedPsychoEggItem}); a base Cyberpsycho hatching from the generic spawn egg rolls a random
 *  named character when it joins the level. Named Psychos also keep their health/armor current once a
 *  second and hold their named weapon, which they never drop. */
@EventBusSubscriber(modid = "sandevistan")
public final class PsychoEggs {
    private PsychoEggs() {}

    /** Roll a random named character for a base Psycho hatched from the generic spawn egg. */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent ev) {
        // Entities loaded from disk are skipped, so a saved Psycho is never re-rolled.
        if (ev.getLevel().isClientSide() || ev.loadedFromDisk()) return;
        if (!(ev.getEntity() instanceof CyberpsychoEntity p)) return;
        // The exact type check keeps other entity types that share this class out.
        if (p.getType() != SandevistanMod.CYBERPSYCHO.get()) return;
        // Player Cyberpsychos and Psychos already named by a named egg keep their identity.
        if (p.getSpawnType() == MobSpawnType.SPAWN_EGG && !p.isPlayerCyberpsycho()
                && NamedPsychos.of(p) == null) {
            NamedPsychos.apply(p, NamedPsychos.random(p.getRandom()));
        }
    }

    /** Keep a named Psycho's health, armor and weapon correct once a second. */
    @SubscribeEvent
    public static void keepNamedStats(EntityTickEvent.Post ev) {
        if (!(ev.getEntity() instanceof CyberpsychoEntity p)) return;
        // Runs once a second, on ticks 2, 22, 42 and so on.
        if (p.level().isClientSide || !p.isAlive() || p.tickCount % 20 != 2) return;
        NamedPsychos.Psycho ps = NamedPsychos.of(p);
        if (ps == null) return;

        AttributeInstance hp = p.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getBaseValue() != ps.health) {
            // This flag is read before it is set below, so only the very first pass restores full
            // health.
            boolean firstPass = !p.getPersistentData().getBoolean("sandevistan.named_init");
            hp.setBaseValue(ps.health);
            if (firstPass) p.setHealth(p.getMaxHealth()); // the first pass starts at full HP
        }
        // It is set on every pass, even when max health already matched. A later change to max
        // health then never heals.
        p.getPersistentData().putBoolean("sandevistan.named_init", true);
        AttributeInstance ar = p.getAttribute(Attributes.ARMOR);
        if (ar != null && ar.getBaseValue() != ps.armor) {
            ar.setBaseValue(ps.armor);
        }

        // Named weapon in the main hand, never dropped.
        if (!ps.weapon.isEmpty()) {
            // An unknown id resolves to air and is skipped below. A malformed id string throws
            // here.
            Item w = BuiltInRegistries.ITEM.get(ResourceLocation.parse(ps.weapon));
            if (w != Items.AIR && !p.getMainHandItem().is(w)) {
                p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(w));
                // Drop chance 0 keeps the named weapon from ever dropping. It is set each time the
                // weapon is replaced.
                p.setDropChance(EquipmentSlot.MAINHAND, 0F);
            }
        }
    }

}
