/*
 * registers the thrown-knife entity type and the stinger item from the mod event bus, and declares
 * an empty network payload for a quick throw. The static fields stay null until the matching
 * RegisterEvent callback runs, so the item and entity code that reads them must only run after
 * registration.
 */
package jp.valrotix.sandevistan.throwing;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class KnifeRegistry {

    public static final ResourceLocation STINGER_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "stinger");
    public static final ResourceLocation THROWN_KNIFE_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "thrown_knife");

    public static Item STINGER;
    public static EntityType<ThrownKnifeEntity> THROWN_KNIFE;

    private KnifeRegistry() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // the entity type is built inside the callback, so its 0.3 by 0.3 hitbox, tracking range
        // of 4 chunks and update interval of 20 ticks are fixed at registration time.
        event.register(Registries.ENTITY_TYPE, helper -> {
            THROWN_KNIFE = EntityType.Builder.<ThrownKnifeEntity>of(ThrownKnifeEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(4)
                    .updateInterval(20)
                    .build("thrown_knife");
            helper.register(THROWN_KNIFE_ID, THROWN_KNIFE);
        });
        event.register(Registries.ITEM, helper -> {
            // a stack holds at most 3 knives; the item constructor adds the melee attribute
            // modifiers.
            STINGER = new ThrowingKnifeItem(new Item.Properties().stacksTo(3).rarity(Rarity.COMMON));
            helper.register(STINGER_ID, STINGER);
        });
    }

    public record QuickThrow() implements CustomPacketPayload {
        public static final Type<QuickThrow> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "sandevistan", "knife_quick_throw"));
        /**
         * the payload carries no fields, so the unit codec writes nothing and every decode yields
         * the same empty instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, QuickThrow> STREAM_CODEC =
                StreamCodec.unit(new QuickThrow());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
