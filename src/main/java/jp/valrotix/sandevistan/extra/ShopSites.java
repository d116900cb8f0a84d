/*
 * Reports a spot as blocked if it lies inside a city, or if any point 10 blocks away along the
 * four horizontal axes does. It is also blocked if the block under it is one of a set of road or
 * path surfaces.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.sandevistan.city.CityGen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ShopSites {

    private ShopSites() {
    }

    public static boolean blocked(ServerLevel level, int x, int y, int z) {
        try {
            if (CityGen.inCity(level, x, z)
                    || CityGen.inCity(level, x + 10, z) || CityGen.inCity(level, x - 10, z)
                    || CityGen.inCity(level, x, z + 10) || CityGen.inCity(level, x, z - 10)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // The floor is the block directly below the given y.
        BlockState floor = level.getBlockState(new BlockPos(x, y - 1, z));
        return floor.is(Blocks.DIRT_PATH) || floor.is(Blocks.BLACK_CONCRETE)
                || floor.is(Blocks.GRAY_CONCRETE) || floor.is(Blocks.SMOOTH_STONE)
                || floor.is(Blocks.POLISHED_ANDESITE) || floor.is(Blocks.YELLOW_CONCRETE)
                || floor.is(Blocks.WHITE_CONCRETE) || floor.is(Blocks.GRAVEL)
                || floor.is(Blocks.COBBLESTONE) || floor.is(Blocks.STONE_BRICKS);
    }
}
