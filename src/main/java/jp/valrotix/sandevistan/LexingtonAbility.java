/*
 * Runs a magazine-fed handgun whose round count lives in the held stack's custom data. fire spends
 * one round and spawns a projectile just right of and ahead of the eyes. reload works only while
 * sneaking; it takes handgun ammo from the inventory up front and starts a countdown. tickReload
 * must run every player tick: it counts down and then fills the magazine, or refunds the taken
 * rounds if the player dies or stops holding the gun. Reload timers and costs are kept per player
 * UUID in static maps.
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

public final class LexingtonAbility {
    public static final int MAGAZINE_SIZE = 20;
    public static final int RELOAD_TICKS = 18;
    private static final String AMMO_TAG = "LexingtonAmmo";
    /**
     * Ticks left in each player's reload; the mere presence of an entry blocks firing and a second
     * reload.
     */
    private static final Map<UUID, Integer> RELOADING = new HashMap<>();
    /** Handgun rounds taken from inventory for the reload in progress, returned if it is cancelled. */
    private static final Map<UUID, Integer> RELOAD_COST = new HashMap<>();

    private LexingtonAbility() {
    }

    public static void fire(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!player.isAlive() || !stack.is(SandevistanMod.LEXINGTON.get())) {
            return;
        }
        if (isReloading(player)) {
            return;
        }
        int ammo = getAmmo(stack);
        if (ammo <= 0) {
            player.displayClientMessage(Component.translatable("message.sandevistan.lexington.empty"), true);
            return;
        }
        setAmmo(stack, ammo - 1);
        player.displayClientMessage(Component.translatable("message.sandevistan.lexington.ammo", ammo - 1, MAGAZINE_SIZE), true);
        Vec3 look = player.getLookAngle().normalize();
        // Horizontal vector perpendicular to the look direction, pointing to the player's right,
        // used to shift the muzzle sideways.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x).normalize();
        LexingtonRoundEntity round = new LexingtonRoundEntity(player.level(), player, look);
        // Spawn point is 0.16 blocks to the right, 0.52 forward along the look and 0.18 below eye
        // height.
        round.setPos(
                player.getX() + right.x * 0.16D + look.x * 0.52D,
                player.getEyeY() - 0.18D + look.y * 0.52D,
                player.getZ() + right.z * 0.16D + look.z * 0.52D
        );
        player.level().addFreshEntity(round);
        GunMuzzleFlash.show(player.level(), round.position());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.PLAYERS, 1.0F, 0.85F);
    }

    public static void reload(ServerPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!player.isAlive() || !player.isShiftKeyDown() || !stack.is(SandevistanMod.LEXINGTON.get())) {
            return;
        }
        // Only the missing rounds are charged; e.g. 7 left in the magazine needs 13.
        int needed = MAGAZINE_SIZE - getAmmo(stack);
        if (needed <= 0) {
            player.displayClientMessage(Component.translatable("message.sandevistan.lexington.magazine_full"), true);
            return;
        }
        if (isReloading(player)) {
            return;
        }
        if (!consumeReloadAmmo(player, needed)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.lexington.not_enough_ammo", needed), true);
            return;
        }
        // Creative players paid nothing, so they are owed no refund.
        RELOAD_COST.put(player.getUUID(), player.getAbilities().instabuild ? 0 : needed);
        RELOADING.put(player.getUUID(), RELOAD_TICKS);
        player.displayClientMessage(Component.translatable("message.sandevistan.lexington.reloading"), true);
    }

    public static void tickReload(ServerPlayer player) {
        Integer ticks = RELOADING.get(player.getUUID());
        if (ticks == null) {
            return;
        }
        ItemStack stack = player.getMainHandItem();
        // Dying or switching off the gun cancels the reload; the refund goes to the inventory, or
        // is dropped when the player is dead or the inventory add fails.
        if (!player.isAlive() || !stack.is(SandevistanMod.LEXINGTON.get())) {
            RELOADING.remove(player.getUUID());
            Integer cost = RELOAD_COST.remove(player.getUUID());
            if (cost != null && cost > 0) {
                ItemStack refund = new ItemStack(SandevistanMod.HANDGUN_AMMO.get(), cost);
                if (!player.isAlive() || !player.getInventory().add(refund)) {
                    player.drop(refund, false);
                }
            }
            return;
        }
        // Counts from 18 down to 1, one step per call, then completes on the next call, so a
        // reload lasts 18 ticks.
        if (ticks > 1) {
            RELOADING.put(player.getUUID(), ticks - 1);
            return;
        }
        RELOADING.remove(player.getUUID());
        RELOAD_COST.remove(player.getUUID());
        setAmmo(stack, MAGAZINE_SIZE);
        player.displayClientMessage(Component.translatable("message.sandevistan.lexington.reloaded"), true);
    }

    private static boolean isReloading(ServerPlayer player) {
        return RELOADING.containsKey(player.getUUID());
    }

    /**
     * Counts first and removes nothing until the total is known to be enough, so a short inventory
     * loses no ammo; creative players skip both passes.
     */
    private static boolean consumeReloadAmmo(ServerPlayer player, int amount) {
        if (player.getAbilities().instabuild) {
            return true;
        }
        int available = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(SandevistanMod.HANDGUN_AMMO.get())) {
                available += stack.getCount();
            }
        }
        if (available < amount) {
            return false;
        }
        int remaining = amount;
        // Drains matching stacks in slot order until the requested amount is taken.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(SandevistanMod.HANDGUN_AMMO.get())) {
                int consumed = Math.min(remaining, stack.getCount());
                stack.shrink(consumed);
                remaining -= consumed;
            }
        }
        return true;
    }

    /**
     * A gun with no custom data or no ammo key reads as full, and stored values are clamped to
     * 0..20.
     */
    public static int getAmmo(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return MAGAZINE_SIZE;
        }
        CompoundTag tag = data.copyTag();
        if (!tag.contains(AMMO_TAG)) {
            return MAGAZINE_SIZE;
        }
        return Math.clamp(tag.getInt(AMMO_TAG), 0, MAGAZINE_SIZE);
    }

    private static void setAmmo(ItemStack stack, int amount) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Works on a copy of the existing tag so other custom-data keys survive, then sets a new
        // component because the stored one is not edited in place.
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putInt(AMMO_TAG, Math.clamp(amount, 0, MAGAZINE_SIZE));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

}
