package jp.valrotix.sandevistan;

import jp.valrotix.sandevistan.client.LifepathScreen;
import jp.valrotix.sandevistan.extra.Lifepath;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import standin.Host;

/**
 * Before each test the shared program's player has answered the lifepath question (declined it),
 * as a player does at the start: unanswered, its picker opens again every 200 ticks and takes the
 * keys and clicks of whichever test runs then. The picker's own tests clear the answer first.
 */
public class AnsweredLifepath implements BeforeEachCallback {
    @Override
    public void beforeEach(ExtensionContext context) {
        ServerPlayer p = Host.shared().player;
        if (p != null && !Lifepath.chosen(p)) Lifepath.decline(p);
        if (Minecraft.getInstance().screen instanceof LifepathScreen) Minecraft.getInstance().setScreen(null);
    }
}
