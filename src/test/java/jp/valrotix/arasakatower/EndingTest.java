/*
 * Walks the tower's ending. A finished dialogue counts only when the player talks to Yorinobu from
 * within reach, and Yorinobu returns to his seat when moved. A counted dialogue starts a fade and
 * later puts the player in the lobby with the tower completed. The reaper_route advancement comes
 * later, with the MISSION COMPLETE title.
 */
package jp.valrotix.arasakatower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.arasakatower.client.DialogueScreen;
import jp.valrotix.arasakatower.client.FadeOverlay;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class EndingTest {
    @AfterEach
    void leave() {
        TowerFixture.leave();
    }

    /** What the fade overlay paints over the screen this frame (its colours, alpha in the top byte). */
    private static List<Integer> fade() {
        // Each colour passed to fill during one overlay render is kept, so an empty list means the
        // overlay painted nothing.
        List<Integer> fills = new ArrayList<>();
        FadeOverlay.render(new GuiGraphics() {
            @Override
            public void fill(int x1, int y1, int x2, int y2, int color) {
                fills.add(color);
            }
        }, DeltaTracker.ONE);
        return fills;
    }

    @Test
    void talkingToYorinobuRunsTheDialogueThenTheFadeTheLobbyAndTheAdvancement() {
        Host host = TowerFixture.player();
        TowerData.Tower tower = TowerFixture.build(host, -10000, -6000);
        YorinobuEntity yorinobu = host.level.getEntitiesOfClass(YorinobuEntity.class, tower.placement.bounds()).get(0);
        AdvancementHolder reaper = host.server.getAdvancements().get(ResourceLocation.fromNamespaceAndPath("arasakatower", "reaper_route"));

        // A finished dialogue sent from outside his reach is ignored.
        host.run("interact " + yorinobu.getId());
        // Twice LINES clicks are enough to run the whole dialogue to its end.
        for (int i = 0; i < 2 * DialogueScreen.LINES; i++) host.run("click");
        host.tick(1);
        // No fade after a tick shows the out-of-reach finish was dropped.
        assertTrue(fade().isEmpty());

        BlockPos seat = yorinobu.blockPosition();
        // Pushed 3 blocks east of his seat, he must be back on that same block a tick later.
        yorinobu.moveTo(seat.getX() + 3.5, seat.getY(), seat.getZ() + 0.5, 0.0F, 0.0F);
        host.tick(1);
        assertEquals(seat, yorinobu.blockPosition());
        // The player stands 2.5 blocks north of the seat, within reach.
        host.run("tp " + (seat.getX() + 0.5) + " " + seat.getY() + " " + (seat.getZ() - 2.5));
        assertTrue(host.run("interact " + yorinobu.getId()).contains("screen: DialogueScreen"));
        assertInstanceOf(DialogueScreen.class, Minecraft.getInstance().screen);
        for (int i = 0; i < 2 * DialogueScreen.LINES; i++) host.run("click");
        // The last click closes the dialogue screen.
        assertNull(Minecraft.getInstance().screen);
        host.tick(1);
        assertFalse(fade().isEmpty());

        // 69 more ticks, 70 in all after the dialogue, land the player on lobbyReturn and complete
        // the tower, but not the advancement yet.
        host.tick(69);
        assertEquals(TowerFixture.at(tower, TowerBuilder.blueprint().lobbyReturn), host.player.blockPosition());
        assertTrue(tower.completed);
        assertFalse(host.player.getAdvancements().getOrStartProgress(reaper).isDone());
        // The advancement is granted only with the MISSION COMPLETE title, within the next 60
        // ticks.
        assertTrue(host.run("tick 60").contains("[title] MISSION COMPLETE"));
        assertTrue(host.player.getAdvancements().getOrStartProgress(reaper).isDone());
    }
}
