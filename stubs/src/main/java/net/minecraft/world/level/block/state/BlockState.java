package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for Minecraft's {@code BlockState}: a block with one value for each of its properties.
 * States are shared: {@link #setValue} returns the one state object with that combination.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean is(Holder<Block> holder) { return holder.value() == owner; }

    public Collection<Property<?>> getProperties() { return owner.getStateDefinition().getProperties(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (!p.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner + ", it is not an allowed value");
        if (value.equals(values.get(p))) return this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(p, value);
        return owner.getStateDefinition().state(next);
    }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectTool; }
    /** Each horizontal direction value is turned; a horizontal axis swaps on a quarter turn. */
    public BlockState rotate(Rotation r) { return map(v -> v instanceof Direction d && d.getAxis().isHorizontal() ? r.rotate(d)
            : v instanceof Direction.Axis a && a.isHorizontal() && (r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90)
            ? (a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X) : v); }
    /** Each direction value is mirrored. */
    public BlockState mirror(Mirror m) { return map(v -> v instanceof Direction d ? m.mirror(d) : v); }
    /**
     * Minecraft's base block leaves a state unchanged on rotate and mirror, each block turning its
     * own properties; here every direction and axis value is mapped generically.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private BlockState map(java.util.function.UnaryOperator<Comparable<?>> f) {
        BlockState s = this;
        for (Property p : getProperties()) {
            Comparable<?> v = f.apply(values.get(p));
            if (p.getPossibleValues().contains(v)) s = s.setValue(p, (Comparable) v);
        }
        return s;
    }
    public boolean isAir() { return owner.properties().isAir; }
    public boolean canBeReplaced() { return owner.properties().replaceable; }
    /**
     * Derived from the replaceable and collision settings; Minecraft computes it from the block's
     * shape instead.
     */
    public boolean isSolid() { return !canBeReplaced() && owner.properties().hasCollision; }
    public boolean blocksMotion() { return isSolid(); }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return owner.properties().hasCollision ? owner.getCollisionShape(this, level, pos, ctx) : Shapes.empty();
    }
    /** True when the collision shape is the full block (faces are not told apart). */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return getCollisionShape(level, pos).toAabbs().equals(Shapes.block().toAabbs());
    }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return owner.properties().canOcclude && isFaceSturdy(level, pos, Direction.UP); }

    // Entry points for the game's part: they call the block's own (overridable) behaviour.
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public void onRemove(Level level, BlockPos pos, BlockState next, boolean moved) { owner.onRemove(this, level, pos, next, moved); }

    @Override public String toString() {
        String id = String.valueOf(owner.builtInRegistryHolder().getRegisteredName());
        if (values.isEmpty()) return "Block{" + id + "}";
        return "Block{" + id + "}" + getProperties().stream().map(p -> p.getName() + "=" + name(p)).collect(Collectors.joining(",", "[", "]"));
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String name(Property p) { return p.getName((Comparable) values.get(p)); }
}
