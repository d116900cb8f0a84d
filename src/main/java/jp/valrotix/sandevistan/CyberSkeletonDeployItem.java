/*
 * Implements an item that deploys a cyber skeleton mech in front of the player. storeHealth and
 * storeGuns write the mech's health and non-empty gun slots into the stack's custom data. The
 * tooltip reads that data back to show health and gun count above a fixed list of control hints.
 * On use, the server spawns a new mech, restores the stored health and guns, and consumes the
 * stack unless the player is in creative mode.
 */
package jp.valrotix.sandevistan;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CyberSkeletonDeployItem extends Item {
    private static final String HEALTH_KEY = "CyberSkeletonHealth";
    private static final String MAX_HEALTH_KEY = "CyberSkeletonMaxHealth";

    /**
     * Stack size is forced to one, so each stack holds the stored state of a single mech.
     */
    public CyberSkeletonDeployItem(Properties properties) { super(properties.stacksTo(1)); }

    static void storeHealth(ItemStack stack, float health, float maxHealth) {
        // Both values are overwritten together, so the health and maximum keys are always present
        // as a pair.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putFloat(HEALTH_KEY, health);
            tag.putFloat(MAX_HEALTH_KEY, maxHealth);
        });
    }

    static void storeGuns(ItemStack stack, CyberSkeletonEntity mech, HolderLookup.Provider provider) {
        ListTag guns = new ListTag();
        // Only non-empty slots are saved, each with its slot index so the guns can be restored to
        // their positions. An empty list is still written, which makes the tooltip show 0 guns.
        for (int i = 0; i < CyberSkeletonEntity.GUN_SLOTS; i++) {
            ItemStack gun = mech.getGun(i);
            if (!gun.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("Slot", i);
                entry.put("Item", gun.save(provider));
                guns.add(entry);
            }
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.put("MechGuns", guns));
    }

    private static CompoundTag data(ItemStack stack) {
        // Works on a copy, so the reads in the tooltip and use never change the stack. A stack
        // without custom data yields an empty tag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = data(stack);
        if (tag.contains(HEALTH_KEY)) {
            // Current health is rounded up and the maximum is truncated, so 12.3 of 40.0 shows as
            // 13/40.
            tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.health",
                    (int) Math.ceil(tag.getFloat(HEALTH_KEY)), (int) tag.getFloat(MAX_HEALTH_KEY)).withStyle(ChatFormatting.RED));
        }
        if (tag.contains("MechGuns")) {
            // Shows the number of saved gun entries against the slot count.
            tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.guns",
                    tag.getList("MechGuns", Tag.TAG_COMPOUND).size(), CyberSkeletonEntity.GUN_SLOTS).withStyle(ChatFormatting.GOLD));
        }
        // These hints are appended on every stack, whether or not data is stored.
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.deploy"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.mount"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.move"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.attack"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.slam"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.jump"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.flight"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.humanity"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.crush"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.magnet"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.gunfire"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.equip"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.dismount"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.pack"));
        tooltip.add(Component.translatable("tooltip.sandevistan.cyber_skeleton_deployer.repair"));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // All spawning happens on the server. The client only reports success with the swing.
        if (level instanceof ServerLevel serverLevel) {
            CyberSkeletonEntity mech = SandevistanMod.CYBER_SKELETON.get().create(serverLevel);
            // The entity type can fail to create an instance, in which case nothing is consumed.
            if (mech == null) return InteractionResultHolder.fail(stack);
            // Spawn direction: the look vector flattened to the horizontal plane, or the yaw
            // when the player looks almost straight up or down.
            Vec3 look = player.getLookAngle();
            Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
            // A squared horizontal length below 1.0E-4 means the horizontal length is under 0.01,
            // where normalising would be unstable, so the player's yaw supplies the direction
            // instead.
            Vec3 direction = horizontal.lengthSqr() < 1.0E-4D
                    ? Vec3.directionFromRotation(0.0F, player.getYRot())
                    : horizontal.normalize();
            // Take the first distance, farthest first, where the mech's whole box is free.
            Vec3 origin = null;
            // Candidates are tried at 4.2, 3.4 and 2.6 blocks, all at the player's feet height,
            // using the mech's standing box.
            for (double distance : new double[]{4.2D, 3.4D, 2.6D}) {
                Vec3 candidate = player.position().add(direction.scale(distance));
                if (serverLevel.noCollision(mech, mech.getDimensions(Pose.STANDING).makeBoundingBox(candidate))) {
                    origin = candidate;
                    break;
                }
            }
            // If all three spots collide, the player sees a message on the action bar and the item
            // is kept.
            if (origin == null) {
                player.displayClientMessage(Component.translatable("message.sandevistan.cyber_skeleton_no_room"), true);
                return InteractionResultHolder.fail(stack);
            }
            // The mech faces the same way as the player, with body and head yaw matching and pitch
            // set to zero.
            mech.moveTo(origin.x, origin.y, origin.z, player.getYRot(), 0.0F);
            mech.yBodyRot = player.getYRot();
            mech.yHeadRot = player.getYRot();
            CompoundTag tag = data(stack);
            // Stored health is clamped to between 1 and the mech's maximum: 0.4 restores as 1, and
            // 120 on a 100-health mech restores as 100.
            if (tag.contains(HEALTH_KEY)) mech.setHealth(Math.max(1.0F, Math.min(mech.getMaxHealth(), tag.getFloat(HEALTH_KEY))));
            // Guns are loaded from the list written by storeGuns.
            if (tag.contains("MechGuns")) mech.loadGuns(tag.getList("MechGuns", Tag.TAG_COMPOUND));
            // The mech is added before the sounds and particles play at the chosen origin.
            serverLevel.addFreshEntity(mech);
            serverLevel.playSound(null, origin.x, origin.y, origin.z, SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1.0F, 0.5F);
            serverLevel.playSound(null, origin.x, origin.y, origin.z, SoundEvents.IRON_GOLEM_REPAIR, SoundSource.NEUTRAL, 1.0F, 0.6F);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.x, origin.y + 1.2D, origin.z, 24, 0.8D, 0.8D, 0.8D, 0.1D);
            serverLevel.sendParticles(ParticleTypes.CLOUD, origin.x, origin.y + 0.2D, origin.z, 16, 0.8D, 0.05D, 0.8D, 0.05D);
            // Creative players keep the item.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            // Reports success without the client-side swing flag, since the client side returns
            // its own result.
            return InteractionResultHolder.sidedSuccess(stack, false);
        }
        return InteractionResultHolder.sidedSuccess(stack, true);
    }
}
