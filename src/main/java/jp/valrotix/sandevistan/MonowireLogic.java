/*
 * Handles a hand-mounted wire weapon on the server. A client payload reaches handle, which either
 * toggles a bind or runs a cooldown-gated slash; the slash collects a locked target plus every
 * valid entity in a forward cone and damages each one. Binds live in two static collections, BINDS
 * keyed by the binder's UUID and BOUND holding target entity ids. The per-player tick pulls the
 * target or ends the bind, and the damage hook blocks direct attacks by any bound entity. The same
 * event class also adds merchant offers, applies immunoblockers that lower a stored progress value
 * by 25, and runs periodic tower and vehicle-load checks.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.arasakatower.TowerBlueprint;
import jp.valrotix.arasakatower.TowerData;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.extra.CarHits;
import jp.valrotix.sandevistan.network.MonowirePayload;
import jp.valrotix.sandevistan.network.MonowireSwingPayload;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "sandevistan")
public final class MonowireLogic {
	private MonowireLogic() {}

	public static final ResourceLocation MONOWIRE_ID = ResourceLocation.fromNamespaceAndPath(
			"sandevistan",
			"monowire"
	);

	public static final float DAMAGE = 25.0F;
	public static final float CROSS_DAMAGE = 40.0F;
	/** 判定リーチ。 */
	public static final double REACH = 6.5D;
	public static final int COOLDOWN_TICKS = 8;
	/** 軌跡の色（オレンジ寄り）。 */
	public static final Vector3f WIRE_COLOR = new Vector3f(1.0F, 0.45F, 0.08F);

	/** 通常斬撃の最終使用tick（クールダウン判定用）。 */
	private static final String LAST = "sandevistan.monowire_last";

	/** サイバーサイコシス進行度の保存キー。 */
	private static final String PSYCHO_KEY = "sandevistan.cyberpsychosis";

	public static Item item() {
		return BuiltInRegistries.ITEM.get(MONOWIRE_ID);
	}

	/**
	 * Requires the MONOWIRE cyberware to be installed, an empty main hand, and no
	 * CyberSkeletonEntity as vehicle; handle, attack and tickBind all gate on this, so dismounting
	 * or drawing an item changes behaviour immediately.
	 */
	public static boolean armed(Player player) {
		return CyberwareData.installed(player, CyberwareData.Type.MONOWIRE)
				&& player.getMainHandItem().isEmpty()
				&& !(player.getVehicle() instanceof CyberSkeletonEntity);
	}

	public static void handle(ServerPlayer player, MonowirePayload payload) {
		if (!player.isAlive() || player.isSpectator() || !armed(player)) {
			return;
		}

		long now = player.level().getGameTime();
		// 10 = ソウルバインド（引っ張り拘束）。それ以外は斬撃コンボ（5段で循環）。
		if (payload.combo() == BIND_ACTION) {
			toggleBind(player, payload.targetId());
			return;
		}
		// The gap is floor(9 / mult) ticks, clamped to at least 1: mult 1.0 needs 9 ticks, mult
		// 2.0 gives floor(4.5) = 4, and any mult above 9 floors to 0 and is raised to 1.
		double cooldownMult = SandeBoost.get(player, SandeBoost.MELEE);
		long lastSlash = player.getPersistentData().getLong(LAST);
		// A stored tick ahead of the current game time is treated as no previous slash, so the
		// player is not locked out until the clock catches up.
		if (now < lastSlash) {
			lastSlash = 0L;
		}
		if (lastSlash > 0L && now - lastSlash < Math.max(1L, (long) Math.floor(9.0 / cooldownMult))) {
			return;
		}
		// The timestamp is written before the swing resolves, so a slash that hits nothing still
		// starts the cooldown.
		player.getPersistentData().putLong(LAST, now);

		// ロックオン対象は射程内かつ視線が通れば優先して当たる。
		int combo = Math.floorMod(payload.combo(), 5);
		// A negative target id means no lock-on; the combo was wrapped with floorMod, so a
		// negative payload such as -1 maps to stage 4 rather than failing.
		Entity locked = payload.targetId() >= 0 ? player.level().getEntity(payload.targetId()) : null;
		player.swing(InteractionHand.MAIN_HAND, true);
		// Stage 2 is the cross strike: 128 damage instead of 80 here, and in slash a wider cone,
		// double knockback and its own sound.
		int hits = slash(player, combo, locked, combo == 2 ? 128.0F : 80.0F, REACH,
				player.damageSources().playerAttack(player));
		// Load is added only when at least one target actually took damage.
		if (hits > 0) {
			CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.MONOWIRE, 0.5F);
		}
	}

	/**
	 * {@link #slash} 実行中のコンボ段。 モブの攻撃時だけ combo が入り、プレイヤーの攻撃時と処理外では -1。
	 */
	public static int mobWireCombo = -1;

	/** モノワイヤー1振りぶんの当たり判定・演出・ダメージ。当たった数を返す。 */
	public static int slash(LivingEntity source, int combo, Entity lockedTarget, float damage, double range, DamageSource damageSource) {
		// Only a server level proceeds; on the client this returns 0 with no packet or sound. The
		// swing payload goes to every player tracking the source and to the source itself.
		if (!(source.level() instanceof ServerLevel level)) return 0;
		int swingId = source.getId();
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(source, new MonowireSwingPayload(swingId, combo));
		SoundEvent swing = combo == 2 ? GunSounds.MONOWIRE_CROSS : GunSounds.MONOWIRE_SWING;
		level.playSound(null, source.getX(), source.getY() + 1.0, source.getZ(), swing, source.getSoundSource(), 1.0F, 0.95F + source.getRandom().nextFloat() * 0.15F);
		Vec3 eye = source.getEyePosition();
		Vec3 look = source.getLookAngle();
		// Player sources also call CarHits.cone with a reach one block longer than the entity
		// sweep below and the same damage.
		if (source instanceof ServerPlayer sp) {
			// 扇形の当たり判定（CarHits）も一緒に出す。
			CarHits.cone(sp, range + 1.0, damage);
		}

		// Insertion order puts the locked target first, and the set drops duplicates, so an entity
		// that is both locked and inside the cone is hurt once.
		LinkedHashSet<LivingEntity> targets = new LinkedHashSet<>();
		// The locked target ignores the cone angle and gets 1.5 extra blocks of reach, measured
		// with distanceTo, but must still pass valid and line of sight.
		if (lockedTarget instanceof LivingEntity targetEntity
				&& valid(source, targetEntity)
				&& targetEntity.distanceTo(source) <= range + 1.5
				&& source.hasLineOfSight(targetEntity)) {
			targets.add(targetEntity);
		}
		// The value is the cosine of the cone's half-angle: stage 0 needs 0.70 (about 46°), stage
		// 1 0.30 (about 73°), stage 2 0.45 (about 63°), stages 3 and 4 0.55 (about 57°).
		double minimumDot = combo == 1 ? 0.30D : combo == 2 ? 0.45D : combo >= 3 ? 0.55D : 0.70D;
		// The box query inflates the source's box by range; the exact eye-to-center distance then
		// trims its corners, and a near-zero distance is skipped so a zero vector is never
		// normalized.
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, source.getBoundingBox().inflate(range), candidate -> valid(source, candidate))) {
			Vec3 toTarget = target.getBoundingBox().getCenter().subtract(eye);
			double distance = toTarget.length();
			if (distance > range || distance < 0.001D) continue;
			if (toTarget.normalize().dot(look) < minimumDot) continue;
			if (!source.hasLineOfSight(target)) continue;
			targets.add(target);
		}

		int hits = 0;
		DustParticleOptions trail = new DustParticleOptions(WIRE_COLOR, 1.2F);
		// Saving and restoring in finally keeps the outer value correct if hurt triggers another
		// slash, and resets it even when hurt throws.
		int previousMobWireCombo = mobWireCombo;
		// プレイヤーの攻撃は -1、モブの攻撃だけ combo を公開する。
		mobWireCombo = source instanceof Player ? -1 : combo;
		try {
		for (LivingEntity target : targets) {
			// 連続ヒットできるよう無敵時間をリセットする。
			target.invulnerableTime = 0;
			// Hit count, knockback, particles, bleeding and sound happen only when hurt reports
			// the damage applied; knockback pushes the target away from the source, 0.70 for the
			// cross strike and 0.35 otherwise.
			if (target.hurt(damageSource, damage)) {
				hits++;
				target.knockback(combo == 2 ? 0.70D : 0.35D, source.getX() - target.getX(), source.getZ() - target.getZ());
				Vec3 mid = target.getBoundingBox().getCenter();
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y, mid.z, 14, 0.25D, 0.4D, 0.25D, 0.25D);
				level.sendParticles(trail, mid.x, mid.y, mid.z, 18, 0.35D, 0.5D, 0.35D, 0.0D);
				level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, mid.x, mid.y + 0.3D, mid.z, 4, 0.2D, 0.2D, 0.2D, 0.1D);
				// 血滴パーティクル（登録済みの時のみ）。
				if (GunRegistry.BLOOD_DROP != null) {
					level.sendParticles(GunRegistry.BLOOD_DROP, mid.x, mid.y + 0.2D, mid.z, 6, 0.25D, 0.3D, 0.25D, 0.05D);
				}
				// Bleeding lasts 100 ticks at amplifier 0, with a 20% chance, only from player
				// sources and only on targets that survived the hit.
				if (source instanceof Player && target.isAlive() && source.getRandom().nextFloat() < 0.20F) {
					target.addEffect(new MobEffectInstance(SandevistanMod.BLEEDING, 100, 0), source);
				}
				// 当たり音を1発乗せて「切った」フィードバックを安定させる。
				level.playSound(null, mid.x, mid.y, mid.z, GunSounds.MONOWIRE_HIT, SoundSource.PLAYERS, 0.9F, 0.9F + level.random.nextFloat() * 0.2F);
			}
		}
		} finally {
			mobWireCombo = previousMobWireCombo;
		}

		return hits;
	}

	/**
	 * Rejects self, dead entities, spectators, allies in either direction, shared or direct riding
	 * relations, tamed pets owned by the source, creative players and armor stands; both the cone
	 * filter and the lock and bind checks use it.
	 */
	private static boolean valid(LivingEntity source, LivingEntity target) {
		if (target == source || !target.isAlive() || target.isSpectator()) return false;
		if (target.isAlliedTo(source) || source.isAlliedTo(target)) return false;
		if (target.isPassengerOfSameVehicle(source) || source.getVehicle() == target || target.getVehicle() == source) return false;
		if (target instanceof TamableAnimal pet && pet.isTame() && pet.getOwner() == source) return false;
		if (target instanceof Player player && player.isCreative()) return false;
		return !(target instanceof ArmorStand);
	}

	/** モノワイヤー装備中はバニラの近接攻撃をキャンセルする。 */
	@SubscribeEvent
	public static void attack(AttackEntityEvent event) {
		// Cancelling the vanilla attack means an armed player deals melee damage only through
		// slash.
		if (armed(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	// =====================================================
	//  ソウルバインド: 対象をワイヤーで拘束し、プレイヤー側へ引き寄せる。
	// =====================================================
	public static final int BIND_ACTION = 10;
	/** 保持時間（5秒）。 */
	public static final int BIND_TICKS = 100;
	/** 再使用までのクールダウン（tick）。 */
	public static final int BIND_COOLDOWN = 40;
	/** 拘束距離の基準値。 */
	public static final double BIND_RANGE = 9.0D;
	private static final ResourceLocation BIND_SLOW_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "monowire_bind");
	/** ソウルバインドのCDキー（他のモノワイヤー連打クールと独立）。 */
	private static final String LAST_BIND = "sandevistan.monowire_bind_last";

	/**
	 * Each binder holds at most one Bind; BOUND lets the damage hook test attackers by id without
	 * scanning BINDS. Both are static and live in memory only.
	 */
	private static final Map<UUID, Bind> BINDS = new HashMap<>();
	private static final Set<Integer> BOUND = new HashSet<>();

	/**
	 * until is the game tick after which tickBind releases the bind.
	 */
	private record Bind(int targetId, long until) {}

	private static void toggleBind(ServerPlayer player, int targetId) {
		// Using the bind action while already binding releases it instead of starting a new one.
		if (BINDS.containsKey(player.getUUID())) {
			release(player);
			return;
		}
		long now = player.level().getGameTime();
		long lastBind = player.getPersistentData().getLong(LAST_BIND);
		// The cooldown counts from the bind's start: a bind begun at tick 1000 blocks a new one
		// until tick 1040. Since a full bind lasts 100 ticks, this matters only after an early
		// release.
		if (lastBind > 0 && now >= lastBind && now - lastBind < BIND_COOLDOWN) {
			return;
		}
		Entity target = targetId >= 0 ? player.level().getEntity(targetId) : null;
		if (!(target instanceof LivingEntity living) || !valid(player, living)
				|| living.distanceTo(player) > BIND_RANGE + 1.5 || !player.hasLineOfSight(living)) {
			player.playNotifySound(GunSounds.DRY, SoundSource.PLAYERS, 0.6F, 1.6F);
			return;
		}

		// The cooldown stamp and bind are recorded only after every check has passed.
		player.getPersistentData().putLong(LAST_BIND, now);
		BINDS.put(player.getUUID(), new Bind(living.getId(), now + BIND_TICKS));
		BOUND.add(living.getId());
		AttributeInstance speed = living.getAttribute(Attributes.MOVEMENT_SPEED);
		// ADD_MULTIPLIED_TOTAL with -1.0 multiplies final speed by (1 − 1) = 0. The getModifier
		// check keeps the same id from being added twice.
		if (speed != null && speed.getModifier(BIND_SLOW_ID) == null) {
			// 移動速度をゼロにする。
			speed.addTransientModifier(new AttributeModifier(BIND_SLOW_ID, -1.00D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		if (living instanceof Mob mob) {
			// Clears any path the mob was following so it stops pursuing.
			mob.getNavigation().stop();
		}
		player.swing(InteractionHand.MAIN_HAND, true);
		// 既存payloadを流用: 100 + 対象ID で拘束開始とワイヤー描画先を通知する。
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new MonowireSwingPayload(player.getId(), 100 + living.getId()));
		player.level().playSound(null, target.getX(), target.getY() + 1.0, target.getZ(), GunSounds.MONOWIRE_CROSS, SoundSource.PLAYERS, 1.0F, 0.7F);
		if (living instanceof ServerPlayer targetSp) {
			targetSp.displayClientMessage(Component.translatable("message.sandevistan.monowire.bound_you"), true);
		}
		// 拘束力＝サイバーサイコシス負荷
		CyberpsychosisManager.onCyberwareUsed(player, CyberwareData.Type.MONOWIRE, 0.5F);
	}

	private static void release(ServerPlayer player) {
		// Safe to call when no bind exists. The slow is removed only if the target is still loaded
		// in some level.
		Bind bind = BINDS.remove(player.getUUID());
		if (bind == null) return;
		// BOUND is cleared before the entity lookup, so the attack block lifts even when the
		// target can no longer be found.
		BOUND.remove(bind.targetId());
		Entity bound = null;
		for (ServerLevel level : player.server.getAllLevels()) {
			bound = level.getEntity(bind.targetId());
			if (bound != null) break;
		}
		if (bound instanceof LivingEntity living) {
			AttributeInstance speed = living.getAttribute(Attributes.MOVEMENT_SPEED);
			if (speed != null) {
				speed.removeModifier(BIND_SLOW_ID);
			}
		}
		// The same payload field that carried 100 + target id at bind start carries -1 here to end
		// the wire.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new MonowireSwingPayload(player.getId(), -1));
		player.level().playSound(null, player.getX(), player.getY() + 1.0, player.getZ(), GunSounds.MONOWIRE_SWING, SoundSource.PLAYERS, 0.6F, 1.4F);
	}

	/** ログアウト時に拘束を解除する。 */
	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Without this, the logged-out player's entry would never tick again, leaving the target
		// slowed and unable to attack indefinitely.
		if (event.getEntity() instanceof ServerPlayer player) {
			release(player);
		}
	}

	/** 拘束中の毎tick処理: 条件が外れたら解除し、そうでなければ対象を引き寄せる。 */
	private static void tickBind(ServerPlayer player) {
		Bind bind = BINDS.get(player.getUUID());
		if (bind == null) return;
		long now = player.level().getGameTime();
		// The target is looked up only in the binder's current level, so changing dimension also
		// ends the bind; the leash allows 15 blocks before snapping.
		if (!(player.level().getEntity(bind.targetId()) instanceof LivingEntity living)
				|| !living.isAlive() || now > bind.until() || !armed(player) || !player.isAlive()
				|| living.distanceTo(player) > BIND_RANGE + 6.0) {
			release(player);
			return;
		}
		// 水平距離が2.2を超えた分に比例して（上限0.16）プレイヤーへ引き寄せる。
		Vec3 toPlayer = player.position().subtract(living.position());
		double horizontal = Math.sqrt(toPlayer.x * toPlayer.x + toPlayer.z * toPlayer.z);
		Vec3 current = living.getDeltaMovement();
		// Pull per tick grows with slack beyond 2.2 blocks: at 4.2 blocks it is (4.2 − 2.2) × 0.05
		// = 0.10, and from 5.4 blocks on it is capped at 0.16. Inside 2.2 blocks, horizontal
		// motion is zeroed.
		double pull = horizontal > 2.2D ? Math.min(0.16D, (horizontal - 2.2D) * 0.05D) : 0.0D;
		// The horizontal direction is normalized before scaling; below 0.001 blocks the pull is
		// zero, to avoid dividing by zero.
		double pullX = horizontal > 0.001D ? toPlayer.x / horizontal * pull : 0.0D;
		double pullZ = horizontal > 0.001D ? toPlayer.z / horizontal * pull : 0.0D;
		// 水平成分は引っ張りで置き換え、落下中のy速度は潰さない。
		living.setDeltaMovement(pullX, Math.min(current.y, 0.0D) + (toPlayer.y > 1.0 && pull > 0.0 ? 0.05D : 0.0D), pullZ);
		// Marks the entity so the overwritten velocity is sent to clients this tick.
		living.hurtMarked = true;
		if (living instanceof Mob mob) {
			mob.getNavigation().stop();
			mob.setJumping(false);
		}
		// Particles are emitted every fifth game tick rather than every tick.
		if (now % 5 == 0) {
			Vec3 mid = living.getBoundingBox().getCenter();
			ServerLevel level = player.serverLevel();
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mid.x, mid.y, mid.z, 4, 0.3D, 0.4D, 0.3D, 0.05D);
			level.sendParticles(new DustParticleOptions(WIRE_COLOR, 0.8F), mid.x, mid.y, mid.z, 6, 0.35D, 0.45D, 0.35D, 0.0D);
		}
	}

	/** 拘束中の対象による直接攻撃を無効化する。 */
	@SubscribeEvent
	public static void boundCantAttack(LivingIncomingDamageEvent event) {
		var attacker = event.getSource().getEntity();
		// Only attacks where the bound entity is also the direct source are cancelled, so its
		// projectiles or other indirect damage still land.
		if (attacker != null && BOUND.contains(attacker.getId()) && event.getSource().getDirectEntity() == attacker) {
			event.setCanceled(true);
		}
	}

	/** リッパードクの取引に未登録ならモノワイヤーとマンティスを金インゴット50個で追加する。 */
	@SubscribeEvent
	public static void ripperdocTrade(PlayerInteractEvent.EntityInteract event) {
		// The check runs on every server-side interaction and matches by result item, so repeated
		// clicks never add a second offer.
		if (event.getLevel().isClientSide || !(event.getTarget() instanceof RipperdocEntity ripper)) return;
		Item monowire = item();
		if (monowire == Items.AIR) return;
		MerchantOffers offers = ripper.getOffers();
		for (Item wanted : new Item[]{monowire, MantisLogic.item()}) {
			if (wanted == Items.AIR) continue;
			boolean found = false;
			for (MerchantOffer offer : offers) if (offer.getResult().is(wanted)) { found = true; break; }
			// Each added offer costs 50 gold ingots, allows 999 uses, and gives no experience and
			// no price multiplier.
			if (!found) offers.add(new MerchantOffer(new ItemCost(Items.GOLD_INGOT, 50), new ItemStack(wanted), 999, 0, 0.0F));
		}
	}

	@SubscribeEvent
	public static void immunoblockerUse(PlayerInteractEvent.RightClickItem event) {
		// The event is cancelled on both sides; the actual use happens only on the server
		// instance.
		if (event.getItemStack().is(SandevistanMod.IMMUNOBLOCKER.get())) {
			if (event.getEntity() instanceof ServerPlayer player) {
				useImmunoblocker(player, event.getItemStack());
			}
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
		}
	}

	public static void quickImmunoblocker(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator()) return;
		Item blocker = SandevistanMod.IMMUNOBLOCKER.get();
		// The off hand is checked first, then the main inventory list in slot order; the first
		// matching stack is used.
		ItemStack stack = player.getOffhandItem().is(blocker) ? player.getOffhandItem() : ItemStack.EMPTY;
		if (stack.isEmpty()) {
			for (ItemStack candidate : player.getInventory().items) {
				if (candidate.is(blocker)) {
					stack = candidate;
					break;
				}
			}
		}
		if (stack.isEmpty()) {
			player.displayClientMessage(Component.translatable("message.sandevistan.immunoblocker_none"), true);
			return;
		}
		useImmunoblocker(player, stack);
		player.swing(InteractionHand.MAIN_HAND, true);
	}

	public static void useImmunoblocker(ServerPlayer player, ItemStack stack) {
		// 進行度が0で副作用も出ない時は消費しない。
		boolean confusionRisk = ImmunoblockerSystem.consume(player);
		float before = CyberpsychosisManager.progress(player);
		if (!confusionRisk && before <= 0.0F) return;
		// Progress drops by 25 and is clamped at zero: 60 becomes 35, 10 becomes 0. The value is
		// written straight to the stored key and then handed to validateAndSync.
		float after = Math.max(0.0F, before - 25.0F);
		player.getPersistentData().putFloat(PSYCHO_KEY, after);
		CyberpsychosisManager.validateAndSync(player);
		if (confusionRisk) {
			player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0, false, false, true));
		}
		// Players with instabuild keep the stack.
		if (!player.getAbilities().instabuild) {
			stack.shrink(1);
		}
		player.serverLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER, player.getX(), player.getY() + 1.2D, player.getZ(), 10, 0.3D, 0.4D, 0.3D, 0.0D);
		player.level().playSound(null, player.blockPosition(), SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 0.6F, 1.8F);
		player.displayClientMessage(
				Component.translatable(
						"message.sandevistan.immunoblocker_psychosis",
						Math.round(before),
						Math.round(after)
				),
				true
		);
	}

	/** 塔の頂上判定・ソウルバインド更新・搭乗中オーバーロードの負荷加算。 */
	@SubscribeEvent
	public static void playerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
		// 1秒毎に塔の最上階より上にいるか確認し、進捗を付与する。
		if (player.tickCount % 20 == 7) {
			try {
				var tower = TowerData.get(player.serverLevel()).at(player.blockPosition());
				if (tower != null && tower.built) {
					int[] local = tower.placement.toView(player.blockPosition());
					// The player's local height is compared to one block above
					// TowerBlueprint.FLOORS[6].
					if (local[1] >= TowerBlueprint.FLOORS[6] + 1) {
						award(player, ResourceLocation.fromNamespaceAndPath("arasakatower", "tower_summit"));
					}
				}
			} catch (Throwable e) { /* 失敗は無視する */ }
		}
		tickBind(player);
		// サイバースケルトン搭乗中のオーバーロードは5秒毎に、最初に見つかった装着済み義体の負荷として加算する。
		if (player.tickCount % 100 != 0) return;
		if (!(player.getVehicle() instanceof CyberSkeletonEntity) || CyberpsychosisManager.overload(player) <= 0) return;
		for (CyberwareData.Type type : CyberwareData.TYPES) {
			if (CyberwareData.installed(player, type)) {
				CyberpsychosisManager.onCyberwareUsed(player, type, 2.0F);
				break;
			}
		}
	}

	/**
	 * An unknown advancement id is ignored; only criteria still outstanding are granted, so
	 * repeated calls on a finished advancement do nothing.
	 */
	public static void award(ServerPlayer player, ResourceLocation advancement) {
		AdvancementHolder adv = player.server.getAdvancements().get(advancement);
		if (adv == null) return;
		for (String criterion : player.getAdvancements().getOrStartProgress(adv).getRemainingCriteria()) {
			player.getAdvancements().award(adv, criterion);
		}
	}
}
