/*
 * Stores per-player cyberdeck state as a data attachment: the equipped deck id, current RAM and
 * active hack ids. CODEC saves it, and the Registration subscriber creates and registers TYPE on
 * the mod bus. get and set read and write the state on a player through TYPE, so they depend on
 * that registration having run first.
 */
package jp.valrotix.sandevistan.cyberdeck;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.attachment.AttachmentType;
import jp.valrotix.nf.neoforge.attachment.Attachments;
import jp.valrotix.nf.neoforge.registries.NeoForgeRegistries;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * プレイヤーの現在状態：装着デックID・現在RAM・起動中ハックIDリスト。
 * プレイヤー側に attach されるシリアライズ対応アタッチメント（AttachmentType Builder + Codec）。
 */
public record DeckState(String deckId, float ram, List<String> hacks) {

    /**
     * Used as the attachment default, so a player with nothing stored reads an empty deck id, zero
     * RAM and no hacks.
     */
    public static final DeckState EMPTY = new DeckState("", 0f, List.of());

    /**
     * Convenience form for a state with no active hacks.
     */
    public DeckState(String deckId, float ram) {
        this(deckId, ram, List.of());
    }

    /**
     * Every field is optional, with the same defaults as EMPTY. A saved object holding only ram 4
     * decodes to an empty deck id, RAM 4 and no hacks.
     */
    public static final Codec<DeckState> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.optionalFieldOf("deck", "").forGetter(DeckState::deckId),
            Codec.FLOAT.optionalFieldOf("ram", 0f).forGetter(DeckState::ram),
            Codec.STRING.listOf().optionalFieldOf("hacks", List.of()).forGetter(DeckState::hacks)
    ).apply(inst, DeckState::new));

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "cyberdeck");
    /**
     * Null until the registration handler below assigns it.
     */
    public static AttachmentType<DeckState> TYPE;

    /** プレイヤーの現在デック状態を取得（未初期化なら EMPTY）。 */
    public static DeckState get(Player player) {
        return Attachments.getData(player, TYPE);
    }

    /** プレイヤーにデック状態を書き込み。 */
    public static void set(Player player, DeckState state) {
        Attachments.setData(player, TYPE, state);
    }

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, helper -> {
                // copyOnDeath carries the state over to the respawned player, so the equipped deck
                // and RAM survive death.
                TYPE = AttachmentType.<DeckState>builder(() -> EMPTY)
                        .serialize(CODEC)
                        .copyOnDeath()
                        .build();
                helper.register(ID, TYPE);
            });
        }
    }
}
