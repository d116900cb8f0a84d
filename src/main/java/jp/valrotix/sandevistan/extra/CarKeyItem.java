/*
 * Handles the car key's right-click on the server. use applies a 60-tick cooldown, reads the
 * player's selected model from persistent data and passes it to summon. summon picks a ground spot
 * 4.5 blocks ahead along the player's horizontal facing. It then either moves the car whose UUID
 * is stored under KEY, if the level still holds it alive, or creates a new car and stores that
 * car's UUID. On the client side use reports success and does nothing else.
 */
package jp.valrotix.sandevistan.extra;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Street-car keys. Right-clicking calls the player's car: a new one is spawned
 * in front of them, or the existing one is teleported there. 3s cooldown.
 */
public class CarKeyItem extends Item {
    /**
     * Persistent-data key holding the UUID of the player's current car; summon reads it to find
     * the car and overwrites it whenever a new car is spawned.
     */
    static final String KEY = "sandevistan.car";

    public CarKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level instanceof ServerLevel sl && player instanceof ServerPlayer sp) {
            if (player.getCooldowns().isOnCooldown(this))
                return InteractionResultHolder.fail(stack);
            // Sixty ticks is the 3-second cooldown; it is set before summon runs, so a failed
            // summon still costs the cooldown.
            player.getCooldowns().addCooldown(this, 60);
            // which car: the selected model tag (-1 if never chosen)
            int model = player.getPersistentData().contains(Cars.SELECTED)
                    ? player.getPersistentData().getInt(Cars.SELECTED) : -1;
            return summon(sp, model) ? InteractionResultHolder.success(stack)
                    : InteractionResultHolder.fail(stack);
        }
        return InteractionResultHolder.success(stack);
    }

    /** Place the player's car in front of them; returns false only if a new car could not be created. */
    public static boolean summon(ServerPlayer sp, int model) {
        ServerLevel sl = sp.serverLevel();
        Vec3 look = sp.getLookAngle();
        // Pitch is dropped so the spot lies level with the player.
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking almost straight up or down leaves a near-zero vector with no usable direction,
        // so +Z is used instead.
        if (flat.lengthSqr() < 0.0001) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        // Example: a player at x 10.2 facing +X gives 10.2 + 4.5 = 14.7, floored to 14, and the
        // car is centred at 14.5.
        int tx = (int) Math.floor(sp.getX() + flat.x * 4.5), tz = (int) Math.floor(sp.getZ() + flat.z * 4.5);
        int gy = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
        // If the surface there is more than 6 blocks above or below the player, such as at a cliff
        // edge or under a roof, the player's own foot height is used instead.
        if (Math.abs(gy - sp.getY()) > 6) gy = (int) Math.floor(sp.getY());

        StreetCarEntity car = null;
        if (sp.getPersistentData().hasUUID(KEY)) {
            java.util.UUID id = sp.getPersistentData().getUUID(KEY);
            // A stored car that this level cannot find, or that is dead, counts as missing, so a
            // new car is spawned and the stored UUID is replaced.
            if (sl.getEntity(id) instanceof StreetCarEntity sc && sc.isAlive()) car = sc;
        }
        if (car == null) {
            car = ExtraContent.STREET_CAR.create(sl);
            // Returns null when the entity cannot be created; this is the only path that returns
            // false.
            if (car == null) return false;
            car.setModel(model);
            car.moveTo(tx + 0.5, gy, tz + 0.5, sp.getYRot(), 0);
            sl.addFreshEntity(car);
            sp.getPersistentData().putUUID(KEY, car.getUUID());
        } else {
            // Riders are ejected first, so they stay where they are while the car moves.
            car.ejectPassengers();
            // different car requested: swap the model and repair it.
            if (car.model() != model) { car.setModel(model); car.repair(); }
            // The car is placed at the same block-centred spot that a new car would use.
            car.teleportTo(tx + 0.5, gy, tz + 0.5);
            car.setYRot(sp.getYRot());
        }
        sl.playSound(null, tx, gy, tz, SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.PLAYERS, 1f, 1.6f);
        sp.displayClientMessage(Component.translatable("message.sandevistan.car_called")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> t, TooltipFlag f) {
        t.add(Component.translatable("tooltip.sandevistan.car_key").withStyle(ChatFormatting.GRAY));
    }
}
