/*
 * Turns a Cyberpsycho entity into a boss variant, marked by a persistent-data flag, and drives it
 * through server event handlers. create or apply sets its stats, name and hammer. The tick handler
 * re-asserts them each second, heals it while its device flag is unset, and refreshes a per-entity
 * boss bar held in the static BARS map. The damage handler lets a player break the device with a
 * close, stealthy melee hit from behind. It also turns the Sasquatch's own melee hits into a fixed
 * slam with splash damage. Leaving the level or dying clears the bar, and death also drops loot.
 */
package jp.valrotix.sandevistan.psycho;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.entity.EntityLeaveLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.SandevistanAbility;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.gear.PerkContent;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>サスクワッチ</b> — 最強の Cyberpsycho 変種。3000HP・攻撃 540。
 * <br>
 * 弱点: <br>
 * ・殺気のない状態で背後の近くから攻撃すると「デバイス破壊」となり、再生が止まる
 * (<code>sandevistan.sasquatch_device_broken</code> が true)
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Sasquatch {

    /**
     * Persistent-data flag. is() needs it set and the entity to be a CyberpsychoEntity, so tagging
     * any other mob has no effect.
     */
    public static final String TAG = "sandevistan.sasquatch";
    /**
     * Set once by a qualifying player hit and never cleared here. Once true, tick skips both the
     * healing and the spark particles.
     */
    public static final String DEVICE_BROKEN = "sandevistan.sasquatch_device_broken";
    public static final double HEALTH = 3000.0;
    public static final double ARMOR = 25.0;
    public static final float SLAM_DAMAGE = 540.0f;
    /**
     * Applied as one heal every 20 ticks. At the normal 20 ticks per second, a Sasquatch with an
     * intact device climbs from 0 to 3000 HP in 30 seconds.
     */
    public static final float REGEN_PER_SECOND = 100.0f;

    /**
     * One boss bar per Sasquatch, keyed by UUID. An entry is removed by dropBar on death or when
     * the Sasquatch leaves its level.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
    /** 地面たたきつけの内部ダメージ中は初段ブーストを免除して二重発火を防ぐ */
    private static boolean inSlam = false;

    private Sasquatch() {
    }

    public static boolean is(Entity entity) {
        return entity instanceof CyberpsychoEntity && entity.getPersistentData().getBoolean(TAG);
    }

    public static Component name() {
        return Component.translatable("psycho.sandevistan.sasquatch");
    }

    /** サスクワッチを生成する。 */
    public static CyberpsychoEntity create(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Returns null when the created entity is not a CyberpsychoEntity. The entity is returned
        // without being added to the level, so the caller must add it.
        if (SandevistanMod.CYBERPSYCHO.get().create(level) instanceof CyberpsychoEntity entity) {
            // Places it on the top surface of the column, ignoring leaves, at the block's
            // horizontal center with a random yaw.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
            entity.moveTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, level.random.nextFloat() * 360.0f, 0.0f);
            // Spawn finalization runs before apply, so apply's attributes and equipment overwrite
            // whatever it set.
            EventHooks.finalizeMobSpawn(entity, level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null);
            apply(entity);
            return entity;
        }
        return null;
    }

    /** サスクワッチ化。 */
    public static void apply(CyberpsychoEntity entity) {
        entity.getPersistentData().putBoolean(TAG, true);
        entity.getPersistentData().putDouble("sandevistan.random_cyberpsycho_hp", HEALTH);
        base(entity, Attributes.MAX_HEALTH, HEALTH);
        base(entity, Attributes.ARMOR, ARMOR);
        base(entity, Attributes.ARMOR_TOUGHNESS, 12.0);
        base(entity, Attributes.ATTACK_DAMAGE, SLAM_DAMAGE);
        base(entity, Attributes.KNOCKBACK_RESISTANCE, 1.0);
        base(entity, Attributes.SCALE, 1.3);
        base(entity, Attributes.MOVEMENT_SPEED, 0.29);
        // Health is set after MAX_HEALTH is raised because setHealth clamps to the current
        // maximum. In the other order the entity would stay at its old cap.
        entity.setHealth((float) HEALTH);
        entity.setCustomName(name().copy().withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        entity.setCustomNameVisible(true);
        // Keeps it from despawning naturally.
        entity.setPersistenceRequired();
        //装備を全部外してドロップしないようにし、ハンマーだけ持たせる
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            entity.setItemSlot(slot, ItemStack.EMPTY);
            entity.setDropChance(slot, 0.0f);
        }
        entity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(PerkContent.sasquatchHammer()));
    }

    /** 定期的に能力値・装備・名前を揃え直す。 */
    static void enforce(CyberpsychoEntity entity) {
        // Only max health, armor and attack damage are reasserted. Toughness, knockback
        // resistance, scale and speed keep whatever they were last set to.
        base(entity, Attributes.MAX_HEALTH, HEALTH);
        base(entity, Attributes.ARMOR, ARMOR);
        base(entity, Attributes.ATTACK_DAMAGE, SLAM_DAMAGE);
        if (!entity.getMainHandItem().is(PerkContent.sasquatchHammer())) {
            entity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(PerkContent.sasquatchHammer()));
            entity.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
        }
        if (!entity.getOffhandItem().isEmpty()) {
            entity.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
        entity.getPersistentData().putString("sandevistan.cyberpsycho_weapon", "sasquatch_hammer");
        // Renames when there is no custom name, or when it is anything other than a translatable
        // name with the Sasquatch key, for example after a name tag is used.
        if (entity.getCustomName() == null
                || !(entity.getCustomName().getContents() instanceof TranslatableContents tc
                && tc.getKey().equals("psycho.sandevistan.sasquatch"))) {
            entity.setCustomName(name().copy().withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            entity.setCustomNameVisible(true);
        }
        // The init flag lets the full heal happen only on the first enforce. Later calls leave
        // current health alone, so damage taken is not undone.
        if (!entity.getPersistentData().getBoolean("sandevistan.sasquatch_init")) {
            entity.getPersistentData().putBoolean("sandevistan.sasquatch_init", true);
            entity.setHealth(entity.getMaxHealth());
        }
    }

    /**
     * Silently does nothing when the entity has no instance of the attribute.
     */
    private static void base(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CyberpsychoEntity entity) || entity.level().isClientSide
                || !is(entity) || !entity.isAlive() || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Enforce runs on ticks 1, 21, 41 and so on, one tick off from the regen ticks 0, 20, 40.
        // It also runs on any tick before the init flag is set, which the first enforce call sets.
        if (entity.tickCount % 20 == 1 || !entity.getPersistentData().getBoolean("sandevistan.sasquatch_init")) {
            enforce(entity);
        }
        //サンデヴィスタンを封じる
        Songbird.noSandevistan(entity);
        boolean broken = entity.getPersistentData().getBoolean(DEVICE_BROKEN);
        //デバイス健在時のみ再生（＋視覚エフェクト）
        if (!broken && entity.tickCount % 20 == 0 && entity.getHealth() < entity.getMaxHealth()) {
            entity.heal(Sasquatch.REGEN_PER_SECOND);
            Vec3 mount = entity.position()
                    .add(entity.getLookAngle().scale(-0.5))
                    .add(0.0, entity.getBbHeight() * 0.65, 0.0);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, mount.x, mount.y, mount.z, 6, 0.25, 0.3, 0.25, 0.0);
        }
        //健在時は装備から電気パーティクル
        if (!broken && entity.tickCount % 10 == 0) {
            Vec3 mount = entity.position()
                    .add(entity.getLookAngle().scale(-0.45))
                    .add(0.0, entity.getBbHeight() * 0.7, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mount.x, mount.y, mount.z, 2, 0.08, 0.08, 0.08, 0.01);
        }
        // Called every tick, but bossBar returns early except on every tenth tick.
        bossBar(level, entity);
    }

    /** 近く（64 ブロック以内）のプレイヤーにだけ HP バーを表示する。 */
    private static void bossBar(ServerLevel level, CyberpsychoEntity entity) {
        if (entity.tickCount % 10 != 0) {
            return;
        }
        // The bar is created lazily on the first update for this UUID and reused afterwards.
        ServerBossEvent bar = BARS.computeIfAbsent(entity.getUUID(), uuid -> new ServerBossEvent(
                name().copy(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10));
        // Clamped to 0..1, so 1500 of 3000 HP shows 0.5.
        bar.setProgress(Math.max(0.0f, Math.min(1.0f, entity.getHealth() / entity.getMaxHealth())));
        for (ServerPlayer player : level.players()) {
            // Compares squared distance with 64 × 64 = 4096, avoiding a square root. Only players
            // in this level are checked, so players leaving a level are removed from every bar by
            // leave.
            boolean close = player.distanceToSqr(entity) < 64.0 * 64.0;
            if (close && !bar.getPlayers().contains(player)) {
                bar.addPlayer(player);
            } else if (!close && bar.getPlayers().contains(player)) {
                bar.removePlayer(player);
            }
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        Entity left = event.getEntity();
        // A leaving player is taken off every bar, since each bar's update loop only sees players
        // of the Sasquatch's own level.
        if (left instanceof ServerPlayer player) {
            for (ServerBossEvent bar : BARS.values()) {
                bar.removePlayer(player);
            }
        } else if (is(left)) {
            dropBar(left.getUUID());
        }
    }

    private static void dropBar(UUID id) {
        ServerBossEvent bar = BARS.remove(id);
        if (bar != null) {
            bar.removeAllPlayers();
        }
    }

    /** 攻撃者が対象の背後（体の向きから約 110° 以上外れた方向）にいるか。 */
    static boolean behind(LivingEntity entity, Entity attacker) {
        Vec3 facing = Vec3.directionFromRotation(0.0f, entity.yBodyRot);
        Vec3 toAttacker = attacker.position().subtract(entity.position()).multiply(1.0, 0.0, 1.0);
        // Only horizontal positions count. The dot product of two unit vectors is the cosine of
        // their angle, so an attacker directly behind gives -1 and passes, while one straight to
        // the side gives 0 and fails. An attacker within 0.01 blocks horizontally never counts.
        return toAttacker.lengthSqr() > 1.0E-4 && facing.dot(toAttacker.normalize()) < -0.35;
    }

    /** 隠密状態（殺気なし＝シフト/不可視/光学迷彩、または未敵対）か。 */
    static boolean stealthy(CyberpsychoEntity entity, Player player) {
        // The checks are ORed, so any single one is enough. Optical camo is only consulted for
        // server-side players.
        return player.isShiftKeyDown()
                || player.isInvisible()
                || entity.getTarget() != player
                || (player instanceof ServerPlayer server && SandevistanAbility.isOpticalCamoActive(server));
    }

    //被ダメ処理
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        //最初にクライアントでは処理しない
        if (target.level().isClientSide) {
            return;
        }
        //攻撃を受ける側がサスクワッチのとき
        if (target instanceof CyberpsychoEntity entity && is(entity) && attacker instanceof Player player) {
            //プレイヤーの直接攻撃＆デバイス未破壊＆5 ブロック以内＆背後から＆隠密状態の場合
            if (event.getSource().getDirectEntity() == player && !entity.getPersistentData().getBoolean(DEVICE_BROKEN)
                    && player.distanceTo(entity) < 5.0f && behind(entity, player) && stealthy(entity, player)) {
                // The direct-entity test excludes projectiles, whose damage source has the
                // projectile itself as direct entity. Only the flag changes, so the hit's damage
                // still goes through, and the flag check above stops these effects from repeating.
                entity.getPersistentData().putBoolean(DEVICE_BROKEN, true);
                if (entity.level() instanceof ServerLevel level) {
                    Vec3 mount = entity.position()
                            .add(entity.getLookAngle().scale(-0.5))
                            .add(0.0, entity.getBbHeight() * 0.65, 0.0);
                    //デバイス破壊演出
                    level.sendParticles(ParticleTypes.EXPLOSION, mount.x, mount.y, mount.z, 2, 0.2, 0.2, 0.2, 0.0);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mount.x, mount.y, mount.z, 40, 0.4, 0.4, 0.4, 0.4);
                    level.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0f, 1.4f);
                    level.playSound(null, entity.blockPosition(), SoundEvents.ITEM_BREAK, SoundSource.HOSTILE, 1.5f, 0.6f);
                }
                // Every player within 48 blocks of the bounding box gets the chat message, not
                // only the attacker.
                for (Player watcher : entity.level().getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(48.0))) {
                    watcher.displayClientMessage(Component.translatable("message.sandevistan.sasquatch.device_broken")
                            .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD), false);
                }
            }
        }
        //初段ブースト
        if (attacker instanceof CyberpsychoEntity entity && is(entity)
                && event.getSource().getDirectEntity() == entity && target != entity && !inSlam) {
            // Replaces whatever the melee hit computed with a flat 540, so the damage does not
            // depend on weapon or attribute math.
            event.setAmount(SLAM_DAMAGE);
            if (entity.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.EXPLOSION, target.getX(), target.getY() + 0.2, target.getZ(),
                        1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY() + 0.1, target.getZ(),
                        20, 0.8, 0.05, 0.8, 0.05);
                level.playSound(null, target.blockPosition(), SoundEvents.MACE_SMASH_GROUND_HEAVY,
                        SoundSource.HOSTILE, 1.4f, 0.8f);
                // other.hurt re-enters this handler with the Sasquatch as direct attacker. The
                // flag makes those nested events skip this block, so splash victims take 216
                // rather than 540, get no launch and start no further splash. finally clears the
                // flag even if a hurt call throws.
                inSlam = true;
                try {
                    // The box is the target's block grown by 2.5 on each side, six blocks across.
                    // Everything alive in it except the Sasquatch and the main target takes 540 ×
                    // 0.4 = 216.
                    for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, new AABB(target.blockPosition()).inflate(2.5),
                            living -> living != entity && living != target && living.isAlive())) {
                        other.hurt(entity.damageSources().mobAttack(entity), SLAM_DAMAGE * 0.4f);
                    }
                } finally {
                    inSlam = false;
                }
            }
            // Adds 0.55 upward speed to the main target only. hurtMarked makes the new velocity
            // get sent to clients.
            target.setDeltaMovement(target.getDeltaMovement().add(0.0, 0.55, 0.0));
            target.hurtMarked = true;
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof CyberpsychoEntity entity && is(entity) && !entity.level().isClientSide) {
            // Death removes the bar at once rather than waiting for the entity to leave the level.
            dropBar(entity.getUUID());
            // Equipment drop chances were all set to zero, so this is the only hammer dropped. The
            // gold drop is 8 plus 0–4, that is 8 to 12 ingots.
            entity.spawnAtLocation(new ItemStack(PerkContent.sasquatchHammer()));
            entity.spawnAtLocation(new ItemStack(Items.GOLD_INGOT, 8 + entity.getRandom().nextInt(5)));
        }
    }
}
