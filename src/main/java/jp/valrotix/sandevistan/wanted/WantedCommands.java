/*
 * Adds the /ncpd wanted command tree, which needs permission level 2 and lets a player edit their
 * own wanted state. set takes 0 to 5 stars, clear wipes the state and removes the player's police,
 * and maxtac forces five stars and dispatches MAX-TAC at once.
 */
package jp.valrotix.sandevistan.wanted;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.RegisterCommandsEvent;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

@EventBusSubscriber(modid = "sandevistan")
public final class WantedCommands {
    private WantedCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("ncpd").requires(stack -> stack.hasPermission(2))
                        .then(Commands.literal("wanted")
                                .then(Commands.literal("set")
                                        .then(Commands.argument("stars", IntegerArgumentType.integer(0, 5))
                                                .executes(context -> {
                                                    // Fails the command when the source is not a player,
                                                    // so each subcommand acts only on the caller.
                                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                                    int stars = IntegerArgumentType.getInteger(context, "stars");
                                                    // withStars replaces points with the base points for
                                                    // that star level and resets the escape timer. A
                                                    // value of 0 stores CLEAR directly, without the
                                                    // officer dismissal that clear performs.
                                                    WantedAttachments.set(player, WantedAttachments.get(player).withStars(stars));
                                                    context.getSource().sendSuccess(() -> Component.literal("NCPD wanted = " + stars), false);
                                                    return 1;
                                                }))))
                        .then(Commands.literal("clear").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // Goes through WantedEvents.clear, so officers are dismissed and spawn
                            // cooldowns are forgotten before CLEAR is stored and synced.
                            WantedEvents.clear(player);
                            context.getSource().sendSuccess(() -> Component.literal("NCPD wanted cleared"), false);
                            return 1;
                        }))
                        .then(Commands.literal("maxtac").executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // withStars keeps the MAX-TAC flag only when the clamped value equals
                            // MAX_STARS. withMaxtac(true) then sets the flag and zeroes the
                            // five-star wait counter.
                            WantedAttachments.set(player, WantedAttachments.get(player).withStars(5).withMaxtac(true));
                            WantedDirector.sendMaxtac(player);
                            context.getSource().sendSuccess(() -> Component.literal("MAX-TAC dispatched"), false);
                            return 1;
                        })));
    }
}
