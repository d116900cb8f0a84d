package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Stand-in for Minecraft's {@code VoxelShape}: a union of boxes in block-local units. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public double min(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.choose(b.minX, b.minY, b.minZ)).min().orElse(Double.POSITIVE_INFINITY);
    }
    public double max(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.choose(b.maxX, b.maxY, b.maxZ)).max().orElse(Double.NEGATIVE_INFINITY);
    }
    /** The box around every part; throws on an empty shape. */
    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return boxes.stream().reduce(AABB::minmax).orElseThrow();
    }
}
