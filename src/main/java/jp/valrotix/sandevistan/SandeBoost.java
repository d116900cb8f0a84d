/*
 * Supplies per-variant multipliers for bullet, melee and fire effects. The server reads the
 * variant currently running, the client reads the installed variant, and both return 1.0 when
 * nothing is active.
 */
package jp.valrotix.sandevistan;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** サンデビスタンの力を一元化する。実効値 = 本来値×倍率。 */
public final class SandeBoost {
    public static final int BULLET = 0;
    public static final int MELEE = 1;
    public static final int FIRE = 2;

    // 各型の倍率 {BULLET, MELEE, FIRE}。Dynalar が最弱、David が最強。
    static final double[] DYNALAR = {1.0, 1.5, 1.25};
    static final double[] APOGEE = {1.6, 2.0, 1.5};
    static final double[] DAVID = {2.5, 3.0, 2.0};

    private SandeBoost() {
    }

    /**
     * Maps David to DAVID, the standard and debug types to APOGEE, and every other type to
     * DYNALAR; the kind index must be 0 to 2.
     */
    static double[] of(CyberwareData.Type type) {
        if (type == CyberwareData.Type.DAVID_SANDEVISTAN) return DAVID;
        if (type == CyberwareData.Type.SANDEVISTAN || type == CyberwareData.Type.DEBUG_SANDEVISTAN) return APOGEE;
        return DYNALAR;
    }

    /** サーバー用: 発動中の型から倍率を返す。発動していなければ 1.0。 */
    public static double get(ServerPlayer player, int kind) {
        CyberwareData.Type type = NewSandevistanRuntime.activeType(player);
        // E.g. an active David with MELEE yields DAVID[1] = 3.0.
        return type == null ? 1.0 : of(type)[kind];
    }

    /** クライアント用: 有効時は装着中の型の倍率、無効時は 1.0 を返す。 */
    public static double client(Player player, boolean active, int kind) {
        if (!active) return 1.0;
        return of(installedType(player, true))[kind];
    }

    static CyberwareData.Type installedType(Player player, boolean clientSide) {
        // Types are checked in this order, so the first installed variant wins; a check that
        // throws is skipped, and if none is found Dynalar is assumed.
        for (CyberwareData.Type type : new CyberwareData.Type[]{
                CyberwareData.Type.DEBUG_SANDEVISTAN,
                CyberwareData.Type.DAVID_SANDEVISTAN,
                CyberwareData.Type.SANDEVISTAN,
                CyberwareData.Type.DYNALAR_SANDEVISTAN}) {
            try {
                if (clientSide
                        ? CyberwareData.clientInstalled(player, type)
                        : CyberwareData.installed(player, type)) {
                    return type;
                }
            } catch (Throwable ignored) {
            }
        }
        return CyberwareData.Type.DYNALAR_SANDEVISTAN;
    }
}
