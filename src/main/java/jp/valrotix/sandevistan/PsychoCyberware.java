/*
 * Gives cyberpsychos spawned from a player the cyberware that player had installed. On joining the
 * server level, such a mob gets a gun goal, and the source player's cyberware is saved once as a
 * 64-bit mask in the mob's persistent data. Players who start tracking the mob receive that mask
 * in a GearPayload, and the client reads it back through PsychoGearClient. A server tick handler
 * runs the blood pump heal, the monowire lash and the mantis leap. Each ability has its own
 * cooldown, stored as a game time in persistent data. A damage handler strengthens mantis melee
 * hits and lets kereznikov users sidestep ranged hits.
 */
package jp.valrotix.sandevistan;

import java.lang.reflect.Field;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.sandevistan.client.PsychoGearClient;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "sandevistan") public final class PsychoCyberware {
  // Full 64-bit cyberware mask, copied from the source player when the cyberpsycho joins the level.
  static final String KEY = "sandevistan.psycho_cyberware";
  /**
   * Each of these keys holds the game time when its ability may fire again; a missing key reads as
   * 0, so the first use is available at once.
   */
  private static final String MONO_NEXT = "sandevistan.psycho_mono_next";
  private static final String MANTIS_NEXT = "sandevistan.psycho_mantis_next";
  private static final String PUMP_NEXT = "sandevistan.psycho_pump_next";
  /**
   * Cached reflective handle, looked up on the first call to oldMask and reused after that.
   */
  private static Field maskField;

  private PsychoCyberware() {
  }

  /**
   * Sets one bit per installed type at its ordinal; ordinals 64 and up cannot fit in a long and
   * are dropped. Types 0 and 3 installed give 0b1001 = 9.
   */
  static long maskOf(ServerPlayer player) {
    long mask = 0L;
    for (CyberwareData.Type type : CyberwareData.TYPES)
      if (type.ordinal() < 64 && CyberwareData.installed(player, type))
        mask |= 1L << type.ordinal();
    return mask;
  }

  /**
   * Clients read the mask synced by entity id; the server reads persistent data, where -1 means no
   * mask has been stored yet.
   */
  static long mask(CyberpsychoEntity mob) {
    if (mob.level().isClientSide()) return PsychoGearClient.mask(mob.getId());
    CompoundTag tag = mob.getPersistentData();
    return tag.contains(KEY) ? tag.getLong(KEY) : -1L;
  }

  public static boolean has(CyberpsychoEntity mob, CyberwareData.Type type) {
    if (!mob.isPlayerCyberpsycho()) return false;
    long mask = mask(mob);
    // Without a stored mask, the answer comes from an int-sized mask, so only ordinals below 32
    // can be reported.
    if (mask == -1L) return type.ordinal() < 32 && (oldMask(mob) & (1 << type.ordinal())) != 0;
    return type.ordinal() < 64 && (mask & (1L << type.ordinal())) != 0L;
  }

  /**
   * Reads a private static data accessor by reflection; any lookup or cast failure gives 0, so
   * every fallback query answers false.
   */
  private static int oldMask(CyberpsychoEntity mob) {
    try {
      if (maskField == null) {
        maskField = CyberpsychoEntity.class.getDeclaredField("SOURCE_CYBERWARE_MASK");
        maskField.setAccessible(true);
      }
      return mob.getEntityData().get((EntityDataAccessor<Integer>) maskField.get(null));
    } catch (RuntimeException | ReflectiveOperationException e) {
      return 0;
    }
  }

  @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
    if (event.getLevel().isClientSide() ||
        !(event.getEntity() instanceof CyberpsychoEntity mob) || !mob.isPlayerCyberpsycho())
      return;
    // The goal is added on every join, including chunk reloads, before the early return below.
    mob.goalSelector.addGoal(3, new PsychoGunGoal(mob));
    CompoundTag tag = mob.getPersistentData();
    // An existing mask is kept so that a reload does not re-copy the player's current cyberware.
    if (tag.contains(KEY)) return;
    mob.getSourcePlayerUuid().ifPresent(uuid -> {
      ServerPlayer source =
          mob.getServer() == null ? null : mob.getServer().getPlayerList().getPlayer(uuid);
      // If the source player is offline, nothing is stored; a later join tries again, and until
      // then has uses the fallback mask.
      if (source != null) tag.putLong(KEY, PsychoCyberware.maskOf(source));
    });
  }

  @SubscribeEvent public static void startTracking(PlayerEvent.StartTracking event) {
    if (!(event.getTarget() instanceof CyberpsychoEntity mob) ||
        !(event.getEntity() instanceof ServerPlayer viewer) || !mob.isPlayerCyberpsycho()) return;
    long mask = PsychoCyberware.mask(mob);
    // No packet is sent when no mask is stored.
    if (mask != -1L)
      PacketDistributor.sendToPlayer(viewer, new GearPayload(mob.getId(), mask));
  }

  @SubscribeEvent public static void tick(EntityTickEvent.Post event) {
    if (!(event.getEntity() instanceof CyberpsychoEntity mob) ||
        !(mob.level() instanceof ServerLevel level) || !mob.isPlayerCyberpsycho() ||
        !mob.isAlive()) return;
    long now = level.getGameTime();
    CompoundTag memory = mob.getPersistentData();
    LivingEntity target = mob.getTarget();
    // Below 40% health, the mob heals 35% of its max health, then waits 600 ticks. Max 100 at
    // health 39 heals 35, to 74.
    if (has(mob, CyberwareData.Type.BLOOD_PUMP) &&
        mob.getHealth() < mob.getMaxHealth() * 0.4F && now >= memory.getLong(PUMP_NEXT)) {
      memory.putLong(PUMP_NEXT, now + 600L);
      mob.heal(mob.getMaxHealth() * 0.35F);
      level.sendParticles(ParticleTypes.HEART, mob.getX(), mob.getY() + 1.8D, mob.getZ(), 6, 0.4D,
          0.3D, 0.4D, 0D);
      level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), SoundEvents.BREWING_STAND_BREW,
          SoundSource.HOSTILE, 1F, 0.6F);
    }
    // The blood pump runs above this check, so it works even without a live target.
    if (target == null || !target.isAlive()) return;
    double distanceSq = mob.distanceToSqr(target);
    // Squared bounds 4 and 30 mean a distance of 2 to about 5.48 blocks, with a 26-tick cooldown
    // and line of sight required.
    if (has(mob, CyberwareData.Type.MONOWIRE) && distanceSq > 4D && distanceSq < 30D &&
        now >= memory.getLong(MONO_NEXT) && mob.hasLineOfSight(target)) {
      memory.putLong(MONO_NEXT, now + 26L);
      lash(level, mob, target);
    }
    // Squared bounds 25 and 225 mean a leap only when 5 to 15 blocks away, starting from the
    // ground, at most once per 70 ticks.
    if (has(mob, CyberwareData.Type.MANTIS_BLADES) && mob.onGround() && distanceSq > 25D &&
        distanceSq < 225D && now >= memory.getLong(MANTIS_NEXT)) {
      memory.putLong(MANTIS_NEXT, now + 70L);
      Vec3 direction = target.position().subtract(mob.position());
      Vec3 horizontal = new Vec3(direction.x, 0D, direction.z).normalize();
      // Horizontal speed is 0.13 per block of distance: 10 blocks gives 1.3, and 1.6 is reached
      // from about 12.3 blocks on.
      double force = Math.min(1.6D, Math.sqrt(distanceSq) * 0.13D);
      mob.setDeltaMovement(horizontal.x * force, 0.55D, horizontal.z * force);
      // Marks the velocity change so it is sent to clients.
      mob.hurtMarked = true;
      level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), GunSounds.MANTIS_DEPLOY,
          SoundSource.HOSTILE, 1F, 1F);
    }
  }

  /**
   * Draws the wire as 15 dust points from mob to target, bowed sideways by a sine curve that peaks
   * at 0.6 blocks at the midpoint. It then deals 80 damage, rolls an elemental effect and applies
   * Slowness II for 40 ticks.
   */
  private static void lash(ServerLevel level, CyberpsychoEntity mob, LivingEntity target) {
    Vec3 start = mob.getEyePosition().add(0D, -0.4D, 0D);
    Vec3 end = target.getEyePosition().add(0D, -0.3D, 0D);
    DustParticleOptions wire = new DustParticleOptions(new Vector3f(0.3F, 0.95F, 1F), 0.6F);
    // Crossing with straight up gives a horizontal sideways direction; a purely vertical line
    // gives zero, so the wire is drawn straight.
    Vec3 sideways =
        end.subtract(start).cross(new Vec3(0D, 1D, 0D)).normalize().scale(0.6D);
    for (int i = 0; i <= 14; i++) {
      double t = i / 14D;
      Vec3 point = start.lerp(end, t).add(sideways.scale(Math.sin(t * Math.PI)));
      level.sendParticles(wire, point.x, point.y, point.z, 1, 0D, 0D, 0D, 0D);
    }
    level.playSound(null, mob.getX(), mob.getY(), mob.getZ(), GunSounds.MONOWIRE_SWING,
        SoundSource.HOSTILE, 1F, 1F);
    target.hurt(mob.damageSources().mobAttack(mob), 80F);
    psychoElementHit(mob, target);
    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, end.x, end.y, end.z, 10, 0.2D, 0.2D, 0.2D,
        0.15D);
  }

  @SubscribeEvent public static void damage(LivingIncomingDamageEvent event) {
    Entity attacker = event.getSource().getEntity();
    // Only melee counts: the psycho must be the direct source, not a projectile it fired.
    if (attacker instanceof CyberpsychoEntity mob && mob.isPlayerCyberpsycho() &&
        event.getSource().getDirectEntity() == mob && has(mob, CyberwareData.Type.MANTIS_BLADES)) {
      if (mob.getMainHandItem().isEmpty()) {
        // Bare-handed blade hits deal at least 99.29; holding an item instead turns 10 damage into
        // 10 × 1.5 + 4 = 19.
        event.setAmount(Math.max(event.getAmount(), 99.29F));
        psychoElementHit(mob, event.getEntity());
      } else {
        event.setAmount(event.getAmount() * 1.5F + 4F);
      }
      mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(), GunSounds.MANTIS_SLASH,
          SoundSource.HOSTILE, 1F, 1F);
    }
    // The sidestep applies only when the direct entity differs from the attacker, as with
    // projectiles, and succeeds 30% of the time.
    if (event.getEntity() instanceof CyberpsychoEntity target && target.isPlayerCyberpsycho() &&
        (has(target, CyberwareData.Type.KEREZNIKOV) ||
            has(target, CyberwareData.Type.KEREZNIKOV_BOOST)) &&
        event.getSource().getDirectEntity() != null &&
        event.getSource().getDirectEntity() != attacker && target.getRandom().nextFloat() < 0.3F &&
        target.level() instanceof ServerLevel level) {
      Vec3 away = target.position().subtract(event.getSource().getDirectEntity().position())
          .normalize();
      double side = target.getRandom().nextBoolean() ? 1D : -1D;
      // (-z, x) turns the away direction 90 degrees horizontally, and the random sign chooses left
      // or right.
      target.setDeltaMovement(-away.z * 0.8D * side, 0.2D, away.x * 0.8D * side);
      target.hurtMarked = true;
      level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + 1D,
          target.getZ(), 10, 0.3D, 0.5D, 0.3D, 0.1D);
      // Cancelling drops the whole hit, so the dodge fully avoids the damage.
      event.setCanceled(true);
    }
  }

  /**
   * Applies an effect 20% of the time, chosen by the element string in persistent data; any other
   * or missing value causes bleeding.
   */
  static void psychoElementHit(CyberpsychoEntity mob,
      LivingEntity target) {
    CompoundTag memory = mob.getPersistentData();
    String element = memory.getString("sandevistan.arm_element");
    float roll = mob.getRandom().nextFloat();
    if (!target.isAlive() || roll >= 0.2F) return;
    switch (element) {
      case "electric" -> target.addEffect(
          new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 5), mob);
      case "thermal" -> target.igniteForSeconds(5F);
      case "chemical" -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1), mob);
      default -> target.addEffect(
          new MobEffectInstance(SandevistanMod.BLEEDING, 100, 0), mob);
    }
  }

  public static List<CyberwareData.Type> types(CyberpsychoEntity mob) {
    // Keeps the order of CyberwareData.TYPES.
    return CyberwareData.TYPES.stream().filter(type -> has(mob, type)).toList();
  }

  /**
   * Carries an entity id and its cyberware mask to clients as a VarInt and a VarLong.
   */
  public record GearPayload(int entityId, long mask) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<GearPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "psycho_gear"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GearPayload> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.VAR_INT, GearPayload::entityId, ByteBufCodecs.VAR_LONG,
            GearPayload::mask, GearPayload::new);

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
  public static final class Net {
    private Net() {
    }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
      // Registered as optional under version "1", so the channel is not required on both sides;
      // the handler stores the mask on the client's main thread via enqueueWork.
      event.registrar("1").optional().playToClient(GearPayload.TYPE, GearPayload.STREAM_CODEC,
          (payload, context) -> context.enqueueWork(
              () -> PsychoGearClient.put(payload.entityId(), payload.mask())));
    }
  }
}
