/*
 * Slows client-side effects in step with the world-time fraction from TimeSkipClient.world(),
 * where 1.0 or more means normal speed and the three time-based methods fall back to vanilla
 * behaviour. Particles run their normal tick, then the change in position and velocity is scaled
 * back. Sound pitch is lowered, and the arm swing of non-player mobs is advanced by the fraction
 * each entity tick. Swing progress is kept per entity in a weak map, so entries go away with
 * unloaded entities.
 */
package jp.valrotix.sandevistan.client;

import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.nf.mixin.ParticleAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;

/** クライアント側の時間減速を支える補助フック。 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class SlowMo {
    private SlowMo() {}

    private static final RandomSource RNG = RandomSource.create();

    /** 腕振り中のプレイヤー以外の mob と、減速込みで進めた振りの経過 tick。 */
    private static final Map<LivingEntity, double[]> SWING = new WeakHashMap<>();
    /**
     * Swing length in ticks; at world 0.5 a full swing spans 12 entity ticks.
     */
    private static final int SWING_TICKS = 6;

    static double world() {
        return TimeSkipClient.world();
    }

    /**
     * 減速中はパーティクルの移動・速度変化・寿命の進みを世界時間の割合に縮める。
     */
    public static void tickParticle(Particle p) {
        double world = world();
        if (world >= 1.0) { p.tick(); return; }
        ParticleAccess a = (ParticleAccess) p;
        // Taking the state before the tick lets the change made by p.tick() be measured and scaled
        // afterwards.
        double x = a.sande$x(), y = a.sande$y(), z = a.sande$z();
        double xd = a.sande$xd(), yd = a.sande$yd(), zd = a.sande$zd();
        int age = a.sande$age();
        p.tick();
        // 消えたパーティクルには触らない
        if (!p.isAlive()) return;
        double nx = a.sande$x(), ny = a.sande$y(), nz = a.sande$z();
        // 大きく跳んだ移動はそのまま通し、通常の移動だけ縮める
        if (Math.abs(nx - x) + Math.abs(ny - y) + Math.abs(nz - z) < 8.0)
            p.setPos(x + (nx - x) * world, y + (ny - y) * world, z + (nz - z) * world);
        // Velocity is blended the same way, so drag and gravity from the tick act only in
        // proportion to world.
        a.sande$xd(xd + (a.sande$xd() - xd) * world);
        a.sande$yd(yd + (a.sande$yd() - yd) * world);
        a.sande$zd(zd + (a.sande$zd() - zd) * world);
        // 寿命の進みを確率で戻し、平均で世界時間の割合にする
        if (a.sande$age() > age && RNG.nextDouble() >= world) a.sande$age(age);
    }

    /**
     * 減速中の音のピッチを世界時間の割合で落とす。UI・音楽・プレイヤー等の音、
     * この Mod の一部の音、相対位置の音は変えない。
     */
    public static float pitch(SoundInstance sound) {
        double world = world();
        if (world >= 1.0 || sound == null) return 1.0f;
        SoundSource source = sound.getSource();
        if (source == SoundSource.MASTER || source == SoundSource.MUSIC
                || source == SoundSource.RECORDS || source == SoundSource.PLAYERS
                || source == SoundSource.VOICE) {
            return 1.0f;
        }
        ResourceLocation id = sound.getLocation();
        if (id != null && id.getNamespace().equals("sandevistan")) {
            String path = id.getPath();
            if (path.contains("sandevistan") || path.startsWith("ui")) return 1.0f;
        }
        if (sound.isRelative()) return 1.0f;
        // Pitch rises linearly from 0.55 at world 0 to 1.0 at world 1; at world 0.5 it is 0.775.
        return (float) (0.55 + 0.45 * world);
    }

    /**
     * プレイヤー以外の mob の腕振りを世界時間に合わせて自前で進める。
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void swing(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)
                || !living.level().isClientSide || living instanceof Player) return;
        double world = world();
        // Normal time or carrying passengers drops any tracked progress, so the next slowdown
        // starts from zero.
        if (world >= 1.0 || living.isVehicle()) { SWING.remove(living); return; }
        double[] progress = SWING.get(living);
        // Tracking starts only once vanilla has set swinging; after that, the map entry drives the
        // animation rather than the flag.
        if (living.swinging && progress == null) SWING.put(living, progress = new double[] {0});
        if (progress == null) return;
        progress[0] += world;
        // Ending the swing clears all three vanilla fields so no leftover pose remains.
        if (progress[0] >= SWING_TICKS) {
            SWING.remove(living);
            living.swinging = false;
            living.swingTime = 0;
            living.attackAnim = 0f;
            return;
        }
        // These fields are overwritten on every tick so the scaled progress replaces vanilla swing
        // timing; attackAnim stays below 1.
        living.swinging = true;
        living.swingTime = (int) progress[0];
        living.attackAnim = (float) (progress[0] / SWING_TICKS);
    }

    /**
     * 自分のメインハンドにあるこのスタックで、NekomataClient.holding が真か。
     */
    public static boolean ourGun(ItemStack stack) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The stack is compared with ==, so only the exact instance in the main hand matches, not
        // an equal copy.
        return player != null && player.getMainHandItem() == stack
                && NekomataClient.holding(player);
    }
}
