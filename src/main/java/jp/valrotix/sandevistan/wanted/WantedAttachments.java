/*
 * Keeps each player's wanted state as a saved attachment that defaults to WantedData.CLEAR and is
 * encoded with WantedData.CODEC. The type is built and registered during the mod-bus registration
 * event. get reads the state, and set writes it and pushes it to the client through WantedNetwork.
 */
package jp.valrotix.sandevistan.wanted;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.attachment.AttachmentType;
import jp.valrotix.nf.neoforge.attachment.Attachments;
import jp.valrotix.nf.neoforge.registries.NeoForgeRegistries;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class WantedAttachments {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "wanted");
    /**
     * Stays null until Registration.register runs, so get and set depend on that registration
     * having happened first.
     */
    public static AttachmentType<WantedData> TYPE;

    private WantedAttachments() {
    }

    public static WantedData get(Player player) {
        return Attachments.getData(player, TYPE);
    }

    /**
     * Every write through here sends a network sync. WantedDirector bypasses it for changes the
     * client does not display.
     */
    public static void set(ServerPlayer player, WantedData data) {
        Attachments.setData(player, TYPE, data);
        WantedNetwork.sync(player);
    }

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, helper -> {
                TYPE = AttachmentType.builder(() -> WantedData.CLEAR)
                        .serialize(WantedData.CODEC)
                        .build();
                helper.register(ID, TYPE);
            });
        }
    }
}
