/*
 * Adds client-side effects for police cars: it hides anyone riding one and the local player's
 * hands while seated, and plays car sounds. The per-tick handler plays a one-shot start sound when
 * the player boards a car. Every tenth game tick it also starts a looping Engine sound for each
 * nearby car that is occupied or moving. PLAYING holds at most one Engine per car entity id, and
 * stopped entries are pruned. Each Engine then tracks its car's position and speed on its own
 * until the car stays empty and still long enough.
 */
package jp.valrotix.sandevistan.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.sandevistan.PoliceCarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;

/** 警察車のクライアント演出: 乗車中の人と自機の手を隠し、走行音を流す。 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class CarClient {

    static final SoundEvent ENGINE = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "car.engine"));
    /** 乗車時のワンショット SE。 */
    static final SoundEvent START = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "car.start"));

    /**
     * Keyed by entity id, so a car is only given a new Engine once its previous one reports
     * stopped.
     */
    private static final Map<Integer, Engine> PLAYING = new HashMap<>();

    private CarClient() {}

    static boolean inCar(Entity e) {
        // Shared by both render hooks; a null entity, such as when no player exists yet, counts as
        // not seated.
        return e != null && e.getVehicle() instanceof PoliceCarEntity;
    }

    /** 警察車に乗っている生物の描画を抑止する。 */
    @SubscribeEvent
    public static void hideRider(RenderLivingEvent.Pre<?, ?> ev) {
        if (inCar(ev.getEntity())) ev.setCanceled(true);
    }

    /** 自機が乗車中は手の描画も消す。 */
    @SubscribeEvent
    public static void hideHands(RenderHandEvent ev) {
        if (inCar(Minecraft.getInstance().player)) ev.setCanceled(true);
    }

    private static Entity lastVehicle; // 乗車を検知するための前 tick の車 (変化で発火)

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post ev) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            PLAYING.clear();
            return;
        }
        // 自機が乗車した瞬間に START を 1 回。
        Entity veh = mc.player.getVehicle();
        // Comparison is by identity, so staying in the same car never replays the sound, while
        // leaving (vehicle becomes null) and re-entering plays it again.
        if (veh instanceof PoliceCarEntity && veh != lastVehicle)
            mc.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                    START, net.minecraft.sounds.SoundSource.NEUTRAL, 0.9F, 1.0F,
                    mc.player.getRandom(), veh.getX(), veh.getY(), veh.getZ()));
        lastVehicle = veh;
        // The scan below runs once every 10 game ticks; each Engine's own tick handles per-tick
        // updates.
        if (mc.level.getGameTime() % 10 != 0) return;
        // 近くの車ごとにエンジン音: 無人でも滑走中は鳴る (高さ・音量も速度で変化)。
        for (Entity e : mc.level.getEntitiesOfClass(
                PoliceCarEntity.class, mc.player.getBoundingBox().inflate(40.0))) {
            // A squared horizontal speed of 0.0004 equals 0.02 blocks per tick, the same threshold
            // Engine.tick uses to reset its idle count.
            boolean active = !e.getPassengers().isEmpty()
                    || e.getDeltaMovement().horizontalDistanceSqr() > 0.0004;
            Engine cur = PLAYING.get(e.getId());
            // A stopped Engine is replaced rather than restarted, because a sound instance is not
            // replayed once stopped.
            if (active && (cur == null || cur.isStopped())) {
                Engine eng = new Engine((PoliceCarEntity) e);
                PLAYING.put(e.getId(), eng);
                mc.getSoundManager().play(eng);
            }
        }
        PLAYING.values().removeIf(AbstractTickableSoundInstance::isStopped);
    }

    /** 車に追従する継続エンジン音。回転数 (高さ) が速度に追従し、止まると余韻を残してから消える。 */
    static final class Engine extends AbstractTickableSoundInstance {
        final PoliceCarEntity car;
        int idle; // 無人で停止している tick 数 — 一定時間で消す

        Engine(PoliceCarEntity car) {
            // Constructor values are starting points only; tick eases volume up from 0.01 and
            // pitch from 0.6 toward speed-based targets.
            super(ENGINE, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.car = car;
            looping = true;
            delay = 0;
            volume = 0.01F;
            pitch = 0.6F;
            x = car.getX();
            y = car.getY();
            z = car.getZ();
        }

        @Override
        public void tick() {
            // Ends the loop when the car entity is gone, so the sound never keeps following a
            // removed entity.
            if (car.isRemoved() || !car.isAlive()) {
                this.stop();
                return;
            }
            boolean occupied = !car.getPassengers().isEmpty();
            double speed = Math.sqrt(car.getDeltaMovement().horizontalDistanceSqr());
            if (occupied || speed >= 0.02) {
                idle = 0;
            } else if (++idle > 40) { // 止まって 2 秒でエンジン停止
                this.stop();
                return;
            }
            x = car.getX();
            // Sound origin sits half a block above the car's base position.
            y = car.getY() + 0.5;
            z = car.getZ();
            // 静止中はわずかに唸る (アイドル) → 速いほど高く
            float p = (float) Mth.clamp(0.55 + speed * 1.6, 0.55, 1.9);
            pitch += (p - pitch) * 0.25F;
            float v = (float) Mth.clamp(0.35 + speed * 0.9, 0.0, 1.0);
            // Fades over the idle count, e.g. after 20 idle ticks the target volume is halved,
            // reaching zero as the count approaches 40.
            if (idle > 0) v *= 1.0F - idle / 40.0F; // 余韻は停止へ向けてフェードアウト
            // Volume moves 30% of the way to its target each tick, so changes in speed ramp in
            // smoothly.
            volume += (v - volume) * 0.3F;
        }
    }
}
