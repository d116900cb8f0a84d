/*
 * Server-side firing and reloading for the AIAS rifle. Ammo lives in the held stack's custom data,
 * while each player's cooldown and reload progress are kept in unsaved static maps keyed by UUID.
 * fire spends one round and spawns an AiasRoundEntity. reload takes RIFLE_AMMO from the inventory
 * up front and starts a 24-tick countdown, and tickReload must be called on each player tick to
 * advance it. The countdown ends by filling the magazine, or by refunding the ammo if the rifle is
 * put away or the player dies.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class AiasAbility {
    public static final int MAGAZINE_SIZE = 30;
    public static final int RELOAD_TICKS = 24;
    public static final int SHOT_INTERVAL_TICKS = 4;
    public static final float DAMAGE = 12.0F;

    private static final String AMMO_TAG = "AiasAmmo";
    /**
     * Ticks left in each player's reload; a key being present means a reload is in progress.
     */
    private static final Map<UUID, Integer> RELOADING = new HashMap<>();
    /**
     * Game time before which each player cannot fire again.
     */
    private static final Map<UUID, Long> NEXT_SHOT = new HashMap<>();
    /** Inventory ammo taken at the start of each player's current reload. */
    private static final Map<UUID, Integer> RELOAD_AMMO = new HashMap<>();

    private AiasAbility() {}

    public static void fire(ServerPlayer player) {
        ItemStack weapon = player.getMainHandItem();
        if (!player.isAlive() || !weapon.is(SandevistanMod.AIAS.get()) || isReloading(player)) {
            return;
        }

        long now = player.level().getGameTime();
        if (NEXT_SHOT.getOrDefault(player.getUUID(), 0L) > now) {
            return;
        }
        // The cooldown starts before the ammo check, so clicking with an empty magazine also shows
        // its message at most once per four ticks.
        NEXT_SHOT.put(player.getUUID(), now + SHOT_INTERVAL_TICKS);

        int ammo = getAmmo(weapon);
        if (ammo <= 0) {
            player.displayClientMessage(Component.translatable("message.sandevistan.aias.empty"), true);
            return;
        }

        setAmmo(weapon, ammo - 1);
        player.displayClientMessage(Component.translatable("message.sandevistan.aias.ammo", ammo - 1, MAGAZINE_SIZE), true);

        Vec3 look = player.getLookAngle().normalize();
        // Horizontal right-hand vector: looking along +z (0,0,1) gives (-1,0,0). Looking straight
        // up or down gives a zero vector, so the round then spawns on the centre line.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x).normalize();
        AiasRoundEntity round = new AiasRoundEntity(player.level(), player, look, DAMAGE);
        round.setPos(
                player.getX() + right.x * 0.18D + look.x * 0.72D,
                player.getEyeY() - 0.16D + look.y * 0.72D,
                player.getZ() + right.z * 0.18D + look.z * 0.72D
        );
        player.level().addFreshEntity(round);
        GunMuzzleFlash.show(player.level(), round.position());

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.IRON_GOLEM_ATTACK, SoundSource.PLAYERS, 1.15F, 0.72F);
    }

    public static void reload(ServerPlayer player) {
        ItemStack weapon = player.getMainHandItem();
        if (!player.isAlive() || !player.isShiftKeyDown() || !weapon.is(SandevistanMod.AIAS.get())) {
            return;
        }

        // needed is the number of rounds that refill the magazine, e.g. 30 - 12 = 18. The whole
        // amount must be available or nothing is taken.
        int needed = MAGAZINE_SIZE - getAmmo(weapon);
        if (needed <= 0) {
            player.displayClientMessage(Component.translatable("message.sandevistan.aias.magazine_full"), true);
            return;
        }
        if (isReloading(player)) {
            return;
        }
        if (!consumeReloadAmmo(player, needed)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.aias.not_enough_ammo", needed), true);
            return;
        }

        // Creative players took nothing, so their refund is 0.
        RELOAD_AMMO.put(player.getUUID(), player.getAbilities().instabuild ? 0 : needed);
        RELOADING.put(player.getUUID(), RELOAD_TICKS);
        player.displayClientMessage(Component.translatable("message.sandevistan.aias.reloading"), true);
    }

    public static void tickReload(ServerPlayer player) {
        Integer remaining = RELOADING.get(player.getUUID());
        if (remaining == null) {
            return;
        }

        ItemStack weapon = player.getMainHandItem();
        // Dying or switching away from the rifle ends the reload without filling the magazine,
        // and the ammo taken for it goes back to the inventory.
        if (!player.isAlive() || !weapon.is(SandevistanMod.AIAS.get())) {
            RELOADING.remove(player.getUUID());
            Integer refund = RELOAD_AMMO.remove(player.getUUID());
            if (refund != null && refund > 0) {
                ItemStack back = new ItemStack(SandevistanMod.RIFLE_AMMO.get(), refund);
                // Refunded ammo goes into the inventory when possible. Otherwise it is dropped at
                // the player, and it is always dropped when the player is dead.
                if (!player.isAlive() || !player.getInventory().add(back)) {
                    player.drop(back, false);
                }
            }
            return;
        }

        // The countdown starts at 24 and drops by one per call while above 1, so the magazine
        // fills on the 24th tickReload call after the reload began.
        if (remaining > 1) {
            RELOADING.put(player.getUUID(), remaining - 1);
            return;
        }

        RELOADING.remove(player.getUUID());
        RELOAD_AMMO.remove(player.getUUID());
        setAmmo(weapon, MAGAZINE_SIZE);
        player.displayClientMessage(Component.translatable("message.sandevistan.aias.reloaded"), true);
    }

    public static int getAmmo(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack with no stored count is treated as full, so a new rifle starts with 30 rounds.
        // Stored values are clamped to 0..30.
        if (data == null) {
            return MAGAZINE_SIZE;
        }
        CompoundTag tag = data.copyTag();
        return tag.contains(AMMO_TAG) ? Math.clamp(tag.getInt(AMMO_TAG), 0, MAGAZINE_SIZE) : MAGAZINE_SIZE;
    }

    private static boolean isReloading(ServerPlayer player) {
        return RELOADING.containsKey(player.getUUID());
    }

    private static void setAmmo(ItemStack stack, int value) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Starts from a copy of the existing tag so other custom data on the stack is kept.
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putInt(AMMO_TAG, Math.clamp(value, 0, MAGAZINE_SIZE));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static boolean consumeReloadAmmo(ServerPlayer player, int amount) {
        if (player.getAbilities().instabuild) {
            return true;
        }

        // The first pass only counts, so no ammo is removed unless the full amount exists across
        // all slots.
        int available = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(SandevistanMod.RIFLE_AMMO.get())) {
                available += stack.getCount();
            }
        }

        if (available < amount) {
            return false;
        }

        int remaining = amount;
        // The second pass takes from slots in order: stacks of 10 and 25 with 30 needed lose 10
        // and then 20.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(SandevistanMod.RIFLE_AMMO.get())) {
                int taken = Math.min(remaining, stack.getCount());
                stack.shrink(taken);
                remaining -= taken;
            }
        }
        return true;
    }
}
