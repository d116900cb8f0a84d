/*
 * Carries a shot as a visible, server-driven projectile that moves itself each tick and finds hits
 * by raycasting along its step. fire builds an enemy bullet aimed at the target's box centre that
 * carries a stored damage. firePlayer builds a faster, shorter-lived bullet whose entity and block
 * hits go to supplied callbacks instead. Each tick the step is scaled by TimeSkip, blocks are
 * clipped first and then entities, and a hit on a player wearing RelicCapri reverses the bullet
 * instead of ending it. The static HITTING flag is raised while damage is applied, so EnemyGunHit
 * does not turn that damage into another bullet.
 */
package jp.valrotix.sandevistan;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import jp.valrotix.sandevistan.extra.RelicCapri;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.hack.TimeSkip;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// 敵の射撃を見える弾として飛ばす。
// noPhysics と現位置→次位置のraycastで当たり判定する。
public class EnemyBullet extends Projectile {
    /**
     * Blocks per tick before the TimeSkip scale. At 2.5 and the 400-tick life, an unscaled enemy
     * bullet can travel up to 1000 blocks.
     */
    public static final double SPEED = 2.5;
    /**
     * Dust left at the previous position on each tick the bullet moves without hitting anything.
     */
    private static final DustParticleOptions TRAIL = new DustParticleOptions(new Vector3f(1.0F, 0.62F, 0.15F), 0.8F);
    private float damage;
    /**
     * Ticks left before the bullet is discarded: 400 for enemy shots, and firePlayer lowers it to
     * 200.
     */
    private int life = 400;
    // 弾の命中処理中は true（EnemyGunHit がこのダメを再び弾化しない）
    public static boolean HITTING;

    public EnemyBullet(EntityType<? extends EnemyBullet> type, Level level) {
        super(type, level);
        this.noPhysics = true; // 当たり判定は自前raycast
    }

    public static EnemyBullet fire(ServerLevel level, LivingEntity shooter, LivingEntity target, float damage) {
        EnemyBullet b = new EnemyBullet(PerkContent.ENEMY_BULLET, level);
        b.setOwner(shooter);
        b.damage = damage;
        Vec3 origin = shooter.getEyePosition().add(0, -0.1, 0);
        // Aimed at where the target is when fired; the shot is not led, so a target that moves can
        // dodge it.
        Vec3 dir = target.getBoundingBox().getCenter().subtract(origin).normalize();
        Vec3 spawn = origin.add(dir.scale(0.6)); // 射手にぶつからないよう前に出す
        b.setPos(spawn.x, spawn.y, spawn.z);
        b.setDeltaMovement(dir.scale(SPEED));
        level.addFreshEntity(b);
        return b;
    }

    // プレイヤー側の弾: 当たりは playerHit / playerBlock に回す。
    public static final double PLAYER_SPEED = 6.0;
    /**
     * Never written to NBT; only Damage is saved.
     */
    public UUID deflectedBy; // 反射したプレイヤーには当たらない
    /**
     * Transient and not saved, so a player bullet loaded back from disk has null callbacks and
     * tick discards it.
     */
    public transient BiConsumer<LivingEntity, Vec3> playerHit;
    public transient Consumer<BlockHitResult> playerBlock;

