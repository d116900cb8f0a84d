package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for Minecraft's {@code BlockBehaviour}: a block's settings and its overridable
 * hooks, each with a neutral default.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** The settings the block was made with. */
    public Properties properties() { return properties; }
    public float getExplosionResistance() { return properties.explosionResistance; }

    /** No codec is kept by the stand-in (nothing reads one). */
    protected MapCodec<? extends Block> codec() { return null; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {}
    /**
     * Empty here; Minecraft's default removes the block entity when the block changes.
     */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {}
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.block(); }
    /** A waterlogged block holds a water source; others hold none. */
    protected FluidState getFluidState(BlockState state) {
        // Minecraft's base method returns empty fluid for every state and waterloggable blocks
        // override it, whereas here any WATERLOGGED property set to true is enough.
        return state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED) ? FluidState.SOURCE : FluidState.EMPTY;
    }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return getShape(state, level, pos, ctx);
    }

    /** Stand-in for {@code BlockBehaviour.Properties}: the settings a block is built with. */
    public static class Properties {
        float destroyTime, explosionResistance;
        boolean hasCollision = true, canOcclude = true, isAir, replaceable, requiresCorrectTool, noLootTable;
        SoundType soundType = SoundType.STONE;
        MapColor mapColor = MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties sound(SoundType s) { soundType = s; return this; }
        public Properties mapColor(MapColor c) { mapColor = c; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectTool = true; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
    }
}
