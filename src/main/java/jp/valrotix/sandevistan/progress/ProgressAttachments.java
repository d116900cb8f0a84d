/*
 * Registers and gives access to the per-player ProgressData attachment. Registration fills TYPE
 * during the mod bus RegisterEvent, with ProgressData.DEFAULT as the initial value,
 * ProgressData.CODEC for saving, and copy on death. get and set use TYPE, so they only work after
 * that event. set is the one write path: it stores the data, syncs it to the client, reapplies
 * effects and announces a level-up.
 */
package jp.valrotix.sandevistan.progress;

import java.util.function.UnaryOperator;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.attachment.AttachmentType;
import jp.valrotix.nf.neoforge.attachment.Attachments;
import jp.valrotix.nf.neoforge.registries.NeoForgeRegistries;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** 進行データを保持する AttachmentType。シリアライズされ、死亡時もコピーされる。 */
public final class ProgressAttachments {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "progress");

    /**
     * Null until Registration.register runs.
     */
    public static AttachmentType<ProgressData> TYPE;

    private ProgressAttachments() {
    }

    public static ProgressData get(Player player) {
        return Attachments.getData(player, TYPE);
    }

    /** サーバ側で書き込み→同期+効果適用。 */
    public static void set(ServerPlayer player, ProgressData data) {
        // The old value is read before the write so that its level can be compared afterwards.
        ProgressData old = Attachments.getData(player, TYPE);
        Attachments.setData(player, TYPE, data);
        ProgressNetwork.sync(player);
        ProgressEffects.apply(player);
        // Fires only when the level rose, and passes only the new level. A jump from 5 to 8 is a
        // single call with 8, and a drop, including a reset, triggers nothing.
        if (data.level() > old.level()) ProgressXp.levelUp(player, data.level());
    }

    /**
     * The function must return non-null data, since set reads its level.
     */
    public static void update(ServerPlayer player, java.util.function.UnaryOperator<ProgressData> f) {
        set(player, f.apply(get(player)));
    }

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, helper -> {
                TYPE = AttachmentType.builder(() -> ProgressData.DEFAULT)
                        .serialize(ProgressData.CODEC)
                        .copyOnDeath()
                        .build();
                helper.register(ID, TYPE);
            });
        }
    }
}
