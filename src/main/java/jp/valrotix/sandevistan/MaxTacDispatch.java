/*
 * Spawns the MaxTac ship for a dispatch, unless MaxTacHunt vetoes it or the ship type is not
 * registered. It picks a flat landing spot near the quest player, or near the given block if that
 * player is not in this level. It then picks an airborne entry point where entities are ticking
 * and a far exit on the opposite side, and passes all three to the ship's setup. Finally it shows
 * a warning at the landing spot, and the targeted player gets a title and a horn.
 */
package jp.valrotix.sandevistan;

import java.util.UUID;

import jp.valrotix.sandevistan.extra.MaxTacHunt;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * MAXTACの輸送機を呼び出し、着陸点の近くへ向かわせる。
 */
public final class MaxTacDispatch {

    private MaxTacDispatch() {
    }

    public static void dispatch(ServerLevel level, BlockPos pos, UUID questId) {
        // MaxTacHunt側で止める場合は何もしない。
        if (MaxTacHunt.skipDispatch(level, pos, questId)) {
            return;
        }
        if (GunRegistry.MAXTAC_SHIP == null) return; // 未登録ならNOOP
        // questId is looked up as a player UUID; a null id or an offline player leaves target
        // null, so no title or horn is sent.
        ServerPlayer target = questId == null ? null : level.getServer().getPlayerList().getPlayer(questId);
        // 着陸点: 基準位置から7〜12ブロック離れた平坦な地点をランダムに選ぶ(最大20回)。
        // 見つからなければ基準位置にフォールバック。
        Vec3 anchor = (target != null && target.level() == level) ? target.position() : Vec3.atBottomCenterOf(pos);
        Vec3 landing = null;
        for (int tries = 0; tries < 20 && landing == null; tries++) {
            double ang = level.getRandom().nextDouble() * Math.PI * 2.0;
            double dist = 7.0 + level.getRandom().nextDouble() * 5.0; // 7〜12ブロック外周
            int lx = (int) Math.floor(anchor.x + Math.cos(ang) * dist);
            int lz = (int) Math.floor(anchor.z + Math.sin(ang) * dist);
            // Shifting by 4 converts a block coordinate to a chunk coordinate; sampling in an
            // unloaded chunk is skipped instead of loading it.
            if (!level.hasChunk(lx >> 4, lz >> 4)) continue;
            int ly = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
            if (Math.abs(ly - anchor.y) > 6.0) continue; // 段差が大きい場所は避ける
            // 液体の上は避ける。
            if (!level.getFluidState(new BlockPos(lx, ly - 1, lz)).isEmpty()) continue;
            // The landing point sits on top of the surface found by the heightmap, centred in the
            // block.
            landing = new Vec3(lx + 0.5, ly, lz + 0.5);
        }
        if (landing == null) landing = anchor;
        // 進入点: 着陸点から遠い順に、エンティティが処理される地点を探してその上空に置く。
        double ang = level.getRandom().nextDouble() * Math.PI * 2.0;
        Vec3 entry = null;
        // Radii run 80, 72 and so on down to 24. At each radius, six angles 1.05 radians apart
        // roughly circle the landing point, and the first ticking position wins. Example: a hit at
        // radius 80 puts the entry 46 blocks up.
        for (double radius = 80.0; radius >= 24.0 && entry == null; radius -= 8.0) {
            for (int step = 0; step < 6 && entry == null; step++) {
                double a = ang + step * 1.05;
                Vec3 ground = landing.add(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
                if (level.isPositionEntityTicking(BlockPos.containing(ground))) {
                    entry = ground.add(0.0, 30.0 + radius * 0.2, 0.0);
                    // Keeping the chosen angle makes the exit direction below follow the actual
                    // entry direction.
                    ang = a;
                }
            }
        }
        // With no ticking position found, the ship enters from directly above the landing point.
        if (entry == null) entry = landing.add(0.0, 40.0, 0.0);
        // 撤収先: 進入方向の反対側の遠い上空。
        Vec3 exit = landing.add(-Math.cos(ang + 0.6) * 140.0, 50.0, -Math.sin(ang + 0.6) * 140.0);

        MaxTacShipEntity ship = (MaxTacShipEntity) GunRegistry.MAXTAC_SHIP.create(level);
        // A failed entity creation ends the dispatch with no ship, warning or title.
        if (ship == null) return;
        ship.setup(entry, landing, exit, questId);
        level.addFreshEntity(ship);
        MechFx.warningText(level, landing.add(0.0, 2.2, 0.0), "lang:text.sandevistan.maxtac_landing", "#FF2020", 2.0F, 180);
        if (target != null) {
            // Title timings are fade-in 5, stay 50 and fade-out 15 ticks; the subtitle is sent
            // before the title so it appears together with it.
            target.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
            target.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("message.sandevistan.maxtac.incoming_sub").withStyle(ChatFormatting.GRAY)));
            target.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("message.sandevistan.maxtac.incoming")
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
            level.playSound(null, target.blockPosition(), SoundEvents.RAID_HORN.value(),
                    SoundSource.HOSTILE, 2.0F, 1.3F);
        }
    }
}
