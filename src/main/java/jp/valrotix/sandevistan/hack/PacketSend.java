package jp.valrotix.sandevistan.hack;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Thin server-side sender helpers for the netrunning payloads. */
public final class PacketSend {
    private PacketSend() {
    }

    public static void uploadState(ServerPlayer player, String hackId, int progress, int cancelWindow) {
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.UploadState(hackId, progress, cancelWindow));
    }

    public static void hackSync(ServerPlayer player, List<String> known, int breach, List<String> savedSlots) {
        // known is snapshotted with List.copyOf, which also rejects null entries; savedSlots goes
        // out as passed.
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.HackSync(List.copyOf(known), breach, savedSlots));
    }

    public static void breachStart(ServerPlayer player, BreachGame.Board board, int secs) {
        // The board is sent as its grid, target and buffer, plus secs.
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.BreachStart(board.grid(), board.target(), board.buffer(), secs));
    }

    public static void breachEnd(ServerPlayer player, boolean won) {
        jp.valrotix.nf.neoforge.network.PacketDistributor.sendToPlayer(player, new HackNetwork.BreachEnd(won));
    }
}
