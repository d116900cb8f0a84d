/*
 * A heavy walker enemy that, once it belongs to a tower, moves itself once to a floor cell well
 * away from edges, then fights with three independent timers. tick calls relocate a single time.
 * relocate marks blocked cells with open(), spreads edge distances breadth-first over a square
 * grid, then picks the best-scoring cell and makes a patrol square around it. The relocated flag
 * is saved with the entity so a reload does not move it again, and other mechs read it to space
 * themselves out. combatTick runs the stomp, rocket and gun-burst timers side by side on each
 * call.
 */
package jp.valrotix.arasakatower;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Arasaka war machine — a slow, heavy walker that stomps nearby enemies,
 * fires small-gun bursts and calls rocket strikes from range. Once placed in a
 * tower it moves to a spot well away from the floor's edges.
 */
public class MechEntity extends ArasakaSoldierEntity {

    /**
     * Counts down only while no burst is running, because the burst branch returns early; it is
     * reset to 35–54 after the last round of a burst.
     */
    private int cooldown = 40;        // cooldown before the next small-gun burst
    private int burst;                // remaining rounds in the current burst
    /**
     * Calls left before the next round of the current burst.
     */
    private int delay;

    /**
     * Decremented on every combatTick call even when launch conditions fail, so it can go negative
     * and a rocket fires as soon as the target is visible and in the 6–28 band.
     */
    private int rocketCooldown = 100;
    /**
     * Captured once at launch and never updated, so the impacts land where the target stood, not
     * where it is now.
     */
    private Vec3 rocketTarget;
    /**
     * When it counts down to zero the four impact blasts go off at rocketTarget.
     */
    private int rocketTimer;          // rockets landing in a few ticks

    private int stompCooldown = 30;
    /**
     * Also read by other mechs' relocate, which only avoids mechs that have already settled.
     */
    private boolean relocated;        // has already picked a tactical pad

    public MechEntity(EntityType<? extends MechEntity> type, Level level) {
        super(type, level);
        this.xpReward = 60;
    }

    /**
     * Built on the base soldier attributes; knockback resistance 1.0 means hits do not shove it,
     * and step height 1.1 lets it walk up full blocks.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return ArasakaSoldierEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 260.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.1)
                .add(Attributes.ATTACK_DAMAGE, 18.0);
    }

    @Override protected double preferredRange() { return 12.0; }
    @Override protected double maxRange() { return 32.0; }
    @Override protected double patrolSpeed() { return 0.6; }

    /**
     * Items.AIR: the mech carries no held item.
     */
    @Override protected Item weapon() { return Items.AIR; }
    @Override protected SoundEvent fireSound() {
        return modSound("gun.aias_fire", SoundEvents.FIREWORK_ROCKET_BLAST);
    }
    @Override protected Vector3f tracerColor() { return new Vector3f(1.0F, 0.35F, 0.2F); }

    /** Gun position: ahead of the eyes and a little below them. */
    @Override
    protected Vec3 muzzle() {
        // From the eyes, 1.6 blocks along the look direction, then 0.9 blocks down.
        return getEyePosition().add(getLookAngle().scale(1.6)).add(0.0, -0.9, 0.0);
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        // Returning false means the mech takes no fall damage from any height.
        return false;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // Pitch 0.5 makes the iron-golem step sound lower and heavier.
        playSound(SoundEvents.IRON_GOLEM_STEP, 1.2F, 0.5F);
    }

    @Override
    public void tick() {
        super.tick();
        // Once settled on its tower, move once to a tactical pad on its floor.
        if (!relocated && towerId() >= 0 && tickCount > 5
                && level() instanceof ServerLevel server) {
            // The flag is set before relocate runs, so the mech never retries, even when relocate
            // finds no suitable cell and returns early.
            relocated = true;
            relocate(server);
        }
    }

