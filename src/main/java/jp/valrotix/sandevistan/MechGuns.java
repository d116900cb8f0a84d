/*
 * Classifies items as mountable skeleton guns, fires a mounted gun toward the player's aim point,
 * and pulls guns from dropped items and armed mobs into free skeleton slots. fire first finds an
 * aim point from the player's eye with a block clip and an entity trace. It then either spawns an
 * arrow for bows and crossbows, or runs a hitscan trace from the slot's muzzle with per-kind
 * damage, spread, cooldown and hit limit. magnet gathers candidates, sorts them by distance, takes
 * one gun from each and hands it to the skeleton's mountGun, drawing a beam to the muzzle of the
 * slot it returns. muzzle is shared by both, so shots and beams start at the same slot position.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Guns mounted on the cyber skeleton: classification, firing and pulling guns in.
 */
public final class MechGuns {
    /**
     * Item tag for guns that can be mounted on the cyber skeleton.
     */
    public static final TagKey<Item> MOUNTABLE = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("sandevistan", "mech_mountable_guns"));

    private MechGuns() {}

    /**
     * Firing profile chosen by kind(); GENERIC covers every mountable item not matched by class or
     * by a sandevistan id, and fire() gives it the default values.
     */
    enum Kind { PISTOL, REVOLVER, RIFLE, TECH_SNIPER, BOW, CROSSBOW, GENERIC }

    /**
     * Class checks run before id checks, so a NekomataItem is a TECH_SNIPER whatever its registry
     * id; anything unmatched falls through to GENERIC.
     */
    static Kind kind(ItemStack stack) {
        Item item = stack.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (item instanceof NekomataItem) {
            return Kind.TECH_SNIPER;
        } else if (item instanceof CrossbowItem) {
            return Kind.CROSSBOW;
        } else if (item instanceof BowItem) {
            return Kind.BOW;
        } else if (id.getNamespace().equals("sandevistan") && id.getPath().equals("lexington")) {
            return Kind.PISTOL;
        } else if (id.getNamespace().equals("sandevistan") && id.getPath().equals("aias")) {
            return Kind.RIFLE;
        } else if (id.getNamespace().equals("sandevistan") && id.getPath().equals("overture")) {
            return Kind.REVOLVER;
        }
        return Kind.GENERIC;
    }

    /**
     * Accepts a stack that carries the MOUNTABLE tag, is a NekomataItem, bow or crossbow, is one
     * of the three named sandevistan guns, or passes the id test below; an empty stack is rejected
     * first, so air is never mounted.
     */
    public static boolean isMountable(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (stack.is(MOUNTABLE) || item instanceof NekomataItem
                || item instanceof BowItem || item instanceof CrossbowItem) return true;
        if (id.getNamespace().equals("sandevistan") && (
                id.getPath().equals("lexington") || id.getPath().equals("aias")
                        || id.getPath().equals("overture"))) return true;
        // Example: a path of "gunpowder" contains "gun" but is excluded, "flare_gun" passes, and
        // "gunpowder_rifle" still passes through the "rifle" test.
        String path = id.getPath();
        // Any tacz item, or any item whose id looks like a firearm.
        return id.getNamespace().equals("tacz") || (path.contains("gun") && !path.contains("gunpowder"))
                || path.contains("rifle")
                || path.contains("pistol") || path.contains("smg") || path.contains("shotgun")
                || path.contains("sniper");
    }

    /** Muzzle position of a gun slot; slots 0-2 sit on one side, 3-5 on the other, top to bottom. */
    static Vec3 muzzle(CyberSkeletonEntity skeleton, int gunIndex) {
        // Slots 0-2 get side -1 and slots 3-5 side +1, and index picks the row on that side.
        // Example: gunIndex 4 gives side 1.0 and index 1, so height 1.75 and sideways offset 2.45.
        double side = gunIndex < 3 ? -1.0 : 1.0;
        int index = gunIndex % 3;
        double scale = 1.0000000149011612;
        double[] heights = {2.35, 1.75, 1.15};
        // Sideways offset per row: the top row (index 0, height 2.35) sits widest and the bottom
        // row narrowest.
        double[] stance = {2.55, 2.45, 2.35};
        // Built from body yaw with pitch 0, so forward is horizontal; right is a horizontal vector
        // perpendicular to it, and side picks which way along it a slot sits.
        Vec3 forward = Vec3.directionFromRotation(0.0F, skeleton.yBodyRot);
        Vec3 right = new Vec3(forward.z, 0.0, -forward.x);
        // Result: 3.3 ahead of the skeleton's position, moved sideways by side times stance,
        // raised by the row height.
        return skeleton.position().add(forward.scale(3.3 * scale))
                .add(right.scale(side * stance[index] * scale)).add(0.0, heights[index] * scale, 0.0);
    }

    /** Fires the gun in the given slot at the player's aim point and returns its cooldown. */
    static int fire(CyberSkeletonEntity skeleton, ServerPlayer player, int gunIndex, ItemStack stack) {
        // The cast requires this to run on the server.
        ServerLevel level = (ServerLevel) skeleton.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Aim point: first entity or block along the player's view, up to 140 blocks.
        BlockHitResult blockHit = level.clip(new ClipContext(eye, eye.add(look.scale(140.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A missed clip gives the full 140-block endpoint; a block hit caps the entity trace, so
        // targets behind walls are not chosen.
        Vec3 end = blockHit.getType() == HitResult.Type.MISS ? eye.add(look.scale(140.0)) : blockHit.getLocation();
        // Traces entities from the eye up to that distance with no step range; the first hit, if
        // any, replaces the block point as the target.
        NekomataLogic.Result aimTrace = NekomataLogic.trace(level, skeleton, eye, look, eye.distanceTo(end), 0.0);
        if (!aimTrace.hits().isEmpty()) {
            end = aimTrace.hits().get(0).point();
        }
        Vec3 muzzle = muzzle(skeleton, gunIndex);
        // Direction is taken from the muzzle rather than the eye, so the offset barrels all
        // converge on the same aim point.
        Vec3 shotDir = end.subtract(muzzle).normalize();
        Kind kind = kind(stack);
        // Random pitch in [0.8, 1.0) varies repeated shots; the tech sniper's sound ignores it.
        float pitch = 0.8F + skeleton.getRandom().nextFloat() * 0.2F;
        // Bows and crossbows spawn a real arrow instead of a hitscan trace and return early,
        // skipping the spread, damage loop and tracer below.
        if (kind == Kind.BOW || kind == Kind.CROSSBOW) {
            Arrow arrow = new Arrow(level, muzzle.x, muzzle.y, muzzle.z, new ItemStack(Items.ARROW), stack.copy());
            arrow.setOwner(player);
            // Creative-only pickup, so fired arrows cannot be collected as items in survival.
            arrow.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            arrow.setBaseDamage(kind == Kind.CROSSBOW ? 4.0 : 3.0);
            arrow.shoot(shotDir.x, shotDir.y, shotDir.z, kind == Kind.CROSSBOW ? 3.6F : 3.2F, 1.0F);
            level.addFreshEntity(arrow);
            level.playSound(null, muzzle.x, muzzle.y, muzzle.z, kind == Kind.CROSSBOW
                    ? SoundEvents.CROSSBOW_SHOOT : SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, pitch);
            return kind == Kind.CROSSBOW ? 22 : 15;
        }

        // Defaults used by GENERIC, since the switch below has no case for it.
        float damage = 12.0F;
        double spreadDegrees = 1.5;
        int cooldown = 4;
        int maxHits = 1;
        // Passed to NekomataLogic.trace; only the tech sniper sets it above zero.
        double stepRange = 0.0;
        DustParticleOptions tracer = new DustParticleOptions(new Vector3f(1.0F, 0.8F, 0.4F), 0.6F);
        switch (kind) {
            case PISTOL:
                damage = 14.0F;
                spreadDegrees = 1.2;
                cooldown = 5;
                tracer = new DustParticleOptions(new Vector3f(1.0F, 0.85F, 0.4F), 0.6F);
                break;
            case REVOLVER:
                damage = 128.0F;
                spreadDegrees = 0.6;
                cooldown = 15;
                tracer = new DustParticleOptions(new Vector3f(1.0F, 0.95F, 0.7F), 0.9F);
                break;
            case RIFLE:
                damage = 10.0F;
                spreadDegrees = 2.0;
                cooldown = 3;
                tracer = new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.3F), 0.6F);
                break;
            // The tech sniper alone can damage up to three entities and takes its damage from
            // NekomataLogic.
            case TECH_SNIPER:
                damage = NekomataLogic.MAX_DAMAGE;
                spreadDegrees = 0.25;
                cooldown = 25;
                stepRange = 2.0;
                maxHits = 3;
                tracer = new DustParticleOptions(new Vector3f(0.35F, 0.9F, 1.0F), 1.6F);
                break;
        }
        double spreadRadians = Math.toRadians(spreadDegrees);
        // Each axis gets an independent offset in [-spread, +spread) radians. Example:
        // spreadDegrees 2.0 gives about ±0.0349 radians per axis.
        Vec3 dir = NekomataLogic.turn(shotDir, (skeleton.getRandom().nextDouble() * 2.0 - 1.0) * spreadRadians,
                (skeleton.getRandom().nextDouble() * 2.0 - 1.0) * spreadRadians);
        // The shot trace starts at the muzzle and runs the full 140 blocks, regardless of how far
        // the aim point was.
        NekomataLogic.Result shot = NekomataLogic.trace(level, skeleton, muzzle, dir, 140.0, stepRange);
        int hitsUsed = 0;
        for (NekomataLogic.Hit hit : shot.hits()) {
            // Hits on the owning player are skipped and do not count toward maxHits; once maxHits
            // entities have been damaged, later hits deal nothing.
            if (hit.entity() == player || hitsUsed >= maxHits) {
                continue;
            }
            hitsUsed++;
            float damageValue = damage;
            // The headshot bonus applies to the tech sniper only.
            if (kind == Kind.TECH_SNIPER && NekomataLogic.isHeadshot(hit.entity(), hit.point())) {
                damageValue *= NekomataLogic.HEADSHOT_MULTIPLIER;
            }
            // Clearing invulnerableTime lets rapid successive shots damage the same target inside
            // its usual post-hit immunity window.
            hit.entity().invulnerableTime = 0;
            // Damage is credited to the player as a player attack, not to the skeleton.
            hit.entity().hurt(skeleton.damageSources().playerAttack(player), damageValue);
            level.sendParticles(ParticleTypes.CRIT, hit.point().x, hit.point().y, hit.point().z, 6, 0.1, 0.1, 0.1, 0.2);
        }
        // The tech sniper's tracer runs the full trace; other guns stop at the first hit.
        Vec3 path = !shot.hits().isEmpty() && kind != Kind.TECH_SNIPER ? shot.hits().get(0).point() : shot.end();
        double pathLength = path.distanceTo(muzzle);
        Vec3 pathDir = path.subtract(muzzle).normalize();
        // Tracer dust spacing. Example: a 12-block path at 1.2 spacing gives 10 particles, at
        // distances 0, 1.2, ... 10.8.
        double step = kind == Kind.TECH_SNIPER ? 0.45 : 1.2;
        for (double distance = 0.0; distance < pathLength; distance += step) {
            Vec3 point = muzzle.add(pathDir.scale(distance));
            level.sendParticles(tracer, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.sendParticles(ParticleTypes.SMOKE, muzzle.x, muzzle.y, muzzle.z, 3, 0.05, 0.05, 0.05, 0.02);
        level.sendParticles(ParticleTypes.FLASH, muzzle.x, muzzle.y, muzzle.z, 1, 0.0, 0.0, 0.0, 0.0);
        // Sparks mark where the tracer ends: the first hit for most guns, the trace end for the
        // tech sniper.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, path.x, path.y, path.z, 4, 0.1, 0.1, 0.1, 0.1);
        switch (kind) {
            case PISTOL:
                level.playSound(null, muzzle.x, muzzle.y, muzzle.z, GunSounds.LEXINGTON_FIRE, SoundSource.PLAYERS, 1.4F, pitch);
                break;
            case REVOLVER:
                level.playSound(null, muzzle.x, muzzle.y, muzzle.z, GunSounds.OVERTURE_FIRE, SoundSource.PLAYERS, 1.6F, pitch);
                break;
            case RIFLE:
                level.playSound(null, muzzle.x, muzzle.y, muzzle.z, GunSounds.AIAS_FIRE, SoundSource.PLAYERS, 1.4F, pitch);
                break;
            case TECH_SNIPER:
                level.playSound(null, muzzle.x, muzzle.y, muzzle.z, GunSounds.NEKOMATA_FIRE, SoundSource.PLAYERS, 2.0F, 1.0F);
                break;
            // GENERIC reuses the rifle sound at lower volume and higher pitch.
            default:
                level.playSound(null, muzzle.x, muzzle.y, muzzle.z, GunSounds.AIAS_FIRE, SoundSource.PLAYERS, 1.3F, pitch * 1.15F);
                break;
        }
        return cooldown;
    }

    /**
     * Pulls mountable guns from dropped items and armed mobs that the player looks at
     * or that stand near the skeleton, nearest first, until the free slots are filled.
     */
    static void magnet(CyberSkeletonEntity skeleton, ServerPlayer player) {
        ServerLevel level = (ServerLevel) skeleton.level();
        // The skeleton holds six guns; a free count of zero or less ends the call after the sound
        // and a warning.
        int free = 6 - skeleton.gunCount();
        // The activation sound plays even when no slot is free.
        level.playSound(null, skeleton.getX(), skeleton.getY() + 2.0, skeleton.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.9F);
        if (free <= 0) {
            player.displayClientMessage(Component.translatable("message.sandevistan.cyber_skeleton_guns_full")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The search box reaches 22 blocks around the skeleton, matching the 22-block aim range
        // below.
        AABB area = skeleton.getBoundingBox().inflate(22.0);
        List<Entity> candidates = new ArrayList<>();
        for (Entity entity : level.getEntities(skeleton, area,
                candidate -> candidate != player)) {
            // An entity qualifies if it is a dropped mountable item, or a living mob holding a
            // mountable item in either hand.
            boolean source = entity instanceof ItemEntity itemEntity && isMountable(itemEntity.getItem())
                    || entity instanceof Mob mob && mob.isAlive()
                    && (isMountable(mob.getMainHandItem()) || isMountable(mob.getOffhandItem()));
            if (!source) {
                continue;
            }
            Vec3 toEntity = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0).subtract(eye);
            // Aimed means within 22 blocks of the eye, with a dot above 0.55 between the look
            // vector and the direction to the entity's mid-height: a cone about 56 degrees wide on
            // each side.
            boolean aimed = toEntity.length() < 22.0 && toEntity.normalize().dot(look) > 0.55;
            // Anything within 8 blocks of the skeleton qualifies without being aimed at.
            boolean nearby = skeleton.distanceTo(entity) < 8.0;
            if (aimed || nearby) {
                candidates.add(entity);
            }
        }
        // Nearest-first order decides which guns are taken when there are more candidates than
        // free slots.
        candidates.sort((a, b) -> Double.compare(a.distanceToSqr(skeleton), b.distanceToSqr(skeleton)));
        int pulled = 0;
        for (Entity candidate : candidates) {
            if (pulled >= free) {
                break;
            }
            ItemStack stack = ItemStack.EMPTY;
            if (candidate instanceof ItemEntity itemEntity) {
                // Only one item is taken from each entity per call; the item entity is removed
                // once its stack runs out.
                stack = itemEntity.getItem().copyWithCount(1);
                itemEntity.getItem().shrink(1);
                if (itemEntity.getItem().isEmpty()) {
                    itemEntity.discard();
                }
            } else if (candidate instanceof Mob mob) {
                // The main hand is preferred; the off hand is used only when the main-hand item is
                // not mountable.
                EquipmentSlot slot = isMountable(mob.getMainHandItem())
                        ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
                stack = mob.getItemBySlot(slot).copyWithCount(1);
                // The slot is emptied and its drop chance set to zero.
                mob.setItemSlot(slot, ItemStack.EMPTY);
                mob.setDropChance(slot, 0.0F);
            }
            // An empty stack mounts nothing and does not count as pulled.
            if (stack.isEmpty()) {
                continue;
            }
            // A negative result stops pulling altogether; otherwise the returned slot index places
            // the beam's end at that slot's muzzle.
            int assigned = skeleton.mountGun(stack);
            if (assigned < 0) {
                break;
            }
            pulled++;
            Vec3 from = candidate.position().add(0.0, candidate.getBbHeight() * 0.6, 0.0);
            Vec3 to = muzzle(skeleton, assigned);
            DustParticleOptions beamDust = new DustParticleOptions(new Vector3f(0.75F, 0.3F, 1.0F), 1.0F);
            double distance = from.distanceTo(to);
            // Beam dust every 0.35 blocks, from the candidate's upper body to the slot's muzzle.
            for (double offset = 0.0; offset < distance; offset += 0.35) {
                Vec3 point = from.add(to.subtract(from).normalize().scale(offset));
                level.sendParticles(beamDust, point.x, point.y, point.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y, from.z, 20, 0.3, 0.3, 0.3, 0.05);
            level.playSound(null, to.x, to.y, to.z, SoundEvents.ARMOR_EQUIP_IRON.value(),
                    SoundSource.PLAYERS, 1.2F, 0.8F);
        }
        // The action bar shows the number pulled and the new total out of 6, or a gray message
        // when nothing was pulled.
        player.displayClientMessage(pulled > 0
                ? Component.translatable("message.sandevistan.cyber_skeleton_magnet", pulled, skeleton.gunCount(), 6)
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                : Component.translatable("message.sandevistan.cyber_skeleton_magnet_none")
                .withStyle(ChatFormatting.GRAY), true);
    }
}
