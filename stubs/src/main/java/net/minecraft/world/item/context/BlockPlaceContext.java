package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

/**
 * Stand-in for Minecraft's {@code BlockPlaceContext}: a use that places a block, on the
 * clicked block's neighbour across the clicked face (or the clicked block when it is air).
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).isAir();
        placePos = replaceClicked ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return placePos; }

    /** True when the target position holds air. */
    public boolean canPlace() { return getLevel().getBlockState(placePos).isAir(); }
}