    /** A pad cell must have a clear 1x6 column and solid footing. */
    private boolean open(ServerLevel server, int x, int y, int z) {
        // The block under the cell must have a collision shape to stand on, and the six blocks
        // from y up must all have none.
        BlockPos feet = new BlockPos(x, y - 1, z);
        if (server.getBlockState(feet).getCollisionShape(server, feet).isEmpty()) return false;
        for (int dy = 0; dy < 6; dy++) {
            BlockPos at = new BlockPos(x, y + dy, z);
            if (!server.getBlockState(at).getCollisionShape(server, at).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void relocate(ServerLevel server) {
        // The first route point gives the floor level when a route exists; otherwise the mech's
        // own block Y is used.
        int floorY = route.isEmpty() ? getBlockY() : route.get(0).getY();
        int cx = getBlockX();
        int cz = getBlockZ();
        int range = 26;
        // range 26 gives a 53 x 53 grid of 2809 cells; each open() check reads up to seven block
        // states.
        int dim = range * 2 + 1;
        int[][] dist = new int[dim][dim];
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<>();
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++) {
                // Blocked cells seed the search at distance 0; open cells start at MAX_VALUE so
                // any real distance replaces them.
                if (!open(server, cx - range + i, floorY, cz - range + j)) {
                    dist[i][j] = 0;
                    queue.add(new int[]{i, j});
                } else {
                    dist[i][j] = Integer.MAX_VALUE;
                }
            }
        }
        // The border of the scanned area counts as an edge too.
        for (int e = 0; e < dim; e++) {
            // Each e touches one cell on every side; corners come up twice, and the != 0 check
            // keeps them from being queued twice.
            for (int[] c : new int[][]{{e, 0}, {e, dim - 1}, {0, e}, {dim - 1, e}}) {
                if (dist[c[0]][c[1]] != 0) {
                    dist[c[0]][c[1]] = 0;
                    queue.add(c);
                }
            }
        }
        // Breadth-first distance of every cell to the nearest blocked cell.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
        // With eight neighbours and unit steps, each cell ends with its king-move distance to the
        // nearest blocked or border cell. Only cells with a finite distance are ever queued, so
        // the + 1 never overflows from MAX_VALUE.
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            for (int[] dd : dirs) {
                int nx = cell[0] + dd[0];
                int nz = cell[1] + dd[1];
                if (nx < 0 || nz < 0 || nx >= dim || nz >= dim) continue;
                if (dist[nx][nz] > dist[cell[0]][cell[1]] + 1) {
                    dist[nx][nz] = dist[cell[0]][cell[1]] + 1;
                    queue.add(new int[]{nx, nz});
                }
            }
        }
        // Mechs already settled nearby — spread the mechs out.
        List<MechEntity> others = server.getEntitiesOfClass(MechEntity.class,
                getBoundingBox().inflate(40, 6, 40),
                e -> e != this && e.relocated);
        int bestI = -1;
        int bestJ = -1;
        double bestScore = -1.0;
        for (int i = 0; i < dim; i++) {
            for (int j = 0; j < dim; j++) {
                // The distance is capped at 7, so all cells at least 7 from an edge score the same
                // on this term; cells under 3 are never picked.
                int d = Math.min(dist[i][j], 7);
                if (d < 3) continue;    // too close to an edge
                double px = cx - range + i + 0.5;
                double pz = cz - range + j + 0.5;
                double spread = 0.0;
                for (MechEntity other : others) {
                    double gap = Math.hypot(other.getX() - px, other.getZ() - pz);
                    // Each settled mech within 9 blocks costs (9 − gap) × 2. For example, a gap of
                    // 4 costs 10, which is the same as one step of edge distance.
                    if (gap < 9.0) spread += (9.0 - gap) * 2.0;
                }
                // Prefer cells far from edges, away from other mechs and
                // close to the current position.
                double score = d * 10.0 - spread - Math.hypot(i - range, j - range) * 0.15;
                // Strict > keeps the first cell in scan order on ties.
                if (score > bestScore) {
                    bestScore = score;
                    bestI = i;
                    bestJ = j;
                }
            }
        }
        // No cell qualified, so the mech stays where it is and keeps its route.
        if (bestI < 0) return;
        int px = cx - range + bestI;
        int pz = cz - range + bestJ;
        this.moveTo(px + 0.5, floorY, pz + 0.5, getYRot(), 0.0F);
        // Stopping navigation keeps any path planned before the move from pulling the mech back.
        this.getNavigation().stop();
        // Patrol the covered zone around the pad so it reads as settled.
        int pr = Math.max(0, Math.min(dist[bestI][bestJ], 7) - 3);
        List<BlockPos> patrol = new ArrayList<>();
        if (pr > 0) {
            patrol.add(new BlockPos(px - pr, floorY, pz - pr));
            patrol.add(new BlockPos(px + pr, floorY, pz - pr));
            patrol.add(new BlockPos(px + pr, floorY, pz + pr));
            patrol.add(new BlockPos(px - pr, floorY, pz + pr));
        } else {
            // With pr = 0 the route is the pad itself, so the mech stands still.
            patrol.add(new BlockPos(px, floorY, pz));
        }
        // Hands the pad square to setRoute as the mech's new patrol route.
        setRoute(patrol);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("MechRelocated", relocated);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without this key reads as false, so such a mech relocates once after loading.
        relocated = tag.getBoolean("MechRelocated");
    }

