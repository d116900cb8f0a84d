/*
 * Registers the operator-only /cyber command tree, which edits the executing player's
 * ProgressData. Each leaf gets the player through getPlayerOrException, so a source that is not a
 * player fails. Every edit goes through ProgressAttachments.update, or set for reset, so sync,
 * effect reapplication and level-up detection run as they do in normal play. Brigadier enforces
 * the argument ranges; any clamping of the resulting values is left to the ProgressData methods.
 * Only level set and skill set report a success message.
 */
package jp.valrotix.sandevistan.progress;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.RegisterCommandsEvent;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** 動作確認/GM用コマンド。/cyber level set {@code <1-60>} / level add &lt;amount&gt;
 *  / perk grant &lt;id&gt; / perk revoke &lt;id&gt; / relic add &lt;amount&gt;
 *  / attribute set &lt;0-4&gt; &lt;3-20&gt; / skill set / xp / reset */
@EventBusSubscriber(modid = "sandevistan")
public final class ProgressCommands {
    private ProgressCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The permission-level-2 requirement on the root covers every subcommand.
        event.getDispatcher().register(Commands.literal("cyber")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("level")
                        .then(Commands.literal("set")
                                .then(Commands.argument("level", IntegerArgumentType.integer(1, 60))
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            int lv = IntegerArgumentType.getInteger(c, "level");
                                            // lv is effectively final, so the update lambda can
                                            // capture it.
                                            ProgressAttachments.update(p, d -> d.withLevel(lv));
                                            c.getSource().sendSuccess(() -> Component.literal("level = " + lv), false);
                                            return 1;
                                        })))
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(-49, 60))
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            int plus = IntegerArgumentType.getInteger(c, "amount");
                                            // The amount may be -49 to 60 and the sum is not
                                            // clamped here; level 10 with -49 passes -39 to
                                            // withLevel.
                                            ProgressAttachments.update(p, d -> d.withLevel(d.level() + plus));
                                            return 1;
                                        }))))
                .then(Commands.literal("perk")
                        .then(Commands.literal("grant")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                PerkTrees.all().stream().map(PerkTrees.Perk::id), b))
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            // Suggestions come from PerkTrees, but any single word
                                            // is accepted and passed on as-is.
                                            String id = StringArgumentType.getString(c, "id");
                                            // Goes through update, so granting a perk resyncs the
                                            // client and reapplies effects at once.
                                            ProgressAttachments.update(p, d -> d.grantPerk(id));
                                            return 1;
                                        })))
                        .then(Commands.literal("revoke")
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                PerkTrees.all().stream().map(PerkTrees.Perk::id), b))
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            String id = StringArgumentType.getString(c, "id");
                                            ProgressAttachments.update(p, d -> d.revokePerk(id));
                                            return 1;
                                        }))))
                .then(Commands.literal("relic")
                        .then(Commands.literal("add")
                                .then(Commands.argument("amount", IntegerArgumentType.integer(-99, 99))
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            int amount = IntegerArgumentType.getInteger(c, "amount");
                                            // A negative amount removes relic points; the range is
                                            // -99 to 99.
                                            ProgressAttachments.update(p, d -> d.addRelicPoints(amount));
                                            return 1;
                                        }))))
                .then(Commands.literal("attribute")
                        .then(Commands.literal("set")
                                .then(Commands.argument("index", IntegerArgumentType.integer(0, 4))
                                        .then(Commands.argument("value", IntegerArgumentType.integer(ProgressData.ATTRIBUTE_START, ProgressData.ATTRIBUTE_MAX))
                                                .executes(c -> {
                                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                                    int i = IntegerArgumentType.getInteger(c, "index");
                                                    int v = IntegerArgumentType.getInteger(c, "value");
                                                    // Index 0 to 4 picks the attribute, and the value
                                                    // range comes from ProgressData's attribute start
                                                    // and max.
                                                    ProgressAttachments.update(p, d -> d.withAttribute(i, v));
                                                    return 1;
                                                })))))
                // /cyber skill set <solo|shinobi|engineer|headhunter|netrunner|番号> <1-60>
                .then(Commands.literal("skill")
                        .then(Commands.literal("set")
                                .then(Commands.argument("skill", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(SkillDefs.IDS, b))
                                        .then(Commands.argument("rank", IntegerArgumentType.integer(1, SkillDefs.MAX_RANK))
                                                .executes(c -> {
                                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                                    String s = StringArgumentType.getString(c, "skill");
                                                    // Tries a skill name first; if it is not in IDS the
                                                    // word is parsed as an index, so "2" gives 2 and
                                                    // "abc" falls to -1.
                                                    int idx = List.of(SkillDefs.IDS).indexOf(s);
                                                    if (idx < 0) {
                                                        try {
                                                            idx = Integer.parseInt(s);
                                                        } catch (NumberFormatException ignored) {
                                                            idx = -1;
                                                        }
                                                    }
                                                    // Needed because a parsed number can be anything:
                                                    // "7" passes parsing but is rejected here, and the
                                                    // command returns 0.
                                                    if (idx < 0 || idx >= SkillDefs.IDS.length) {
                                                        c.getSource().sendFailure(Component.literal(
                                                                "skill: solo / shinobi / engineer / headhunter / netrunner"));
                                                        return 0;
                                                    }
                                                    int rank = IntegerArgumentType.getInteger(c, "rank");
                                                    // idx is reassigned above, so it is copied into i
                                                    // for the lambdas to capture.
                                                    int i = idx;
                                                    ProgressAttachments.update(p, d -> d.withSkillRank(i, rank));
                                                    c.getSource().sendSuccess(() ->
                                                            Component.literal(SkillDefs.JA[i] + " rank = " + rank), false);
                                                    return 1;
                                                })))))
                // 経験値加算(1-1,000,000)
                .then(Commands.literal("xp")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    int a = IntegerArgumentType.getInteger(c, "amount");
                                    // If adding XP raises the level, set's comparison fires the
                                    // level-up.
                                    ProgressAttachments.update(p, d -> d.addXp(a));
                                    return 1;
                                })))
                .then(Commands.literal("reset")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            // Uses set directly with DEFAULT instead of update; the level drop
                            // triggers no level-up.
                            ProgressAttachments.set(p, ProgressData.DEFAULT);
                            return 1;
                        })));
    }
}
