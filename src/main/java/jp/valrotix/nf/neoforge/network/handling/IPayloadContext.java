package jp.valrotix.nf.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler gets besides the payload: the work queue and the player. */
public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The sender on the server, the local player on the client. */
    Player player();
}
