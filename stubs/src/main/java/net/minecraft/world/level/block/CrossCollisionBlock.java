package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for Minecraft's {@code CrossCollisionBlock} (bars, panes and fences): a plain block that callers tell apart by type. */
public class CrossCollisionBlock extends Block {
    public CrossCollisionBlock(BlockBehaviour.Properties properties) { super(properties); }
}
