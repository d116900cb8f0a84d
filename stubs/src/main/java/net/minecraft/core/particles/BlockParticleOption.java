package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's {@code BlockParticleOption}: a particle showing a block state. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) { this.type = type; this.state = state; }

    public BlockState getState() { return state; }
    @Override public ParticleType<BlockParticleOption> getType() { return type; }
}
