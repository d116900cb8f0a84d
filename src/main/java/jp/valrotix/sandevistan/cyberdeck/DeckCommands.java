package jp.valrotix.sandevistan.cyberdeck;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.RegisterCommandsEvent;
import jp.valrotix.sandevistan.hack.HackLogic;
import jp.valrotix.sandevistan.hack.HackRegistry;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * {@code /hack} debug/test command set for the cyberdeck + chip systems: {@code ram set},
 * {@code give}, {@code chip remove}, {@code deck equip} and {@code deck clear}.
 *
 * <p><b>op-only</b>: requires permission level 2.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class DeckCommands {

    private DeckCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission check covers the whole tree. Executors return 1 on success and 0 on
        // refusal, so the outcome shows in the command result. Brigadier merges the two "deck"
        // literals into one node holding both equip and clear. "chip remove" bounds the slot to
        // 0–15 in the parser and returns 0 when removeChip refuses.
        event.getDispatcher().register(Commands.literal("hack").requires(s -> s.hasPermission(2))
                // /hack ram set <amount> — CyberdeckLogic.setRam, clamped to [0, maxRam].
                .then(Commands.literal("ram")
                        .then(Commands.literal("set")
                                .then(Commands.argument("amount", FloatArgumentType.floatArg(0, 999))
                                        .executes(ctx -> {
                                            // Fails with a command error when run from the console
                                            // or a non-player source.
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            // The parser limits the amount to 0–999. setRam then
                                            // clamps it further to the live maxRam.
                                            CyberdeckLogic.setRam(p, FloatArgumentType.getFloat(ctx, "amount"));
                                            return 1;
                                        }))))
                // /hack give <quickhack> <class> — hand a quickhack chip to the player.
                // <quickhack> is validated against HackRegistry (fail message instead of a stack
                // trace); <class> is 0–4.
                .then(Commands.literal("give")
                        .then(Commands.argument("quickhack", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        HackRegistry.all().stream().map(d -> d.id()).toList(), b))
                                .then(Commands.argument("class", IntegerArgumentType.integer(0, 4))
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            String name = StringArgumentType.getString(ctx, "quickhack");
                                            // Checked before giveChip, so a mistyped id yields a
                                            // chat failure and return 0.
                                            if (HackRegistry.get(name) == null) {
                                                ctx.getSource().sendFailure(
                                                        Component.literal("unknown quickhack: " + name));
                                                return 0;
                                            }
                                            // The class is already limited to 0–4 by the argument
                                            // parser.
                                            HackLogic.giveChip(p, name,
                                                    IntegerArgumentType.getInteger(ctx, "class"));
                                            return 1;
                                        }))))
                // /hack chip remove <slot> — HackLogic.removeChip.
                .then(Commands.literal("chip")
                        .then(Commands.literal("remove")
                                .then(Commands.argument("slot", IntegerArgumentType.integer(0, 15))
                                        .executes(ctx -> HackLogic.removeChip(ctx.getSource().getPlayerOrException(),
                                                IntegerArgumentType.getInteger(ctx, "slot")) ? 1 : 0))))
                // /hack deck equip <deck> — equip a deck without consuming a deck item.
                // <deck> is validated against DeckRegistry (fail message instead of a stack trace).
                .then(Commands.literal("deck")
                        .then(Commands.literal("equip")
                                .then(Commands.argument("deck", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                                DeckRegistry.all().stream().map(d -> d.id()).toList(), b))
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                                            String name = StringArgumentType.getString(ctx, "deck");
                                            DeckDef deck = DeckRegistry.get(name);
                                            if (deck == null) {
                                                ctx.getSource().sendFailure(
                                                        Component.literal("unknown deck: " + name));
                                                return 0;
                                            }
                                            // An empty stack makes equip skip consumption. It
                                            // still returns any current deck's item and chips, and
                                            // still refuses (returning 0) while an
                                            // operating-system cyberware is installed.
                                            return CyberdeckLogic.equip(p, deck, ItemStack.EMPTY) ? 1 : 0;
                                        }))))
                // /hack deck clear — detach the deck; the deck item and its chips are returned.
                .then(Commands.literal("deck")
                        .then(Commands.literal("clear")
                                .executes(ctx -> CyberdeckLogic.unequip(ctx.getSource().getPlayerOrException()) ? 1 : 0))));
    }
}
