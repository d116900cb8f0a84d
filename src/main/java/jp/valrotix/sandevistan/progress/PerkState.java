/*
 * Holds runtime perk state for each player in a static HashMap keyed by UUID. of creates an entry
 * on first use and remove drops it. The fields are public and mutable, and other code reads and
 * writes them directly. Most long fields are game times compared against the current time as
 * expiry, cooldown or last-event stamps. Nothing in this class serializes the map, and the map has
 * no locking.
 */
package jp.valrotix.sandevistan.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** プレイヤーごとの perk ランタイム状態(非シリアライズ、UUID map)。 */
public final class PerkState {
    /**
     * Entries stay here until remove is called for that UUID.
     */
    private static final Map<UUID, PerkState> STATE = new HashMap<>();

    public static PerkState of(Player p) {
        // A new entry starts with full stamina and every other field at its initializer.
        return STATE.computeIfAbsent(p.getUUID(), u -> new PerkState());
    }

    public static void remove(UUID u) {
        STATE.remove(u);
    }

    // ---- 汎用 ----
    public long combatUntil; // 戦闘状態の終了時刻
    /**
     * Starts at -1000 instead of 0, as medicalUsedAt does.
     */
    public long bigHealAt = -1000L;
    public long attackAt; // 最終近接攻撃
    public float attackStrength = 1f;
    public long lastHitBy; // 最後に被弾した time

    // ---- スタミナ ----
    public float stamina = PerkStamina.MAX;
    public float pendingGrant;
    public long lastStateSent; // 最後にクライアントへ送った time
    public double adrenaline;
    public long adrenalineHoldUntil;
    public long kineticUntil;
    public long clapbackNext;
    public long slamNext;

    // ---- モード ----
    public long rushOfBloodUntil;
    public long ripMeleeUntil, ripShotgunUntil;
    public boolean wasBlocking; // ブロック立ち上がり検出
    public long tackleUntil, tackleNext; // タックル継続 / 次タックルまで
    public long dashUntil, dashAt; // ダッシュ継続終了 / 最終発動
    public boolean airDashUsed; // 空中ダッシュ:1回限り
    public long slideUntil, slideNext;
    public long highNoonUntil;
    public int rinseStacks;
    public int sharpStacks;
    public long sharpUntil;
    public int saltTarget = -1;
    public int saltHits;
    public float saltTotal;
    public long swapAt;
    public Object lastHeld;
    public long submachineUntil;
    public long bladeBlockAt;
    public long counterUntil;
    public long flashOfSteelUntil;
    public boolean wasPassenger;
    public long stuntUntil;
    public int pyroStacks;
    public long pyroUntil;
    public int lightningStacks;
    public long lightningUntil;
    public boolean sandeWas;
    public long empAt = -1L; // EMP予約時刻(-1=なし)
    public long furyUntil;
    public long lastEdgeOver;
    public long getawayUntil;
    public int getawayStacks;
    public long creepingUntil;
    public boolean focusActive; // フォーカス実行中
    public long focusUntil; // フォーカスの終了時刻
    public long focusNext; // 次回フォーカス可能時刻
    public int noSweatStacks;
    public boolean crouchSprint;
    public boolean camoWas;
    public long gagUntil;
    public long spottedAt;
    public int sleightStacks;
    public long sleightUntil;
    public boolean payItForward;
    public long sensoryNext;
    public boolean overclock; // オーバークロック稼働中
    public long overclockUntil;
    public long overclockNext; // 次回再起動可能時刻
    public long terminalUntil;
    public int mlStacks;
    public long mlUntil;
    public int jailbreakCharge;
    public boolean mantisCharged;
    public long dataTunnelTick;
    /**
     * Final list: callers change its contents in place rather than replace it.
     */
    public final List<Integer> dataTunnelHit = new ArrayList<>();
    public float grenadeCharges = -1f; // -1=未初期化
    public float launcherCharges = -1f; // -1=未初期化
    public boolean kerenWas;
    public boolean airKeren;
    public long finisherNext;
    public double thunderBonus;
    public long medicalUsedAt = -1000L;
    public boolean medicalLast;
    public long aiasUntil;
    public boolean focusSlow;
    /**
     * Null on a new state until a first position is stored.
     */
    public net.minecraft.world.phys.Vec3 carLast; // 位置差分で速度算出
    public double carSpeed;
}
