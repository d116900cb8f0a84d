/*
 * A long-range enemy that holds 22 blocks away and fires a charged shot. When its cooldown runs
 * out with the target visible, it spends CHARGE calls painting the target with a red laser and
 * muzzle sparks, then fires a 16-damage shot. Losing sight at any point aborts the charge. The
 * cooldown only counts down between charges.
 */
package jp.valrotix.arasakatower;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Long-range sniper — keeps its distance, then "charges" a shot: a red laser
 * paints the target for a while before a high-damage hit is fired.
 */
public class SniperEntity extends ArasakaSoldierEntity {

    /**
     * The charge length in calls; 25 ticks is about 1.25 s.
     */
    private static final int CHARGE = 25;

    private int cooldown = 40;
    /**
     * Calls left in the current charge; 0 means not charging.
     */
    private int aim;

    public SniperEntity(EntityType<? extends SniperEntity> type, Level level) {
        super(type, level);
        this.xpReward = 15;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArasakaSoldierEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, 56.0);
    }

    @Override protected double preferredRange() { return 22.0; }
    @Override protected double maxRange() { return 52.0; }

    @Override protected Item weapon() { return modItem("tsunami_nekomata", Items.CROSSBOW); }
    @Override protected SoundEvent fireSound() { return modSound("gun.nekomata_fire", SoundEvents.GENERIC_EXPLODE.value()); }
    @Override protected Vector3f tracerColor() { return new Vector3f(0.35F, 0.85F, 1.0F); }

    @Override
    protected void combatTick(LivingEntity target, double dist, boolean canSee) {
        // Charging a shot: a red laser painting the target, then the shot.
        if (aim > 0) {
            if (!canSee) {
                // Aborting costs the whole charge, and a new one can start after 20 calls.
                aim = 0;
                cooldown = 20;
                return;
            }
            aim--;
            if (level() instanceof ServerLevel server) {
                // The laser is drawn every other call, while a spark shows at the muzzle on every
                // call.
                if (aim % 2 == 0) {
                    tracer(server, muzzle(), target.getEyePosition(),
                            new DustParticleOptions(new Vector3f(1.0F, 0.05F, 0.05F), 0.35F));
                }
                Vec3 tip = muzzle();
                server.sendParticles(ParticleTypes.ELECTRIC_SPARK, tip.x, tip.y, tip.z, 1, 0.05, 0.05, 0.05, 0.02);
            }
            if (aim == 0) {
                // Fire the charged high-damage shot.
                boolean hit = fireShot(target, 16f, 1.1);
                if (level() instanceof ServerLevel server) {
                    Vec3 tip = muzzle();
                    server.sendParticles(ParticleTypes.FLASH, tip.x, tip.y, tip.z, 1, 0.0, 0.0, 0.0, 0.0);
                    if (hit) {
                        Vec3 centre = target.getBoundingBox().getCenter();
                        server.sendParticles(ParticleTypes.ELECTRIC_SPARK, centre.x, centre.y, centre.z, 20, 0.3, 0.4, 0.3, 0.3);
                    }
                }
                // After firing, the sniper waits 70–99 calls before it can charge again.
                cooldown = 70 + random.nextInt(30);
            }
            return;
        }
        // Only reached when not charging, so the cooldown is frozen for the whole charge.
        if (--cooldown <= 0 && canSee && dist < maxRange()) {
            aim = CHARGE;
            playSound(modSound("gun.nekomata_charge", SoundEvents.BEACON_ACTIVATE), 1.0F, 1.0F);
        }
    }
}