    @Override
    protected void combatTick(LivingEntity target, double dist, boolean canSee) {
        // Ground stomp when the target gets close.
        if (stompCooldown > 0) stompCooldown--;
        // Stomps when the target is within 5 blocks, then waits 50–69 calls before the next one.
        if (stompCooldown == 0 && dist < 5.0 && level() instanceof ServerLevel stompLevel) {
            stomp(stompLevel);
            stompCooldown = 50 + random.nextInt(20);
        }

        // Rocket impact pattern.
        if (rocketTimer > 0 && --rocketTimer == 0 && rocketTarget != null) {
            for (int i = 0; i < 4; i++) {
                // Four blasts, each offset up to ±1.75 on x and z at the target's height;
                // ExplosionInteraction.NONE leaves blocks intact.
                Vec3 spot = rocketTarget.add((random.nextDouble() - 0.5) * 3.5, 0.0,
                        (random.nextDouble() - 0.5) * 3.5);
                level().explode(this, spot.x, spot.y, spot.z, 2.4F, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
            }
        }

        // Launch a rocket at the target's position, marked by flames.
        if (--rocketCooldown <= 0 && canSee && dist > 6 && dist < 28) {
            rocketTarget = target.position();
            // 22 ticks at 20 ticks per second is 1.1 s. The 130+ tick cooldown set next means a
            // new launch never overwrites a pending impact.
            rocketTimer = 22; // impact ~1.1s later
            rocketCooldown = 130 + random.nextInt(50);
            playSound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.6F, 0.6F);
            if (level() instanceof ServerLevel s) {
                // 40 flame particles spread about 1.8 blocks mark the impact zone during the
                // delay.
                s.sendParticles(ParticleTypes.FLAME, rocketTarget.x, rocketTarget.y + 0.1, rocketTarget.z, 40, 1.8, 0.05, 1.8, 0.01);
            }
        }

        // Small-gun bursts instead of a constant stream.
        if (burst > 0) {
            // delay is set to 2 after each round, so a round fires every second call; ten rounds
            // span about 19 calls.
            if (--delay <= 0) {
                fireShot(target, 6f, 0.85);
                burst--;
                delay = 2;
                if (burst == 0) cooldown = 35 + random.nextInt(20);
            }
            // Returning here keeps cooldown frozen and stops a second burst from starting
            // mid-burst.
            return;
        }
        if (--cooldown <= 0 && canSee && dist < maxRange()) {
            burst = 10;
            // With delay at 0, the pre-decrement makes the first round fire on the next call.
            delay = 0;
        }
    }

    /**
     * Foot stomps throw everything nearby clear (friends excluded).
     */
    private void stomp(ServerLevel server) {
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Hits everything alive within 3.5 blocks sideways and 1.5 vertically, except the mech
        // itself and every ArasakaSoldierEntity, including other mechs.
        List<LivingEntity> crushed = server.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(3.5, 1.5, 3.5), e -> e != this && e.isAlive() && !(e instanceof ArasakaSoldierEntity));
        for (LivingEntity victim : crushed) {
            // Clearing invulnerability lets the stomp land even right after another hit.
            victim.invulnerableTime = 0;
            if (victim.hurt(damageSources().mobAttack(this), dmg)) {
                // Knockback only applies when the damage landed. It pushes along the horizontal
                // line away from the mech at 1.6 per axis, plus 0.6 upward.
                Vec3 push = victim.position().subtract(this.position()).normalize();
                victim.setDeltaMovement(victim.getDeltaMovement().add(push.x * 1.6, 0.6, push.z * 1.6));
                // hurtMarked makes the server send the changed velocity to clients.
                victim.hurtMarked = true;
            }
        }
        playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.2F, 0.6F);
        playSound(SoundEvents.IRON_GOLEM_DAMAGE, 1.2F, 0.5F);
        server.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.3, getZ(), 4, 1.5, 0.1, 1.5, 0);
        net.minecraft.world.level.block.state.BlockState under = server.getBlockState(blockPosition().below());
        // Debris particles are drawn only when there is a non-air block underfoot to take their
        // texture from.
        if (!under.isAir()) {
            server.sendParticles(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, under), getX(), getY() + 0.2, getZ(), 80, 2.5, 0.1, 2.5, 0.3);
        }
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // The base allied result is passed as 1 or 0 to PsychoFrenzy.ally along with both
        // entities; any nonzero answer counts as allied.
        return PsychoFrenzy.ally(super.isAlliedTo(other) ? 1 : 0, this, other) != 0;
    }
}
