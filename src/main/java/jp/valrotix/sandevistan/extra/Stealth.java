package jp.valrotix.sandevistan.extra;

import java.util.List;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.ScavengerEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Hostiles only target a player they could know about.
 *
 * The rule:
 *   - a player farther than {@link #SIGHT}, or outside a ±60° field of
 *     view or behind cover, is not noticed;
 *   - a hostile that was hit by the player, or already targets them, knows them;
 *   - gang and arasaka mobs only target a player who provoked their faction.
 * Crouching halves the eye's reach.
 * Bosses and the ender dragon ignore the rule; cyberpsychos and named psychos
 * do not count as bosses here.
 *
 * Provocation spreads: hurt one gang or arasaka mob and its nearby mates of the
 * same faction turn on you.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Stealth {

  private Stealth() {}

  public static final double SIGHT = 14.0;
  /** cos of the view cone's half-angle (60°): beyond this, a player is outside the cone. */
  static final double COS_HALF_FOV = Math.cos(Math.toRadians(60.0));
  static final String AWARE = "sande_aware";
  static final String PROVOKED = "sande_provoked_";

  static boolean boss(LivingEntity m) {
    if (m instanceof CyberpsychoEntity || m.getPersistentData().contains("sandevistan.named_psycho"))
      return false;
    return WeaponDrops.boss(m) || m instanceof EnderDragon;
  }

  /** Faction key shared by mates: the gang id, "arasaka" for tower mobs, otherwise null. */
  static String faction(LivingEntity m) {
    if (m.getTags().contains("sande_gang"))
      return "gang:" + m.getPersistentData().getString("sande_gang_id");
    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
    if ("arasakatower".equals(id.getNamespace())) return "arasaka";
    return null;
  }

  static boolean provoked(Mob m, Player p) {
    // A missing key reads as 0, so a mob never hurt near this player is never provoked; the key is
    // per player UUID.
    return m.level().getGameTime() < m.getPersistentData().getLong(PROVOKED + p.getStringUUID());
  }

  /** Hurt a faction mob and every mate of that faction within 24 blocks (4 up/down) is provoked for 2 minutes. */
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void provoke(LivingIncomingDamageEvent e) {
    if (e.isCanceled() || !(e.getEntity() instanceof Mob m)
        || !(m.level() instanceof ServerLevel sl)) return;
    if (!(e.getSource().getEntity() instanceof Player p)) return;
    String f = faction(m);
    if (f == null || p.isCreative() || p.isSpectator()) return;
    // 2400 ticks = 2 minutes.
    long until = sl.getGameTime() + 2400;
    // Box reaches 24 blocks sideways and 4 up or down; the hit mob itself is excluded.
    for (Mob mate : sl.getEntitiesOfClass(Mob.class,
        m.getBoundingBox().inflate(24, 4, 24),
        o -> o.isAlive() && o != m && f.equals(faction(o)))) {
      mate.getPersistentData().putLong(PROVOKED + p.getStringUUID(), until);
      // A mate already fighting something keeps its target, but still stores the provocation.
      if (mate.getTarget() == null) mate.setTarget(p);
    }
  }

  static boolean hurtBy(Mob m, Player p) {
    // Counts only a hit within the last 200 ticks (10 s) of the mob's own age.
    return m.getLastHurtByMob() == p && m.tickCount - m.getLastHurtByMobTimestamp() < 200;
  }

  /** The eye opens: distance, facing cone, cover — then a real sight line. */
  public static boolean sees(Mob mob, Player p) {
    // Crouching gives 7 blocks instead of 14.
    double reach = p.isCrouching() ? SIGHT / 2 : SIGHT;
    Vec3 eyes = mob.getEyePosition();
    Vec3 to = p.getEyePosition().subtract(eyes);
    double d = to.length();
    if (d > reach) return false;
    if (d < 1.2) return true; // right next to it: always noticed
    // Built from head yaw with pitch 0, so the cone is horizontal only.
    Vec3 look = Vec3.directionFromRotation(0, mob.getYHeadRot());
    Vec3 flat = new Vec3(to.x, 0, to.z);
    // A player almost straight above or below has no horizontal direction and skips the cone test.
    if (flat.lengthSqr() > 1.0e-4 && look.dot(flat.normalize()) < COS_HALF_FOV) return false;
    return mob.hasLineOfSight(p);
  }

  /** Is this player already one to answer? */
  public static boolean aware(Mob m, Player p) {
    return m.getTarget() == p || hurtBy(m, p)
      || boss(m) || provoked(m, p);
  }

  @SubscribeEvent(priority = EventPriority.LOW)
  public static void target(LivingChangeTargetEvent e) {
    // LOW priority; a change already cancelled by an earlier handler is left alone.
    if (e.isCanceled() || !(e.getEntity() instanceof Mob m) || m.level().isClientSide) return;
    if (!(e.getNewAboutToBeSetTarget() instanceof Player p)) return;
    // Creative and spectator players are not filtered here.
    if (p.isCreative() || p.isSpectator()) return;
    if (m.getTarget() == p || boss(m) || hurtBy(m, p)) return; // kept awareness
    // Faction mobs ignore sight entirely: no provocation, no target.
    if (faction(m) != null) { // faction mobs only answer provocation
      if (!provoked(m, p)) e.setCanceled(true);
    } else if (!sees(m, p)) {
      e.setCanceled(true);
    }
  }

  /** Once a second, a boss with no target picks the nearest attackable player within 24 blocks. */
  @SubscribeEvent
  public static void bossTick(EntityTickEvent.Post e) {
    if (!(e.getEntity() instanceof Mob m) || m.level().isClientSide) return;
    // Once a second, at tick offset 7.
    if (m.tickCount % 20 != 7 || m.getTarget() != null || !boss(m)) return;
    Player p = m.level().getNearestPlayer(m, 24);
    if (p != null && !p.isCreative() && !p.isSpectator() && m.canAttack(p)) m.setTarget(p);
  }

  /** Is the player on a level the mob shouldn't follow? */
  static boolean otherFloor(Mob mob, Player p) {
    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
    // Only arasakatower mobs; 4.5 blocks of height difference is taken as another floor.
    return "arasakatower".equals(id.getNamespace()) && Math.abs(mob.getY() - p.getY()) > 4.5;
  }

  /** An arasaka mob whose target is more than 4.5 blocks above or below drops it and stops moving. */
  @SubscribeEvent
  public static void floorTick(EntityTickEvent.Post e) {
    if (!(e.getEntity() instanceof Mob mob) || mob.level().isClientSide) return;
    // Every 5 ticks.
    if (mob.tickCount % 5 != 1) return;
    if (mob.getTarget() instanceof Player p && otherFloor(mob, p)) {
      mob.setTarget(null);
      mob.getNavigation().stop();
    }
  }

  /** Quest targets and gangless scavengers without a player target look around every half second; once one sees a player, it and its mates (same quest id, or other gangless scavengers within 24 blocks) are provoked and turn on that player. */
  @SubscribeEvent
  public static void spotTick(EntityTickEvent.Post e) {
    if (!(e.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel sl)) return;
    if (mob.tickCount % 10 != 3 || !mob.isAlive()) return;
    boolean quest = mob.getPersistentData().contains("sandevistan.quest_target");
    boolean crew = mob instanceof ScavengerEntity && !mob.getTags().contains("sande_gang");
    if (!quest && !crew) return;
    if (mob.getTarget() instanceof Player) return;
    for (Player p : sl.players()) {
      // 196 = 14², the uncrouched SIGHT; sees() still applies the crouch and cone.
      if (p.isCreative() || p.isSpectator() || p.distanceToSqr(mob) > 196) continue;
      if (!sees(mob, p)) continue;
      long until = sl.getGameTime() + 2400;
      // qid is 0 for scavengers and unused by their branch.
      long qid = quest
          ? mob.getPersistentData().getCompound("sandevistan.quest_target").getLong("Id") : 0;
      for (Mob mate : sl.getEntitiesOfClass(Mob.class,
          mob.getBoundingBox().inflate(24),
          o -> o.isAlive() && (o == mob || (quest
              ? (o.getPersistentData().getCompound("sandevistan.quest_target").getLong("Id") == qid
                 && o.getPersistentData().contains("sandevistan.quest_target"))
              : (o instanceof ScavengerEntity && !o.getTags().contains("sande_gang")))))) {
        mate.getPersistentData().putLong(PROVOKED + p.getStringUUID(), until);
        if (mate.getTarget() == null) mate.setTarget(p);
      }
      // Only the first player seen per scan triggers the crew.
      break;
    }
  }
}
