package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's {@code SignBlockEntity}: front and back text and the wax flag. */
public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText(), back = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SIGN, pos, state); }

    public boolean setText(SignText text, boolean isFront) {
        if (isFront) front = text; else back = text;
        setChanged();
        // Always true; Minecraft returns false when the text is unchanged.
        return true;
    }
    public SignText getText(boolean isFront) { return isFront ? front : back; }
    public boolean setWaxed(boolean w) { waxed = w; return true; }
}
