package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

/** Stand-in for Minecraft's {@code ServerChunkCache}: all chunks stay loaded; the generator generates nothing. */
public class ServerChunkCache extends ChunkSource {
    private final ChunkGenerator generator = new ChunkGenerator();
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState();
    private final RandomState randomState = new RandomState();

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {}
    /** Sends a packet to the players tracking the entity: nobody tracks here. */
    public void broadcast(Entity entity, Packet<?> packet) {}
    public ChunkGenerator getGenerator() { return generator; }
    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
    public RandomState randomState() { return randomState; }
}
