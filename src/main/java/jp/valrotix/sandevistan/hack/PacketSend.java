package jp.valrotix.sandevistan.hack;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Thin server-side sender helpers for the netrunning payloads. */
public final class PacketSend {
    private PacketSend() {
    }

    public static void uploadState(ServerPlayer player, String hackId, int total, int left) {
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.UploadState(hackId, total, left));
    }

    public static void hackSync(ServerPlayer player, List<String> slots, int trace, List<String> cooldowns) {
        // slots is snapshotted with List.copyOf, which also rejects null entries; cooldowns goes
        // out as passed.
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.HackSync(List.copyOf(slots), trace, cooldowns));
    }

    public static void breachStart(ServerPlayer player, BreachGame.Board board, int timeTicks) {
        // The board is sent as its grid, target and buffer, plus timeTicks.
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.BreachStart(board.grid(), board.target(), board.buffer(), timeTicks));
    }

    public static void breachEnd(ServerPlayer player, boolean won) {
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.BreachEnd(won));
    }
}
