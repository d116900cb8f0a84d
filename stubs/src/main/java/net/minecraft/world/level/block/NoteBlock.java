package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** Stand-in for Minecraft's {@code NoteBlock} (the note block): a plain block that callers tell apart by type. */
public class NoteBlock extends Block {
    public NoteBlock(BlockBehaviour.Properties properties) { super(properties); }
}
