/*
 * Gives each non-player cyberpsycho a weapon loadout when it joins a server level, and fires shots
 * for those carrying the projectile launcher. The loadout is rolled once and stored in the
 * entity's persistent data. Later joins, such as reloading the chunk, re-equip the stored choice
 * instead of rolling again. Adam Smasher has both hands emptied and never rolls. On each server
 * tick, a launcher cyberpsycho fires a charge at a visible living target within 40 blocks. The
 * earliest game time for its next shot is also kept in persistent data.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

@EventBusSubscriber(modid = "sandevistan")
public final class CyberpsychoWeaponLoadout {
    /**
     * This flag separates a fresh mob from one whose roll is already stored, which keeps a
     * reloaded mob from rolling again.
     */
    private static final String LOADOUT_DONE = "sandevistan.cyberpsycho_weapon_roll_done";
    private static final String LOADOUT = "sandevistan.cyberpsycho_weapon";
    private static final String AIAS = "aias";
    private static final String LEXINGTON = "lexington";
    private static final String PROJECTILE_LAUNCHER = "projectile_launcher";
    private static final String GORILLA_ARMS = "gorilla_arms";
    /**
     * Package-visible so other classes in the package can use the same key; hasGorillaArms reads
     * it.
     */
    static final String HAS_GORILLA_ARMS = "sandevistan.cyberpsycho_has_gorilla_arms";

    /**
     * One cyberpsycho in ten gets a gun; the rest get gorilla arms.
     */
    private static final int WEAPON_CHANCE_DENOMINATOR = 10;
    /**
     * 30 ticks between shots is at most 40 shots per minute at 20 ticks per second.
     */
    private static final long LAUNCHER_SHOT_INTERVAL_TICKS = 30L;
    private static final String LAUNCHER_NEXT_FIRE = "sandevistan.cyberpsycho_launcher_next_fire";
    /**
     * This is compared with distanceToSqr to avoid a square root: 1600 is 40 blocks squared.
     */
    private static final double LAUNCHER_RANGE_SQR = 40D * 40D;

    private CyberpsychoWeaponLoadout() {
    }

    @SubscribeEvent
    public static void equipOnJoin(EntityJoinLevelEvent event) {
        // Client-side joins and player cyberpsychos are skipped, so they keep whatever they carry.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof CyberpsychoEntity psycho) || psycho.isPlayerCyberpsycho()) {
            return;
        }
        // AdamSmasherEntity is a CyberpsychoEntity, so it must be caught before applyLoadout. Its
        // hands are emptied on every join.
        if (psycho instanceof AdamSmasherEntity) {
            psycho.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            psycho.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            return;
        }
        applyLoadout(psycho);
    }

    @SubscribeEvent
    public static void fireProjectileLauncher(EntityTickEvent.Post event) {
        // Both the stored loadout and the item actually in hand must be the launcher. A launcher
        // cyberpsycho that lost or swapped its item stops firing.
        if (event.getEntity().level().isClientSide
                || !(event.getEntity() instanceof CyberpsychoEntity psycho)
                || psycho.isPlayerCyberpsycho()
                || !(psycho.level() instanceof ServerLevel level)
                || !PROJECTILE_LAUNCHER.equals(psycho.getPersistentData().getString(LOADOUT))
                || !psycho.getMainHandItem().is(SandevistanMod.PROJECTILE_LAUNCHER.get())) {
            return;
        }

        LivingEntity target = psycho.getTarget();
        if (target == null || !target.isAlive() || psycho.isAlliedTo(target)
                || psycho.distanceToSqr(target) > LAUNCHER_RANGE_SQR || !psycho.hasLineOfSight(target)) {
            return;
        }
        long now = level.getGameTime();
        // A missing key reads as 0, so the first shot has no delay.
        if (psycho.getPersistentData().getLong(LAUNCHER_NEXT_FIRE) > now) {
            return;
        }

        Vec3 eye = psycho.getEyePosition();
        Vec3 direction = target.getEyePosition().subtract(eye);
        // This keeps normalize away from a near-zero vector when the two eye positions coincide.
        if (direction.lengthSqr() < 0.001D) {
            return;
        }
        psycho.getLookControl().setLookAt(target, 30.0F, 30.0F);
        Vec3 forward = direction.normalize();
        // A horizontal vector at right angles to the aim, used for the sideways offset. For
        // forward (1,0,0) it is (0,0,1). When aiming straight up or down it normalizes to zero,
        // and the sideways offset drops out.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x).normalize();
        ProjectileLauncherFireChargeEntity charge =
                new ProjectileLauncherFireChargeEntity(level, psycho, forward);
        // The charge starts 0.36 to the side, 0.58 ahead and 0.28 below the eyes, not at the eye
        // position itself.
        charge.setPos(
                eye.x + right.x * 0.36D + forward.x * 0.58D,
                eye.y - 0.28D + forward.y * 0.58D,
                eye.z + right.z * 0.36D + forward.z * 0.58D
        );
        level.addFreshEntity(charge);
        level.playSound(
                null,
                psycho.getX(),
                psycho.getY(),
                psycho.getZ(),
                SandevistanMod.PROJECTILE_LAUNCHER_FIRE.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.0F
        );
        // The cooldown is set only after a charge was actually added. Rejected targets or a zero
        // direction never use it up.
        psycho.getPersistentData().putLong(LAUNCHER_NEXT_FIRE, now + LAUNCHER_SHOT_INTERVAL_TICKS);
    }

    private static void applyLoadout(CyberpsychoEntity psycho) {
        CompoundTag data = psycho.getPersistentData();
        String loadout;
        // First join: 9 in 10 get gorilla arms. Otherwise a second roll picks one of three guns,
        // each 1 in 30 overall.
        if (!data.getBoolean(LOADOUT_DONE)) {
            loadout = GORILLA_ARMS;
            if (psycho.getRandom().nextInt(WEAPON_CHANCE_DENOMINATOR) == 0) {
                loadout = switch (psycho.getRandom().nextInt(3)) {
                    case 0 -> AIAS;
                    case 1 -> LEXINGTON;
                    default -> PROJECTILE_LAUNCHER;
                };
            }
            // All keys are written together so the boolean markers always match the stored loadout
            // string.
            data.putBoolean(LOADOUT_DONE, true);
            data.putString(LOADOUT, loadout);
            data.putBoolean(HAS_GORILLA_ARMS, GORILLA_ARMS.equals(loadout));
            data.putBoolean("sandevistan.has_aias", AIAS.equals(loadout));
            data.putBoolean("sandevistan.has_lexington", LEXINGTON.equals(loadout));
        } else {
            loadout = data.getString(LOADOUT);
            // An empty string means the roll flag is set but no loadout was stored. Gorilla arms
            // is used and the data is repaired.
            if (loadout.isEmpty()) {
                loadout = GORILLA_ARMS;
                data.putString(LOADOUT, loadout);
                data.putBoolean(HAS_GORILLA_ARMS, true);
            }
        }
        // Any unrecognised stored string also ends in the gorilla arms branch.
        if (AIAS.equals(loadout)) {
            equip(psycho, SandevistanMod.AIAS.get());
        } else if (LEXINGTON.equals(loadout)) {
            equip(psycho, SandevistanMod.LEXINGTON.get());
        } else if (PROJECTILE_LAUNCHER.equals(loadout)) {
            equip(psycho, SandevistanMod.PROJECTILE_LAUNCHER.get());
        } else {
            equipGorillaArms(psycho);
        }
    }

    static boolean hasGorillaArms(CyberpsychoEntity psycho) {
        return psycho.getPersistentData().getBoolean(HAS_GORILLA_ARMS);
    }

    private static void equipGorillaArms(CyberpsychoEntity psycho) {
        // Gorilla arms fight with an empty main hand, and the base attack damage is set to 30.
        psycho.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        AttributeInstance damage = psycho.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(30.0D);
        }
    }

    private static void equip(Mob mob, Item item) {
        mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        // The main-hand drop chance is raised to 1.0, above a mob's default for equipment.
        mob.setDropChance(EquipmentSlot.MAINHAND, 1.0F);
    }
}
