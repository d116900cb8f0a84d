/*
 * Tracks katana guard and charge on the client tick, and draws the matching first-person pose when
 * the hand renders. The post-tick handler steps guard (0 to 4) and chargeAnim (0 to 6) and keeps
 * their previous values, which the hand handler interpolates with the partial tick. Holding attack
 * without guarding builds charge; releasing at 10 or more sends it to the server, and charge()
 * passes it to the third-person pose. A separate pre-tick handler watches the status key and asks
 * the server for the fixer phone.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.extra.ExtraContent;
import jp.valrotix.sandevistan.extra.KatanaItem;
import jp.valrotix.sandevistan.extra.KatanaNet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

/**
 * 刀のクライアント演出。
 *
 * ガード中の構え、攻撃キー長押しによる溜めと、その一人称での持ち方を描く。
 * 溜めを離すとサーバへ溜め量を送る。
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class KatanaClient {
    /** 溜め tick 数。3 で構え、10 で装備音と火花、30 で最大。 */
    private static int charge = 0;
    /**
     * Counters with their previous-tick values, kept so rendering can interpolate between ticks.
     */
    private static int guard = 0, guardO = 0;
    private static int chargeAnim = 0, chargeAnimO = 0;
    private static KeyMapping statusKey;
    /**
     * Key state from the last tick, so the phone request fires only on the press edge.
     */
    private static boolean statusKeyWasDown;

    private KatanaClient() {
    }

    /** 消費したクリックを戻し、本来の処理にも届くようにする。 */
    private static boolean reclick() {
        // Queues one more click on the same key to replace the one consumeClick took, and returns
        // true so the caller's && chain counts the key as down.
        KeyMapping.click(statusKey.getKey());
        return true;
    }

    /** ステータスキーを押した瞬間、フィクサーの電話を持っていなければサーバに要求する。 */
    private static void phoneKey(Minecraft mc, LocalPlayer p) {
        if (statusKey == null) {
            // The key is looked up by name once and cached; if no mapping has that name, the
            // lookup is retried every tick.
            for (KeyMapping mapping : mc.options.keyMappings) {
                if ("key.sandevistan.cyberware_status".equals(mapping.getName())) {
                    statusKey = mapping;
                }
            }
            if (statusKey == null) {
                return;
            }
        }
        boolean down = statusKey.isDown() || statusKey.consumeClick() && reclick();
        if (down && !statusKeyWasDown && ExtraContent.FIXER_PHONE != null
                && !p.getInventory().contains(new ItemStack(ExtraContent.FIXER_PHONE))) {
            PacketDistributor.sendToServer(new KatanaNet.Phone(0));
        }
        statusKeyWasDown = down;
    }

    /**
     * Highest priority on the pre-tick event puts this ahead of other listeners of that event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void phoneTick(ClientTickEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            phoneKey(mc, mc.player);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Previous values are saved before the early return, so interpolation stays consistent on
        // the tick the katana is put away.
        guardO = guard;
        chargeAnimO = chargeAnim;
        if (p == null || !KatanaItem.holding(p)) {
            charge = 0;
            guard = 0;
            chargeAnim = 0;
            return;
        }
        boolean g = KatanaItem.guarding(p);
        // Guard moves one step per tick, toward 4 while guarding and toward 0 otherwise, so the
        // stance takes four ticks to settle.
        guard = Mth.clamp(guard + (g ? 1 : -1), 0, 4);
        // An open screen or guarding counts as a release, which sends any charge of 10 or more.
        boolean hold = mc.screen == null && mc.options.keyAttack.isDown() && !g;
        if (hold) {
            charge++;
            if (charge == 10) {
                p.playSound(SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.8f, 1.6f);
            }
            if (charge == 30) {
                p.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 0.6f);
            }
            if (charge >= 10 && p.level() != null) {
                Vec3 fwd = p.getLookAngle();
                Vec3 at = p.getEyePosition().add(fwd.scale(0.8)).add(0, -0.35, 0);
                p.level().addParticle(charge >= 30 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                        at.x + (p.getRandom().nextDouble() - .5) * 0.6,
                        at.y + (p.getRandom().nextDouble() - .5) * 0.4,
                        at.z + (p.getRandom().nextDouble() - .5) * 0.6,
                        0, 0.02, 0);
            }
        } else {
            // Charges under 10 are dropped without telling the server.
            if (charge >= 10) {
                PacketDistributor.sendToServer(new KatanaNet.Charge(charge));
            }
            charge = 0;
        }
        // Rises by one per tick up to 6 but falls by two, so from 6 it clears in three ticks; a
        // charge below 3 never starts it.
        chargeAnim = charge >= 3 ? Math.min(chargeAnim + 1, 6) : Math.max(chargeAnim - 2, 0);
    }

    /** 0〜1 にクランプしたスムーズステップ。 */
    private static float smoothStep(float x) {
        x = Mth.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || e.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(e.getItemStack().getItem() instanceof KatanaItem)) {
            return;
        }
        float partial = e.getPartialTick();
        // Example: guardO 1, guard 2 and partial 0.5 give 1.5 / 4 = 0.375, which is smoothed to
        // about 0.316.
        float r = smoothStep(Mth.lerp(partial, guardO, guard) / 4f);
        float cr = smoothStep(Mth.lerp(partial, chargeAnimO, chargeAnim) / 6f);
        if (r <= 0f && cr <= 0f) {
            return;
        }
        // Vanilla drawing of this hand is cancelled only while either blend is positive; otherwise
        // the returns above let it draw as usual.
        e.setCanceled(true);

        boolean rHand = p.getMainArm() == HumanoidArm.RIGHT;
        float s = rHand ? 1f : -1f;
        float full = Math.min(1f, charge / 30f);
        // The tremor appears only at full charge, when charge is 30 or more.
        float vib = full >= 1f ? Mth.sin((p.tickCount + partial) * 2.7f) * 0.006f : 0f;

        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        pose.translate(s * 0.56f, -0.52f + e.getEquipProgress() * -0.6f, -0.72f);
        pose.translate(s * -0.36f * r, 0.16f * r, 0.06f * r);
        pose.mulPose(Axis.ZP.rotationDegrees(s * 70f * r));
        pose.mulPose(Axis.YP.rotationDegrees(s * -12f * r));
        pose.mulPose(Axis.XP.rotationDegrees(-8f * r));
        float swing = p.getAttackAnim(partial);
        // The attack sway is added only while guarding.
        if (r > 0f && swing > 0f) {
            float w = Mth.sin(swing * (float) Math.PI);
            pose.translate(s * -0.08f * w, 0.10f * w, -0.12f * w);
            pose.mulPose(Axis.ZP.rotationDegrees(s * 25f * w));
            pose.mulPose(Axis.YP.rotationDegrees(s * -20f * w));
        }
        // チャージ: 前へ寄せて刀を振りかぶり、最大まで溜めると小刻みに震える。
        pose.translate(s * 0.14f * cr + vib, (0.06f + 0.04f * full) * cr, 0.16f * cr);
        pose.mulPose(Axis.XP.rotationDegrees((38f + 14f * full) * cr));
        pose.mulPose(Axis.ZP.rotationDegrees(s * -24f * cr));
        var dispatcher = mc.getEntityRenderDispatcher();
        // The last boolean marks the left hand, which mirrors the item for left-handed players.
        dispatcher.getItemInHandRenderer().renderItem(p, e.getItemStack(),
                rHand ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !rHand, pose, e.getMultiBufferSource(), e.getPackedLight());
        pose.popPose();
    }

    /** 現在の溜め具合（0〜1。3tick 未満は 0）。 */
    public static float charge() {
        // Example: charge 15 gives 0.5, and 2 gives 0, so brief taps don't pose the arms.
        return charge < 3 ? 0f : Math.min(1f, charge / 30f);
    }
}
