/*
 * Unarmed melee guard that chases its target, leaps in from mid range and lands knockback punches.
 * Each punch adds an extra effect that depends on which of three variants the guard is. The
 * variant is picked at random on a fresh spawn and kept in synced entity data, so clients receive
 * it. It is also written to and read from the save tag, so it survives reloads. Combat timing runs
 * on two tick counters that combatTick decrements, one for punches and one for leaps.
 */
package jp.valrotix.arasakatower;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class BladeOperativeEntity extends ArasakaSoldierEntity {
    /**
     * Variant ids; finalizeSpawn draws them with nextInt(3) and the switch in combatTick branches
     * on them.
     */
    public static final int STANDARD = 0, THERMAL = 1, TOXIC = 2;
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(BladeOperativeEntity.class, EntityDataSerializers.INT);

    /**
     * punchCooldown starts at 0, so the first punch can land at once; the first leap waits 40
     * ticks.
     */
    private int punchCooldown;
    private int leapCooldown = 40;

    public BladeOperativeEntity(EntityType<? extends BladeOperativeEntity> type, Level level) {
        super(type, level);
        xpReward = 18;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArasakaSoldierEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 55)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.ATTACK_DAMAGE, 12)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default of 0 keeps every guard STANDARD until finalizeSpawn or a save load changes
        // it.
        builder.define(VARIANT, 0);
    }

    public int variant() { return entityData.get(VARIANT); }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance diff,
                                        MobSpawnType reason, SpawnGroupData spawnData) {
        // finalizeSpawn runs for new spawns but not for guards loaded from disk, which is why the
        // variant is also saved.
        entityData.set(VARIANT, random.nextInt(3));
        return super.finalizeSpawn(level, diff, reason, spawnData);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("GorillaVariant", variant());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key reads as 0, giving STANDARD. The % 3 folds larger stored values into
        // range, so a stored 4 becomes THERMAL. A negative value stays negative and gets the
        // default punch effect.
        entityData.set(VARIANT, tag.getInt("GorillaVariant") % 3);
    }

    @Override
    protected Item weapon() { return Items.AIR; }

    @Override
    protected void combatMove(LivingEntity target, double distance, boolean canSeeTarget) {
        // Ignores distance and sight: the guard always paths straight at the target at 1.35 times
        // base speed.
        getNavigation().moveTo(target, 1.35D);
    }

    @Override
    protected void combatTick(LivingEntity target, double distance, boolean canSeeTarget) {
        if (punchCooldown > 0) punchCooldown--;
        if (leapCooldown > 0) leapCooldown--;
        // A leap needs the guard on the ground and the target visible and between 3 and 9 blocks
        // away. dir is a full 3D unit vector, so a target above or below shrinks the horizontal
        // push. On level ground the horizontal speed is 1.2, and the upward speed is always 0.48.
        // The next leap waits 60 to 89 ticks.
        if (leapCooldown == 0 && canSeeTarget && distance > 3.0D && distance < 9.0D && onGround()) {
            Vec3 dir = target.position().subtract(position()).normalize();
            setDeltaMovement(dir.x * 1.2D, 0.48D, dir.z * 1.2D);
            leapCooldown = 60 + random.nextInt(30);
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 0.9F, 1.3F);
        }
        // Punching needs no line of sight, only a distance under 2.6.
        if (punchCooldown == 0 && distance < 2.6D) {
            swing(random.nextBoolean() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
            // Clearing invulnerableTime lets the hit land even if the target was damaged a few
            // ticks earlier.
            target.invulnerableTime = 0;
            // Knockback and the variant effect apply only if hurt reports that the damage took;
            // the particles and sounds below play either way.
            if (target.hurt(damageSources().mobAttack(this), dmg)) {
                Vec3 push = target.position().subtract(position()).normalize();
                target.setDeltaMovement(target.getDeltaMovement().add(push.x * 1.3D, 0.45D, push.z * 1.3D));
                // hurtMarked makes the new velocity reach the client when the target is a player.
                target.hurtMarked = true;
                switch (variant()) {
                    // THERMAL sets 4 seconds of fire, TOXIC gives Poison II for 80 ticks, and
                    // every other value gives Slowness II for 30 ticks.
                    case THERMAL -> target.igniteForSeconds(4.0f);
                    case TOXIC -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 1));
                    default -> target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1));
                }
            }
            // Particles are sent from the server so nearby clients see them; hit sits one block
            // above the target's feet.
            if (level() instanceof ServerLevel sl) {
                Vec3 hit = target.position().add(0.0D, 1.0D, 0.0D);
                sl.sendParticles(ParticleTypes.EXPLOSION, hit.x, hit.y, hit.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                sl.sendParticles(ParticleTypes.CRIT, hit.x, hit.y, hit.z, 14, 0.3D, 0.4D, 0.3D, 0.4D);
                if (variant() == THERMAL)
                    sl.sendParticles(ParticleTypes.FLAME, hit.x, hit.y, hit.z, 16, 0.3D, 0.4D, 0.3D, 0.06D);
                else if (variant() == TOXIC)
                    sl.sendParticles(ParticleTypes.ITEM_SLIME, hit.x, hit.y, hit.z, 12, 0.3D, 0.4D, 0.3D, 0.06D);
                // Adds dust from the block under the target, skipped when that block is air.
                BlockState below = sl.getBlockState(target.blockPosition().below());
                if (!below.isAir()) {
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, below),
                            target.getX(), target.getY() + 0.1D, target.getZ(), 20, 0.5D, 0.05D, 0.5D, 0.2D);
                }
            }
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.0F, 0.8F);
            playSound(SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.0F, 0.7F);
            // 18 ticks between punches.
            punchCooldown = 18;
        }
    }
}
