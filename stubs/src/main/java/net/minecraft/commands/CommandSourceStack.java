package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's {@code CommandSourceStack}: who runs a command, where, with which
 * permission level. Feedback (success and failure, the latter in red) is appended to
 * {@link #feedback}, which the host prints.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Entity entity;
    private final int permissionLevel;
    /** Every message this source was sent (stand-in plumbing). */
    public final List<Component> feedback;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity, int permissionLevel) {
        this(server, level, position, entity, permissionLevel, new ArrayList<>());
    }

    private CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Entity entity,
                               int permissionLevel, List<Component> feedback) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * This always records the message and ignores allowLogging, while Minecraft's version sends it
     * only to a source that is not silent and, with allowLogging, also relays it to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.add(message.get());
    }

    /**
     * This is always recorded here, while Minecraft skips it for silent sources.
     */
    public void sendFailure(Component message) {
        feedback.add(message.copy().withStyle(ChatFormatting.RED));
    }
}
