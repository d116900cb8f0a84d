/*
 * Public wrappers that give code outside this package TimeSkip's before-tick snapshot and
 * scaled-change helpers, with the snapshot map owned by the caller.
 */
package jp.valrotix.sandevistan.hack;

import java.util.Map;

import net.minecraft.world.entity.Entity;

/**
 * {@link TimeSkip} のパッケージ内補助メソッドを公開する。
 */
public final class TimeSkipAccess {

    private TimeSkipAccess() {}

    public static void savePre(Map<Entity, double[]> map, Entity e) {
        TimeSkip.savePre(map, e);
    }

    public static void applyScaled(Map<Entity, double[]> map, Entity e, double scale) {
        TimeSkip.applyScaled(map, e, scale);
    }
}
