/*
 * A thrown grenade projectile that detonates on impact or after 80 ticks in flight and applies an
 * effect chosen by its item's type. detonate first resolves the player to credit: the owner, or
 * the holder argument when the owner is not a server player. It then scales the radius, runs that
 * type's branch and discards the entity. The detonated flag makes later calls do nothing.
 */
package jp.valrotix.sandevistan.gear;

import jp.valrotix.sandevistan.hack.HackEffects;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.progress.PerkEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** 投擲されるグレネード（実体）。着弾または時間切れで種別ごとに炸裂する。 */
public class ThrownGrenade extends ThrowableItemProjectile {

    public ThrownGrenade(EntityType<? extends ThrownGrenade> type, Level level) { super(type, level); }
    public ThrownGrenade(Level level, LivingEntity owner, GrenadeType t) {
        super(PerkContent.THROWN_GRENADE, owner, level);
    }

    @Override protected Item getDefaultItem() { return PerkContent.grenade(GrenadeType.FRAG); }

    /**
     * Falls back to FRAG when the carried item is not a GrenadeItem.
     */
    public GrenadeType type() {
        return getItem().getItem() instanceof GrenadeItem g ? g.type : GrenadeType.FRAG;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // 80 ticks is four seconds at 20 ticks per second. The return skips the smoke trail
            // after detonation.
            if (tickCount > 80) { detonate(1f, null); return; }   // 4秒で自爆
            if (tickCount % 2 == 0 && level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.SMOKE, getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide) detonate(1f, null);
    }

    /** 炸裂。power>1 で範囲+25%。holder は所有者がプレイヤーでない時の代替。 */
    public void detonate(float power, ServerPlayer holder) {
        if (detonated || !(level() instanceof ServerLevel sl)) return;
        detonated = true;
        Entity o = getOwner();
        ServerPlayer p = o instanceof ServerPlayer sp ? sp : holder;
        GrenadeType t = type();
        // Any power above 1 gives the same 25% boost, so radius 4 becomes 5. The box is a cube,
        // and only FRAG trims it to a sphere with its distance check.
        double r = t.radius * (power > 1f ? 1.25 : 1.0);
        Vec3 c = position();
        AABB box = new AABB(c, c).inflate(r);
        switch (t) {
            case FRAG -> {
                // プレイヤーのパークで爆風範囲を拡大
                if (p != null) { r *= PerkEffects.blastScale(p); box = new AABB(c, c).inflate(r); }
                int hits = 0;
                for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
                    double d = le.getBoundingBox().getCenter().distanceTo(c);
                    if (d > r) continue;
                    // With damage 20 at half the radius, this gives 20 * (1 - 0.3) = 14. At the
                    // edge it gives 20 * 0.4 = 8.
                    float dmg = (float) (t.damage * power * (1.0 - 0.6 * d / r));   // 最低でも40%残る
                    le.invulnerableTime = 0;   // 無敵時間を無視して即時にダメージを入れる
                    // Credits the owner, or p when there is no owner. The thrower is inside the
                    // loop and can be damaged too.
                    if (le.hurt(damageSources().explosion(this, o == null ? p : o), dmg)) {
                        if (le != p) hits++;   // 自分への命中は数えない
                        Vec3 dir = le.position().subtract(c);
                        // Skips knockback for an entity sitting at the blast point, where the
                        // direction cannot be normalized.
                        if (dir.lengthSqr() > 1.0e-4) {
                            // The horizontal push shrinks from 0.6 at the centre to 0 at the edge.
                            // hurtMarked makes the server send the new velocity to clients.
                            Vec3 kb = dir.normalize().scale(0.6 * (1.0 - (d / r)));
                            le.push(kb.x, 0.25, kb.z);
                            le.hurtMarked = true;
                        }
                    }
                }
                sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y, c.z, 1, 0, 0, 0, 0);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.3, c.z, 30, r * 0.3, 0.4, r * 0.3, 0.05);
                sl.sendParticles(ParticleTypes.FLAME, c.x, c.y + 0.3, c.z, 30, r * 0.25, 0.3, r * 0.25, 0.08);
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6f, 0.9f);
                // The perk hook needs a player to credit and at least one hit on someone other
                // than that player.
                if (p != null && hits > 0) PerkEffects.onBlastHit(p, true);
            }
            case SMOKE -> {
                // 視界遮断：敵のプレイヤー狙いを外して盲目を付与
                sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y + 0.5, c.z, 120, r * 0.4, 1.0, r * 0.4, 0.01);
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0f, 0.6f);
                for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, box,
                        le2 -> le2.isAlive() && HackEffects.hostile(le2))) {
                    // Only mobs targeting a player lose their target. Blindness lasts 140 ticks,
                    // which is seven seconds.
                    if (le instanceof Mob m && m.getTarget() instanceof Player) m.setTarget(null);
                    le.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 140, 0), p);
                }
            }
            case FLASH -> {
                // 視線の通る敵のみ盲目・鈍化・AI停止
                sl.sendParticles(ParticleTypes.FLASH, c.x, c.y + 0.5, c.z, 3, 0.2, 0.2, 0.2, 0);
                sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.5, c.z, 40, 0.5, 0.5, 0.5, 0.3);
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.6f, 1.6f);
                for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, box,
                        le2 -> le2.isAlive() && HackEffects.hostile(le2))) {
                    if (!le.hasLineOfSight(this)) continue;   // 壁裏は無事
                    le.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 90, 0), p);
                    // Amplifier 3 is Slowness IV, and it lasts 70 ticks, longer than the 40-tick
                    // AI stop.
                    le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 3), p);
                    if (le instanceof Mob m) {
                        m.setTarget(null);
                        HackLogic.disableAi(sl, m, 40);   // 40tick AI停止
                    }
                }
            }
            case RECON -> {
                // 範囲内の敵を発光させる
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.5, c.z, 60, 1.0, 0.6, 1.0, 0.3);
                sl.playSound(null, c.x, c.y, c.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.2f, 1.8f);
                for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, box,
                        le2 -> le2.isAlive() && HackEffects.hostile(le2))) {
                    // Glowing lasts 300 ticks, with particles hidden and the icon shown.
                    le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 300, 0, false, false, true), p);
                }
            }
        }
        // Every type ends here, so no grenade outlives its detonation.
        discard();
    }

    /**
     * Set at the first detonation, so a timeout, an impact and outside calls cannot detonate the
     * same grenade twice.
     */
    private boolean detonated;
}
