/*
 * Implements a netherite-tier sword whose server-side charged slash is scaled by how many ticks
 * the client held before releasing. chargedSlash checks the main-hand item, the guard pose from
 * guarding, the minimum charge and a per-player cooldown kept in persistent data. It then maps the
 * ticks to a 0..1 ratio that scales damage, forward dash, reach and knockback, hits living
 * entities in a frontal cone, and plays a particle arc and sounds. The damage and range helpers
 * read a fixed per-tier table for rolls and display text.
 */
package jp.valrotix.sandevistan.extra;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;

/** 刀。長押しで蓄え、離すと蓄え度に応じた範囲攻撃。
 *  シフト/クラウチで構え状態になる。 */
public class KatanaItem extends SwordItem {

    public static final int CHARGE_MIN = 10;  // これ未満で離すと不発
    public static final int CHARGE_FULL = 30; // 最大まで溜める tick 数（ダメージ・突進とも最大）

    // 段階ごとの命中ダメージ帯（min,max）
    static final float[][] DMG = {{50f, 50f}, {65f, 75f}, {85f, 95f}, {110f, 150f}, {250f, 250f}};

    public final int color; // この刀の色

    public KatanaItem(int color, Item.Properties props) {
        super(Tiers.NETHERITE, props);
        this.color = color;
    }

    /** 段階 tier(0..4) の実ダメージを1回ぶん抽選 */
    public static float damage(int tier, RandomSource r) {
        // Out-of-range tiers are clamped, so -1 reads tier 0 and 9 reads tier 4; tier 2 yields a
        // uniform value in [85, 95).
        float[] b = DMG[Math.max(0, Math.min(DMG.length - 1, tier))];
        return b[0] + (b[1] - b[0]) * r.nextFloat();
    }

    /** 段階の命中ダメージ帯を表示文字列に（例 "85-95" / 一律なら "250"） */
    public static String range(int tier) {
        // Same clamp as damage; tier 4 has equal bounds and prints "250", tier 2 prints "85-95".
        float[] b = DMG[Math.max(0, Math.min(DMG.length - 1, tier))];
        return b[0] == b[1] ? String.valueOf((int) b[0]) : ((int) b[0]) + "-" + ((int) b[1]);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("tooltip.sandevistan.katana.1").withStyle(ChatFormatting.GRAY));
        tip.add(Component.translatable("tooltip.sandevistan.katana.3").withStyle(ChatFormatting.GOLD));
        tip.add(Component.translatable("tooltip.sandevistan.katana.2").withStyle(ChatFormatting.AQUA));
    }

    /**
     * Only the main hand counts; a katana in the off hand returns false.
     */
    public static boolean holding(LivingEntity entity) {
        return entity.getMainHandItem().getItem() instanceof KatanaItem;
    }

    /** 刀を持ってシフト/クラウチ中なら構え状態（騎乗中・観戦中は除く）。 */
    public static boolean guarding(LivingEntity entity) {
        return entity instanceof Player p && holding(p) && !p.isPassenger() && !p.isSpectator()
                && (p.isShiftKeyDown() || p.isCrouching());
    }

    /** クライアント長押し解放 → サーバで処理（蓄えた段階の斬撃。CHARGE_MIN未満は不発） */
    public static void chargedSlash(ServerPlayer player, int ticks) {
        if (!holding(player)) return;
        // A guarding player cannot slash, so releasing while still crouched does nothing; ticks
        // below CHARGE_MIN, negative values included, are rejected.
        if (guarding(player) || ticks < CHARGE_MIN || !(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        CompoundTag pd = player.getPersistentData();
        // A missing key reads as 0, so the first slash passes; after a slash at tick T the next is
        // accepted from T+16.
        if (now < pd.getLong("sandevistan.katana_cd")) return; // 連発禁止
        pd.putLong("sandevistan.katana_cd", now + 16); // 16tのクールダウン

        // The ratio caps at 1 past CHARGE_FULL; 20 ticks gives r = 0.5, so damage 50 × 2.3 = 115,
        // dash 1.2 and reach 5.25; 10 ticks gives 80 and 4.5, 30 or more gives 150 and 6.
        float r = Math.min(1f, (ticks - CHARGE_MIN) / (float) (CHARGE_FULL - CHARGE_MIN));
        float dmg = 50f * (1.6f + 1.4f * r); // 実ダメージ
        // 前進してぶっ叩く：溜めるほど突進が強い（ターゲットは視線方向頼み）
        Vec3 look = player.getLookAngle();
        Vec3 fwd = new Vec3(look.x, 0, look.z);
        // Looking nearly straight up or down leaves almost no horizontal component, so the dash is
        // skipped instead of normalizing a near-zero vector.
        if (fwd.lengthSqr() > 1.0E-4) {
            fwd = fwd.normalize();
            player.setDeltaMovement(player.getDeltaMovement().add(fwd.scale(0.9 + 0.6 * r)).add(0, 0.12, 0));
            // Marks the player's motion as changed so the new velocity is synced to the client.
            player.hurtMarked = true;
        }
        double range = 4.5 + 1.5 * r; // 離れた相手も拾う
        Vec3 eye = player.getEyePosition();
        int hits = 0;
        // The search box is padded one block beyond range and the exact distance test below trims
        // it; the player and its vehicle are excluded.
        for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(range + 1.0),
                t -> t instanceof LivingEntity le && le.isAlive() && t != player.getVehicle())) {
            Vec3 d = e.getBoundingBox().getCenter().subtract(eye);
            double dist = d.length();
            // Distance runs from the eye to the target's box centre, with half the target width
            // added so wide mobs are still reached.
            if (dist > range + e.getBbWidth() * 0.5) continue;
            // Within 1.2 blocks any direction hits; farther targets need a cosine of at least 0.35
            // against the look vector, roughly 70 degrees off centre.
            if (dist > 1.2 && d.normalize().dot(look) < 0.35) continue; // ほぼ正面コーン
            if (player.isAlliedTo(e)) continue;
            // Clearing the hurt cooldown lets the slash land even if the target was just hit.
            e.invulnerableTime = 0;
            // Knockback follows only a hit that hurt accepted, with strength from 0.6 to 1.2; the
            // negated look components push the target along the look direction.
            if (e.hurt(player.damageSources().playerAttack(player), dmg)) {
                hits++;
                // 吹き飛ばす（溜めるほど強く）
                ((LivingEntity) e).knockback(0.6 + 0.6 * r, -look.x, -look.z);
            }
        }

        // 横薙ぎの演出（視線方向の半弧）
        Vec3 perp = new Vec3(-look.z, 0, look.x).normalize();
        // Eleven points for t from -1 to 1: forward reach peaks at 2.8 in the middle and falls to
        // 2.2 at the ends, sideways spread is ±2.4, and height runs from 0.15 to 0.65 below the
        // eye.
        for (int i = -5; i <= 5; i++) {
            double t = i / 5.0;
            Vec3 p = eye.add(look.scale(2.2 + 0.6 * (1 - t * t))).add(perp.scale(t * 2.4)).add(0, -0.4 - t * 0.25, 0);
            level.sendParticles(ParticleTypes.SWEEP_ATTACK, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.05);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.7f, 1.6f);
        // The crit sound plays only when at least one target took damage.
        if (hits > 0) level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.0f, 0.8f);
        player.swing(InteractionHand.MAIN_HAND, true);
        // The swing is shown to the player as well; resetting the attack ticker starts the vanilla
        // attack cooldown after the slash.
        player.resetAttackStrengthTicker();
    }
}
