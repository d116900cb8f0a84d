/*
 * Maps a placed tower between its schematic view coordinates and the world, given an origin block
 * and a yaw rotation. toWorld mirrors view x, shifts by the reference point (AX, AZ), rotates and
 * adds the origin. toView runs those steps backwards with the inverse rotation. The bounds, box
 * and position helpers are built on these two. transform and yaw apply the same mirror and
 * rotation to block states and angles.
 */
package jp.valrotix.arasakatower;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * View = 塔の schematic 座標。
 * world = origin + rotate(x をミラーした view) のヨー回転。
 */
public record TowerPlacement(BlockPos origin, Rotation rotation) {

    // schematic 座標の基準点。
    private static final int AX = 23;
    private static final int AZ = -9;

    /**
     * Picks the rotation from the direction the player faces; SOUTH and any other value, UP or
     * DOWN included, fall through to NONE.
     */
    public static TowerPlacement facingPlayer(BlockPos base, Direction playerFacing) {
        Rotation r = switch (playerFacing) {
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            default -> Rotation.NONE;
        };
        return new TowerPlacement(base, r);
    }

    /**
     * Undoes a rotation for toView: the two quarter turns swap with each other, while NONE and
     * CLOCKWISE_180 are their own inverse.
     */
    private static Rotation inverse(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rotation;
        };
    }

    /** view → ワールド座標。 */
    public BlockPos toWorld(int vx, int vy, int vz) {
        // x をミラーしてから基準点を引き、回転する
        int viewBaseX = (TowerBlueprint.W - 1) - vx;
        // Example with rotation NONE: vx = W-24 mirrors to viewBaseX 23, so rx = 0, and vz = -9
        // gives rz = 0, so that view column lands exactly on origin.
        int rx = viewBaseX - AX;
        int rz = vz - AZ;
        BlockPos rotated = new BlockPos(rx, vy, rz).rotate(rotation);
        return origin.offset(rotated);
    }

    /** ワールド座標 → view 座標 [vx, vy, vz]。 */
    public int[] toView(BlockPos world) {
        BlockPos r = world.subtract(origin).rotate(inverse(rotation));
        // ミラーを元に戻す
        int viewBaseX = AX + r.getX();
        return new int[]{(TowerBlueprint.W - 1) - viewBaseX, r.getY(), AZ + r.getZ()};
    }

    public boolean contains(BlockPos world) {
        int[] v = toView(world);
        // Y may reach one layer below the schematic floor (-1), and z starts at ZMIN rather than
        // 0; every upper bound is exclusive.
        return v[0] >= 0 && v[0] < TowerBlueprint.W && v[1] >= -1 && v[1] < TowerBlueprint.H
            && v[2] >= TowerBlueprint.ZMIN && v[2] < TowerBlueprint.D;
    }

    /** view-AABB（境界含む）に入るか。 */
    public boolean inViewBox(BlockPos world, int x1, int y1, int z1, int x2, int y2, int z2) {
        int[] v = toView(world);
        return v[0] >= x1 && v[0] <= x2 && v[1] >= y1 && v[1] <= y2 && v[2] >= z1 && v[2] <= z2;
    }

    public Vec3 feet(int[] v) {
        return Vec3.atBottomCenterOf(toWorld(v[0], v[1], v[2]));
    }

    public float yaw(float playerYaw) {
        float offset = switch (rotation) {
            case CLOCKWISE_90 -> 90f;
            case CLOCKWISE_180 -> 180f;
            case COUNTERCLOCKWISE_90 -> 270f;
            default -> 0f;
        };
        // Negates the player yaw and adds this placement's quarter-turn offset, then wraps the sum
        // into the -180..180 degree range.
        return Mth.wrapDegrees(-playerYaw + offset);
    }

    /** view 状態 → ワールド状態（schematic と同じミラー＋回転を適用）。 */
    public BlockState transform(BlockState state) {
        // Mirror first, then rotate, in the same order as toWorld, so block facings agree with the
        // mirrored and rotated positions.
        return state.mirror(Mirror.FRONT_BACK)
                .rotate(rotation);
    }

    /** 塔の設置範囲（ワールドAABB）。 */
    public AABB bounds() {
        // 塔の範囲より1ブロック大きいbounds
        BlockPos a = toWorld(0, 0, TowerBlueprint.ZMIN);
        BlockPos c = toWorld(TowerBlueprint.W - 1, TowerBlueprint.H - 1, TowerBlueprint.D - 1);
        // The AABB constructor orders the two corners whatever the rotation. expandTowards then
        // grows only the positive side by one block, and inflate adds a one-block margin on every
        // side.
        return new AABB(Vec3.atLowerCornerOf(a), Vec3.atLowerCornerOf(c))
                .expandTowards(1, 1, 1)
                .inflate(1.0);
    }

    /** view の境界ボックスをワールドのAABBに（回転を考慮して実際のbounds）。 */
    public AABB viewBox(int x1, int y1, int z1, int x2, int y2, int z2) {
        BlockPos a = toWorld(x1, y1, z1);
        BlockPos b = toWorld(x2, y2, z2);
        // Taking the min and max per axis keeps the box valid under any rotation, and the +1 on
        // each max side covers the far block completely.
        return new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
    }

    /** 塔の中心（world）。 */
    public Vec3 center() {
        // Returns the block centre of the fixed view position (23, 60, 23), passed through the
        // same mirror and rotation.
        return Vec3.atCenterOf(toWorld(23, 60, 23));
    }
}
