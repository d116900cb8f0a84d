package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.AdamSmasherEntity;
import jp.valrotix.sandevistan.ArmsDealerEntity;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.MaxTacEntity;
import jp.valrotix.sandevistan.MaxTacOperatorEntity;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.eddies.Shop;
import jp.valrotix.sandevistan.gear.MeleeWeaponItem;
import jp.valrotix.sandevistan.psycho.Sasquatch;
import jp.valrotix.sandevistan.psycho.Songbird;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Armed enemies killed by a player may leave their weapon behind — MaxTac
 * more often than the rest.  Songbird never drops hers.  The dropped weapon is
 * the same item the enemy carried, graded with the shared tier table.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class WeaponDrops {

    private WeaponDrops() {}

    /**
     * Gang-tagged mobs, Cyberpsychos, MaxTac, anything from the Arasaka Tower
     * namespace and scavengers.
     */
    static boolean armedEnemy(LivingEntity e) {
        if (e.getTags().contains("sande_gang") || e instanceof CyberpsychoEntity) return true;
        if (e instanceof MaxTacEntity || e instanceof MaxTacOperatorEntity) return true;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return id.getNamespace().equals("arasakatower") || id.getPath().equals("scavenger");
    }

    /** MaxTac units: they drop their weapon more often. */
    static boolean maxtac(LivingEntity e) {
        return e instanceof MaxTacEntity || e instanceof MaxTacOperatorEntity;
    }

    /**
     * Bosses always carry the top tier.
     */
    public static boolean boss(LivingEntity e) {
        return maxtac(e) || e instanceof AdamSmasherEntity
                || e.getPersistentData().contains("sandevistan.named_psycho")
                || Sasquatch.is(e) || e.getTags().contains("sande_story")
                || e instanceof WitherBoss;
    }

    /** Mostly tracks toughness, never more than one step away from it. */
    public static int tierFor(LivingEntity e) {
        // Bosses get tier 4 outright and skip the random shift.
        if (boss(e)) return 4;
        float hp = e.getMaxHealth();
        // Example: 300 max health falls in 250..599, which is tier 2.
        int t = hp < 80 ? 0 : hp < 250 ? 1 : hp < 600 ? 2 : hp < 2000 ? 3 : 4;
        if (e.getRandom().nextInt(5) == 0) {
            // A 1-in-5 chance moves the tier one step up or down, clamped to 0..4. A tier-0 roll
            // downward stays 0.
            t = Math.max(0, Math.min(4, t + (e.getRandom().nextBoolean() ? 1 : -1)));
        }
        return t;
    }

    /**
     * A gun the catalogue knows, any katana or melee weapon, the Tsunami
     * Nekomata and the Stinger.
     */
    static boolean weapon(ItemStack s) {
        if (s.isEmpty()) return false;
        if (GunLogic.spec(s) != null) return true;
        if (s.getItem() instanceof KatanaItem || s.getItem() instanceof MeleeWeaponItem) return true;
        ResourceLocation ik = BuiltInRegistries.ITEM.getKey(s.getItem());
        return ik.getNamespace().equals("sandevistan")
               && (ik.getPath().equals("tsunami_nekomata") || ik.getPath().equals("stinger"));
    }

    /* ------------------------------------------------------------------ */
    /*  Drops                                                                */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void drops(LivingDropsEvent e) {
        LivingEntity dead = e.getEntity();
        if (dead.level().isClientSide) return;
        // Only kills credited to a player count.
        if (!(e.getSource().getEntity() instanceof ServerPlayer)) return;
        if (!armedEnemy(dead)) return;
        if (Songbird.is(dead)) return;   // never hand her gun out

        ItemStack held = dead.getMainHandItem();
        // Only the main-hand item is considered.
        if (!weapon(held)) return;

        // Strip out the vanilla drop for that weapon, then roll our own with a tier.
        e.getDrops().removeIf(d -> ItemStack.isSameItem(d.getItem(), held));

        float chance = maxtac(dead) ? 0.50f : 0.20f;
        if (dead.getRandom().nextFloat() >= chance) return;

        // A fresh single item is made. Of the held stack's data, only its tier is carried over.
        ItemStack give = new ItemStack(held.getItem());
        int kept = ExtraEvents.tier(held);
        // A negative tier means ungraded. An existing grade is kept; otherwise the dead mob's tier
        // is rolled.
        ExtraEvents.setTier(give, kept >= 0 ? kept : tierFor(dead));
        e.getDrops().add(new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.5,
                dead.getZ(), give));
    }

    /** Songbird holsters it for good: no gun and no Nekomata in her hands, ever. */
    @SubscribeEvent
    public static void songbird(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof CyberpsychoEntity c)) return;
        if (c.level().isClientSide || c.tickCount % 20 != 7) return;
        // && binds tighter than ||, so both branches require Songbird. Guns are matched by spec;
        // the Nekomata is matched by class name.
        if (Songbird.is(c) && weapon(c.getMainHandItem()) && GunLogic.spec(c.getMainHandItem()) != null
            || Songbird.is(c) && c.getMainHandItem().getItem().getClass().getSimpleName().contains("Nekomata")) {
            c.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  The weapon in hand is graded by who is carrying it                   */
    /* ------------------------------------------------------------------ */

    /**
     * Grades an ungraded weapon held by an enemy; checked once a second during
     * the first 400 ticks, so equipment has time to be set.
     */
    @SubscribeEvent
    public static void tierUp(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof Mob m)) return;
        // Checks on ticks 11, 31, … 391, which is 20 checks in the first 400 ticks.
        if (m.level().isClientSide || m.tickCount % 20 != 11 || m.tickCount > 400) return;
        ItemStack held = m.getMainHandItem();
        if (!weapon(held)) return;
        // An already graded weapon is left as it is, so later checks never reroll it.
        if (ExtraEvents.tier(held) >= 0) return;
        // boss() also takes in mobs that armedEnemy() misses, such as the Wither or story-tagged
        // mobs.
        if (armedEnemy(m) || boss(m)) ExtraEvents.setTier(held, tierFor(m));
    }

    /** The tier bonus pays off in a fight: the holder hits harder. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void enemyTier(LivingDamageEvent.Pre e) {
        if (!(e.getSource().getEntity() instanceof Mob m) || m.level().isClientSide) return;
        int t = ExtraEvents.tier(m.getMainHandItem());
        if (t < 0 || !weapon(m.getMainHandItem())) return;
        // The tier is capped at 4 to stay inside the table.
        e.setNewDamage(e.getNewDamage() * ExtraEvents.TIER_MULT[Math.min(4, t)]);
    }

    /* ------------------------------------------------------------------ */
    /*  Arms dealers buy them                                                */
    /* ------------------------------------------------------------------ */

    /** What a dealer pays: two thirds of the base price times the tier multiplier, at least 100. */
    public static long value(ItemStack s) {
        long base = Shop.basePrice(s);
        // No base price means a value of 0, which sell() treats as unsellable.
        if (base <= 0) return 0;
        // An ungraded weapon is priced as tier 0.
        int t = Math.max(0, ExtraEvents.tier(s));
        // Example: base 300 at a multiplier of 1.5 gives 300. Base 90 at 1.0 gives 60, which is
        // raised to the floor of 100.
        return Math.max(100, Math.round(base * ExtraEvents.TIER_MULT[t] * 2.0 / 3.0));
    }

    /**
     * HIGH priority lets the cancel take effect before normal-priority handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void sell(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) return;
        if (e.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()) return;
        if (!(e.getTarget() instanceof ArmsDealerEntity)) return;
        ItemStack held = player.getMainHandItem();
        if (!weapon(held)) return;

        // Cancelled even when the weapon has no value, so the dealer's normal interaction never
        // opens while a weapon is held.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);

        long price = value(held);
        if (price <= 0) {
            player.displayClientMessage(Component.translatable("shop.sandevistan.sell_no")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // The name is read before the hand is cleared, for the sale message.
        Component name = held.getHoverName();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Eddies.add(player, price);
        player.displayClientMessage(Component.translatable("shop.sandevistan.sold",
                name, Eddies.format(price)).withStyle(ChatFormatting.GOLD), true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_TRADE,
                SoundSource.NEUTRAL, 0.8f, 1f);
    }
}
