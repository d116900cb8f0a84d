package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's {@code ClientLevel}: a client-side level holding the entities the client sees. */
public class ClientLevel extends Level {
    /** Plain constructor for the host. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /**
     * The entities the client sees. In the game the server sends the client copies of the entities
     * it tracks for the player; this single-player host runs server and client in one process, so
     * the client level answers from the server level's own entities instead of copies. The server's
     * entry for an entity the client holds itself (its own player) is left out, as the client's
     * copy stands for it.
     */
    @Override
    protected List<Entity> liveEntities() {
        List<Entity> out = super.liveEntities();
        ServerLevel server = serverLevel();
        if (server == null) return out;
        Set<UUID> own = new HashSet<>();
        for (Entity e : out) own.add(e.getUUID());
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) own.add(mc.player.getUUID());
        for (Entity e : server.getAllEntities()) if (!e.isRemoved() && !own.contains(e.getUUID())) out.add(e);
        return out;
    }

    /** By id: the client's own entities, else the server's (see {@link #liveEntities()}). */
    @Override
    public Entity getEntity(int id) {
        Entity e = super.getEntity(id);
        if (e != null) return e;
        for (Entity s : liveEntities()) if (s.getId() == id) return s;
        return null;
    }

    /** The server level's blocks, as the chunks the server sends the client hold them (see {@link #liveEntities()}). */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        ServerLevel server = serverLevel();
        return server != null ? server.getBlockState(pos) : super.getBlockState(pos);
    }

    /** The client's tick: its clock advances and the entities it holds itself (its own player) tick. */
    public void tick() {
        tickTime();
        for (Entity e : super.liveEntities()) e.tick();
    }

    private ServerLevel serverLevel() {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        return server == null ? null : server.getLevel(dimension());
    }

    public Iterable<Entity> entitiesForRendering() {
        return liveEntities();
    }

    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }
}
