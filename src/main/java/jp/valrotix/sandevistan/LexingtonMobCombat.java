/*
 * Equips and drives gunfire for server-side mobs through event hooks. On spawn it clears the
 * Lexington flag for NCPD and MaxTac mobs. On each entity tick it holds back their built-in beam
 * attacks through reflected cooldown fields, then fires a LexingtonRoundEntity when a flagged mob
 * holding the Lexington has a live, unallied target in range and sight. Cadence is a per-mob
 * game-time stamp kept in persistent data.
 */
package jp.valrotix.sandevistan;

import java.lang.reflect.Field;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Shared Lexington control for NPCs. The entity tick is authoritative: a round is fired only after
 * target, range, line-of-sight and cadence checks have passed.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class LexingtonMobCombat {
  private static final String ROLL_DONE = "sandevistan.lexington_roll_done";

  static final String HAS_LEXINGTON = "sandevistan.has_lexington";

  private static final String NEXT_SHOT = "sandevistan.lexington_next_shot";
  private static final double RANGE_SQR = 56.0D * 56.0D;
  private static final int NCPD_SHOT_INTERVAL = 14;
  private static final int MAX_TAC_SHOT_INTERVAL = 10;
  private static final int CYBERPSYCHO_SHOT_INTERVAL = 20;

  /**
   * Each reflected field is null when its lookup fails, and every use checks for null first.
   */
  private static final Field NCPD_BEAM_COOLDOWN = privateIntField(NcpdEntity.class, "shotCooldown");
  private static final Field MAX_TAC_BEAM_COOLDOWN = privateIntField(MaxTacEntity.class, "rangedCooldown");
  private static final Field MAX_TAC_POST_SANDE_ATTACK = privateIntField(MaxTacEntity.class, "postSandevistanAttackTicks");

  private LexingtonMobCombat() { }

  @SubscribeEvent
  public static void equipOnSpawn(EntityJoinLevelEvent event) {
    if (event.getLevel().isClientSide || !(event.getEntity() instanceof Mob mob)) return;
    configureWeapon(mob);
    suppressLegacyBeam(mob);
  }

  @SubscribeEvent
  public static void fireLexington(EntityTickEvent.Post post) {
    if (post.getEntity().level().isClientSide || !(post.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
    suppressLegacyBeam(mob);
    // Plain NCPD officers stop here after beam handling, so only MaxTac and other mob types go on
    // to fire rounds.
    if (mob instanceof NcpdEntity && !(mob instanceof MaxTacEntity)) return;
    if (!mob.getPersistentData().getBoolean(HAS_LEXINGTON) || !mob.getMainHandItem().is(SandevistanMod.LEXINGTON.get())) return;

    LivingEntity target = mob.getTarget();
    // With no current target, an NCPD-type mob falls back to its recorded offender, looked up as
    // an online player; if that player is found, it also becomes the mob's target for later ticks.
    if (target == null && mob instanceof NcpdEntity ncpd && ncpd.offender() != null) {
      target = level.getServer().getPlayerList().getPlayer(ncpd.offender());
      if (target != null) mob.setTarget(target);
    }
    if (target == null || !target.isAlive() || mob.isAlliedTo(target) || mob.distanceToSqr(target) > RANGE_SQR || !mob.hasLineOfSight(target)) return;

    long now = level.getGameTime();
    // A missing key reads as 0, so a mob's first shot is not delayed.
    if (mob.getPersistentData().getLong(NEXT_SHOT) > now) return;

    mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
    Vec3 eye = mob.getEyePosition();
    Vec3 direction = target.getEyePosition().subtract(eye);
    // Guards the normalize below: eyes at nearly the same point give no usable direction.
    if (direction.lengthSqr() < 0.001D) return;

    boolean maxTac = mob instanceof MaxTacEntity;
    boolean cyberpsycho = !maxTac && mob instanceof CyberpsychoEntity;
    float damage = maxTac || cyberpsycho ? 12.0F : 8.0F;
    LexingtonRoundEntity round = new LexingtonRoundEntity(level, mob, direction, damage);
    // Spawns the round 0.42 blocks ahead of the eye along the aim line, so it starts in front of
    // the shooter rather than at its eye.
    round.setPos(eye.add(direction.normalize().scale(0.42D)));
    level.addFreshEntity(round);
    GunMuzzleFlash.show(level, round.position());

    // Example: a MaxTac firing at game time 1000 stores 1010, so it fires at most every 10 ticks;
    // a cyberpsycho fires every 20 ticks and anyone else every 14.
    int interval = maxTac ? MAX_TAC_SHOT_INTERVAL : cyberpsycho ? CYBERPSYCHO_SHOT_INTERVAL : NCPD_SHOT_INTERVAL;
    mob.getPersistentData().putLong(NEXT_SHOT, now + interval);
  }

  @SubscribeEvent
  public static void cancelLegacyBeamDamage(LivingIncomingDamageEvent event) {
    // Intentionally empty: legacy beams are held back through their cooldowns every tick instead.
  }

  private static void configureWeapon(Mob mob) {
    if (mob instanceof MaxTacEntity) {
      mob.getPersistentData().putBoolean(HAS_LEXINGTON, false);
      if (mob.getMainHandItem().is(SandevistanMod.LEXINGTON.get())) mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    } else if (mob instanceof NcpdEntity) {
      mob.getPersistentData().putBoolean(HAS_LEXINGTON, false);
    }
  }

  private static void suppressLegacyBeam(Mob mob) {
    if (mob instanceof NcpdEntity ncpd && !(mob instanceof MaxTacEntity) && NCPD_BEAM_COOLDOWN != null) {
      try {
        // Bring an oversized beam cooldown back down to a normal value.
        if (NCPD_BEAM_COOLDOWN.getInt(ncpd) > 100_000) NCPD_BEAM_COOLDOWN.setInt(ncpd, 20);
      } catch (IllegalAccessException ignored) { }
    }

    // The MaxTac beam cooldown is pushed to 1000000 and the post-Sandevistan attack window cleared
    // on spawn and on every tick, so its built-in ranged attacks stay held back.
    if (mob instanceof MaxTacEntity maxTac) {
      setInt(MAX_TAC_BEAM_COOLDOWN, maxTac, 1_000_000);
      setInt(MAX_TAC_POST_SANDE_ATTACK, maxTac, 0);
    }
  }

  private static Field privateIntField(Class<?> type, String name) {
    try {
      // getDeclaredField sees only fields declared on that exact class; setAccessible opens the
      // private field for reading and writing.
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    } catch (ReflectiveOperationException ignored) {
      return null;
    }
  }

  private static void setInt(Field field, Object instance, int value) {
    if (field == null) return;
    try {
      field.setInt(instance, value);
    } catch (IllegalAccessException ignored) {
    }
  }
}