    public static EnemyBullet firePlayer(ServerLevel level, LivingEntity shooter, Vec3 from, Vec3 dir,
            BiConsumer<LivingEntity, Vec3> onPlayer, Consumer<BlockHitResult> onBlock) {
        EnemyBullet b = new EnemyBullet(PerkContent.ENEMY_BULLET, level);
        b.setOwner(shooter);
        b.playerHit = onPlayer;
        b.playerBlock = onBlock;
        b.life = 200;
        b.setPos(from.x, from.y, from.z);
        // プレイヤー射手は SandeBoost の倍率で弾速を上げる
        double speed = shooter instanceof ServerPlayer sp ? SandeBoost.get(sp, SandeBoost.BULLET) : 1.0;
        // Example: with a boost of 1.5 the speed is 6.0 × 1.5 = 9 blocks per tick.
        b.setDeltaMovement(dir.normalize().scale(PLAYER_SPEED * speed));
        level.addFreshEntity(b);
        return b;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        // Movement and hit detection run only on the server.
        if (level().isClientSide) return;
        // プレイヤーの弾で playerHit が無い（読み込み直後など）ものは消す
        if (--life <= 0 || (getOwner() instanceof Player && playerHit == null)) { discard(); return; }
        // Example: a scale of 0.5 halves this tick's step.
        double scale = TimeSkip.scaleOf(this); // 時間操作による速度倍率
        Vec3 step = getDeltaMovement().scale(scale);
        Vec3 from = position(), to = from.add(step);
        // Clips against blocks first; if a block is hit, to is shortened so entities behind the
        // wall are not found.
        HitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult ehr = ProjectileUtil.getEntityHitResult(level(), this, from, to,
                getBoundingBox().expandTowards(step).inflate(1), this::canHitEntity);
        // Returning here skips this tick's move, and deflect has already placed the bullet at the
        // hit point.
        if (ehr != null && deflect(ehr)) return; // 反射されたら飛び続ける
        // An entity hit wins over the block hit; because to was shortened, any entity found lies
        // in front of the block.
        HitResult hit = ehr != null ? ehr : (block.getType() != HitResult.Type.MISS ? block : null);
        if (hit != null && hit.getType() != HitResult.Type.MISS) onHit(hit); else {
            setPos(from.add(step));
            if (level() instanceof ServerLevel sl) sl.sendParticles(TRAIL, from.x, from.y, from.z, 1, 0, 0, 0, 0);
        }
    }

    // RelicCapri 装備のプレイヤーに当たった弾は向きを逆転し、少し散らして跳ね返す。
    public boolean deflect(EntityHitResult ehr) {
        // Only server players wearing RelicCapri deflect; anyone else is hit normally.
        if (!(ehr.getEntity() instanceof ServerPlayer player) || !RelicCapri.equipped(player)) return false;
        // Stops the returning bullet from hitting the same player again.
        deflectedBy = player.getUUID();
        Vec3 v = getDeltaMovement();
        // Example: for v = (2.5, 0, 0) the new velocity is about (-2.5, 0.625, 0), plus a random
        // spread of up to ±0.75 on x and z.
        setDeltaMovement(v.scale(-1).add((random.nextDouble() - 0.5) * v.length() * 0.6, v.length() * 0.25, (random.nextDouble() - 0.5) * v.length() * 0.6));
        setPos(ehr.getLocation()); // 弾いた地点から逆走
        RelicCapri.deflectFx(player, ehr.getLocation());
        return true;
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        // 射手・弾同士・反射したプレイヤーは除外
        return super.canHitEntity(e) && e != getOwner() && !(e instanceof EnemyBullet) && !e.getUUID().equals(deflectedBy);
    }

    @Override
    protected void onHitEntity(EntityHitResult ehr) {
        // Player bullets hand the hit to the callback, which deals any damage; invulnerableTime is
        // not reset on this path.
        if (playerHit != null) {
            if (ehr.getEntity() instanceof LivingEntity le) {
                // Cleared in finally, so an exception thrown by the callback cannot leave the flag
                // stuck on.
                HITTING = true;
                try {
                    playerHit.accept(le, ehr.getLocation());
                } finally {
                    HITTING = false;
                }
            }
            return;
        }
        if (ehr.getEntity() instanceof LivingEntity le && getOwner() instanceof LivingEntity shooter) {
            le.invulnerableTime = 0; // 無敵時間を無視して当てる
            HITTING = true;
            try {
                // Uses a mob-attack source from the shooter; hurtDirect also sets
                // EnemyGunHit.active around the hurt call.
                EnemyGunHit.hurtDirect(le, shooter.damageSources().mobAttack(shooter), damage);
            } finally {
                HITTING = false;
            }
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        // プレイヤー弾のブロック着弾は playerBlock へ
        if (playerBlock != null && hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) playerBlock.accept(bhr);
        // Runs after the block callback; super dispatches entity hits to onHitEntity.
        super.onHit(hit);
        if (level() instanceof ServerLevel sl) {
            Vec3 at = hit.getLocation();
            sl.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 4, 0.05, 0.05, 0.05, 0.1);
        }
        // Any hit that reaches here ends the bullet; deflection is decided earlier, in tick.
        discard();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distSqr) { return distSqr < 128 * 128; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the damage is persisted; what else is saved is left to super.
        tag.putFloat("Damage", damage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        damage = tag.getFloat("Damage");
    }
}
