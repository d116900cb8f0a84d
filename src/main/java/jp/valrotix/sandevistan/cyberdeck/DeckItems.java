package jp.valrotix.sandevistan.cyberdeck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The shipped cyberdeck items: one item per deck; using it equips that deck (returning the old
 * deck item and its chips — see {@link CyberdeckLogic#equip}). There is no per-deck behaviour
 * class — the {@link DeckItem} resolves everything from the {@link DeckRegistry} entry by id.
 */
public final class DeckItems {

    /**
     * Filled only during item registration; itemFor and the creative tab see nothing before that.
     */
    private static final Map<String, Item> ITEMS = new HashMap<>();

    /** The shipped deck item ids. */
    public static final List<String> SHIPPED = List.of(
            "militech_paraline",
            "tetratronik_ripper_mk4",
            "netwatch_netdriver_mk5",
            "relic_capri");

    private DeckItems() {}

    /** The registered item for {@code deckId}, or {@code null} if it isn't shipped. */
    public static Item itemFor(String deckId) {
        // Null for deck ids with no shipped item, e.g. a deck defined only in data.
        return ITEMS.get(deckId);
    }

    /** The deck this item equips, or {@code null} if {@code stack} isn't a deck item. */
    public static DeckDef deckOf(ItemStack stack) {
        // Null for an empty stack, a non-deck item, or a deck item whose id is missing from the
        // registry.
        return (stack.isEmpty() || !(stack.getItem() instanceof DeckItem di))
                ? null : DeckRegistry.get(di.deckId);
    }

    /** Deck item: id + equip-on-use. The effect comes entirely from the def it names. */
    public static final class DeckItem extends Item {
        private final String deckId;

        public DeckItem(String id, Properties props) {
            super(props);
            this.deckId = id;
        }

        /** Capri shimmers; everything else does not. */
        @Override
        public boolean isFoil(ItemStack stack) {
            // Keeps the default foil check, so other decks still glint when the base item rules
            // say so.
            return "relic_capri".equals(this.deckId) || super.isFoil(stack);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Equipping happens only on the server. The client just reports success so the use
            // animation plays.
            if (!level.isClientSide && player instanceof ServerPlayer sp) {
                DeckDef deck = DeckRegistry.get(this.deckId);
                // The item exists but the registry has no matching entry: use fails and nothing
                // changes.
                if (deck == null) return InteractionResultHolder.fail(stack);
                // equip shrinks this same stack in place, so the holder returned below reflects
                // the consumption.
                CyberdeckLogic.equip(sp, deck, stack); // return old deck + chips, consume item, grant RAM
            }
            // SUCCESS on the client, CONSUME on the server.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip,
                                    TooltipFlag flag) {
            // On the client this is empty until the deck table payload has filled the registry.
            DeckDef d = DeckRegistry.get(deckId);
            if (d == null) return;
            // RAM and slot count go into one translation as two arguments.
            tooltip.add(Component.translatable("tooltip.sandevistan.cyberdeck.ram", d.ram(), d.slots())
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.sandevistan.cyberdeck.slot")
                    .withStyle(ChatFormatting.DARK_AQUA));
            // Capacity cost and buffer are omitted entirely when zero.
            if (d.capacityCost() > 0) {
                tooltip.add(Component.translatable("tooltip.sandevistan.cyberdeck.capacity", d.capacityCost())
                        .withStyle(ChatFormatting.GRAY));
            }
            if (d.buffer() > 0) {
                tooltip.add(Component.translatable("tooltip.sandevistan.cyberdeck.buffer", d.buffer())
                        .withStyle(ChatFormatting.GRAY));
            }
            if (!d.effectJa().isEmpty()) {
                tooltip.add(Component.literal(d.effectJa()).withStyle(ChatFormatting.GRAY));
            }
            // Passives listed one per line.
            for (String p : d.passives()) {
                tooltip.add(Component.literal("・" + p).withStyle(ChatFormatting.DARK_GRAY));
            }
        }
    }

    /** MOD-bus registration: one {@link DeckItem} per shipped deck. */
    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {

        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterEvent event) {
            event.register(Registries.ITEM, helper -> {
                for (String id : SHIPPED) {
                    // stacksTo(1): each deck item is a single, unstackable unit.
                    DeckItem item = new DeckItem(id, new Item.Properties()
                            .stacksTo(1)
                            .rarity(rarityOf(id)));
                    // Stored before registering so itemFor and the tab lookup resolve by the same
                    // id.
                    ITEMS.put(id, item);
                    helper.register(
                            ResourceLocation.fromNamespaceAndPath("sandevistan", id), item);
                }
            });
        }

        @SubscribeEvent
        public static void tab(BuildCreativeModeTabContentsEvent event) {
            // Adds only to this mod's tab, in SHIPPED order.
            if (event.getTabKey().equals(SandevistanMod.TAB.getKey())) {
                for (String id : SHIPPED) event.accept(ITEMS.get(id));
            }
        }

        /** EPIC for the higher-end decks, COMMON otherwise. */
        private static Rarity rarityOf(String id) {
            // Ids not listed, including any new shipped id, default to COMMON.
            return switch (id) {
                case "tetratronik_ripper_mk4", "netwatch_netdriver_mk5", "relic_capri" -> Rarity.EPIC;
                default -> Rarity.COMMON;
            };
        }
    }
}
