/*
 * Checks the fixer phone over its client and server packets. press() sends a PhoneNet.Action and
 * returns PhoneClient's snapshot only if the version moved during the send, so a null means no
 * sync came back. The tests cover the story handing out the phone, the phone's use opening its
 * screen, story accept and abandon, buying and calling a car, choosing a lifepath, fixer gig
 * offers and travel between map terminals. State is set and read through persistent-data keys on
 * the shared player. Lifepath keys are put back afterwards, so later ticks do not move the player.
 */
package jp.valrotix.sandevistan.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.extra.Cars;
import jp.valrotix.sandevistan.extra.ExtraContent;
import jp.valrotix.sandevistan.extra.Lifepath;
import jp.valrotix.sandevistan.phone.PhoneNet;
import jp.valrotix.sandevistan.wanted.WantedAttachments;
import jp.valrotix.sandevistan.wanted.WantedData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The story's fixer phone: given after the story's wait, opened by its use, and driven by its actions. */
class PhoneTest {
    /** What the phone's buttons send, and the snapshot that comes back to the client. */
    static CompoundTag press(int action, int arg) {
        // The version before sending; a non-null result requires the reply to have reached the
        // client before sendToServer returns.
        long seen = PhoneClient.version;
        PacketDistributor.sendToServer(new PhoneNet.Action(action, arg));
        return PhoneClient.version > seen ? PhoneClient.state : null;
    }

    @Test
    void thePhoneIsGivenAfterTheFirstMinuteAndItsUseOpensThePhone() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        host.run("close");
        p.getInventory().clearContent();
        // The story_phone flag is removed, so the story can hand the phone out again.
        p.getPersistentData().remove("sandevistan.story_phone");
        p.tickCount = 1000;
        host.run("tick 20");
        // At tickCount 1000 plus 20 ticks there is no phone yet; at 1201 the next 20 ticks give
        // it.
        assertFalse(p.getInventory().contains(new ItemStack(ExtraContent.FIXER_PHONE)), "not before the first minute");
        p.tickCount = 1201;
        String out = host.run("tick 20");
        assertTrue(p.getInventory().contains(new ItemStack(ExtraContent.FIXER_PHONE)));
        // The story's contact message shows in the tick output.
        assertTrue(out.contains("story.sandevistan.contact"), out);

        long seen = PhoneClient.version;
        host.run("hold fixer_phone");
        assertTrue(host.run("use").contains("screen: PhoneScreen"));
        assertTrue(PhoneClient.version > seen, "the snapshot came back");
        // The snapshot's eddies match the server's balance.
        assertEquals(Eddies.balance(p), PhoneClient.state.getLong("eddies"));
        host.run("close");
    }

    @Test
    void jobsCarsAndTheLifepathChangeTheStoryStateAndTheSyncComesBack() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        CompoundTag d = p.getPersistentData();
        host.run("tick 100");                     // the world's first city is placed by now
        // nearest gives the x and z of the nearest city.
        int[] city = CityGen.nearest(host.level, p.getBlockX(), p.getBlockZ());
        assertNotNull(city);
        p.teleportTo(city[0] + 0.5, 0.0, city[1] + 0.5);
        // With the phone held and the story off, arriving in the city sets story_city.
        d.putBoolean("sandevistan.story_phone", true);
        d.putBoolean("sandevistan.story_on", false);
        host.run("tick 40");                      // the story sees the player arrive in the city
        assertTrue(d.getBoolean("sandevistan.story_city"));

        // ACCEPT turns the story on; the snapshot shows it on and carries the server's story_x.
        CompoundTag state = press(PhoneNet.ACCEPT, 0);
        assertTrue(d.getBoolean("sandevistan.story_on"));
        assertTrue(state.getBoolean("on"));
        assertEquals(d.getInt("sandevistan.story_x"), state.getInt("x"));
        // ABANDON turns it off again, on both sides.
        assertFalse(press(PhoneNet.ABANDON, 0).getBoolean("on"));
        assertFalse(d.getBoolean("sandevistan.story_on"));

        // No cars owned, and exactly car 0's price added, so the buy can be afforded whatever the
        // balance was.
        d.putLong("sandevistan.cars_owned", 0L);
        Eddies.add(p, Cars.PRICE[0]);
        long before = Eddies.balance(p);
        state = press(PhoneNet.BUY, 0);
        // owned goes from 0 to 1 after buying car 0, and the price comes off the balance.
        assertEquals(1L, state.getLong("owned"));
        assertEquals(before - Cars.PRICE[0], state.getLong("eddies"));
        assertEquals(0, state.getInt("sel"));
        // A second BUY of the same car leaves owned at 1 and the balance unchanged.
        assertEquals(1L, press(PhoneNet.BUY, 0).getLong("owned"), "an owned car is not bought twice");
        assertEquals(before - Cars.PRICE[0], Eddies.balance(p));
        // The player moves 40 blocks away; CALL must bring the car within 6 blocks (36 is 6
        // squared).
        p.teleportTo(p.getX() + 40, 0.0, p.getZ());
        press(PhoneNet.CALL, 0);
        assertTrue(host.level.getEntity(d.getUUID("sandevistan.car")).distanceToSqr(p) < 36, "the car came to the player");

        // A copy of the data before the lifepath keys are cleared, for restoring them below.
        CompoundTag kept = d.copy();
        d.remove(Lifepath.KEY);
        d.remove(Lifepath.DECLINED);
        // Argument 2 sets "corpo"; a later argument 0 does not replace it.
        PacketDistributor.sendToServer(new PhoneNet.Action(PhoneNet.LIFEPATH, 2));
        assertEquals("corpo", Lifepath.of(p));
        PacketDistributor.sendToServer(new PhoneNet.Action(PhoneNet.LIFEPATH, 0));
        assertEquals("corpo", Lifepath.of(p), "a set lifepath stays");
        // A chosen lifepath would send the player to its start on a later tick: put it back as it was.
        for (String key : new String[] {Lifepath.KEY, Lifepath.DECLINED}) {
            // Each key returns as it was, or is removed if it was absent.
            if (kept.contains(key)) d.put(key, kept.get(key)); else d.remove(key);
        }
    }

    @Test
    void gigOffersAreTakenDeclinedAndQuit() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        CompoundTag d = p.getPersistentData();
        d.putBoolean("sandevistan.story_phone", true);
        // Notifications are on and no offers are pending.
        d.remove("sande_notify_off");
        d.remove("sande_gig_offers");
        // Up to 6 rounds of 200 ticks, until two offers are waiting.
        for (int i = 0; i < 6 && d.getList("sande_gig_offers", 10).size() < 2; i++) {
            d.putLong("sande_fixer_next", 0L);    // the fixers' next mail is due
            host.run("tick 200");
        }
        assertEquals(2, press(PhoneNet.SYNC, 0).getList("offers", 10).size());

        // Declining offer 1 leaves one offer; accepting offer 0 moves it into gigs; abandoning
        // index gigs, the new last gig, takes it out again.
        CompoundTag state = press(PhoneNet.GIG_DECLINE, 1);
        assertEquals(1, state.getList("offers", 10).size());
        int gigs = state.getList("gigs", 10).size();
        state = press(PhoneNet.GIG_ACCEPT, 0);
        assertEquals(0, state.getList("offers", 10).size());
        assertEquals(gigs + 1, state.getList("gigs", 10).size());
        assertEquals(gigs, press(PhoneNet.GIG_ABANDON, gigs).getList("gigs", 10).size());
    }

    @Test
    void aTerminalTappedWithARightClickOpensTheMapWhoseTravelPinCarriesThePlayer() {
        Host host = Host.shared();
        ServerPlayer p = host.player;
        Minecraft.getInstance().setScreen(null);
        host.run("tick 100");                     // Night City's first tile is placed by now
        // The wanted level is cleared, and sande_term_until removed so no terminal counts as
        // tapped.
        WantedAttachments.set(p, WantedData.CLEAR);
        p.getPersistentData().remove("sande_term_until");
        host.run("key key.sandevistan.map");     // the phone's map: its travel pins are the terminals
        MapScreen map = (MapScreen) Minecraft.getInstance().screen;
        // The map places its pins only when rendered.
        map.render(new GuiGraphics(), 0, 0, 0.0F);
        // Travel pins (travel of 0 or more) that lie inside Night City.
        List<MapScreen.Pin> placed = map.pins.stream().filter(q -> q.travel() >= 0
                && CityGen.inNightCity(host.level, (int) q.x(), (int) q.z())).toList();
        // Two terminals of one tile: a pin's travel id is its tile's slot * 256 + its number.
        MapScreen.Pin from = placed.stream().filter(q -> placed.stream().anyMatch(o -> o != q && o.travel() >> 8 == q.travel() >> 8))
                .findFirst().orElseThrow();
        // Another pin whose travel id has the same tile, travel >> 8.
        MapScreen.Pin to = placed.stream().filter(o -> o != from && o.travel() >> 8 == from.travel() >> 8).findFirst().orElseThrow();
        // A pin clicked with no tapped terminal answers with need_terminal.
        assertTrue(clickPin(host, to).contains("map.sandevistan.need_terminal"), "no travel without a tapped terminal");
        Minecraft.getInstance().setScreen(null);

        // Just north of the first terminal, facing it (south), once its street is built.
        int tx = (int) Math.floor(from.x()), tz = (int) Math.floor(from.z()), street = CityGen.streetLevel(host.level, tx, tz);
        // tz - 1.5 puts the player one block north of the terminal; a yaw of 0 faces south.
        p.teleportTo(tx + 0.5, street, tz - 1.5);
        p.setYRot(0.0F);
        p.setXRot(0.0F);
        // Ticks up to 60 times 20 until a sea lantern stands one above the street at the terminal.
        for (int i = 0; i < 60 && !host.level.getBlockState(new BlockPos(tx, street + 1, tz)).is(Blocks.SEA_LANTERN); i++) host.run("tick 20");
        // A right click at the terminal taps it and opens the map.
        assertTrue(host.run("mouse right").contains("screen: MapScreen"), "the tap opens the map");
        clickPin(host, to);
        for (int i = 0; i < 60 && p.distanceToSqr(to.x(), street, to.z()) > 9; i++) host.run("tick 20");   // it lands once built
        // Within 3 blocks (9 is 3 squared) of the other terminal.
        assertTrue(p.distanceToSqr(to.x(), street, to.z()) <= 9, "the player landed by the other terminal");
    }

    /** Clicks the open map's pin where the map draws it. */
    private static String clickPin(Host host, MapScreen.Pin pin) {
        MapScreen map = (MapScreen) Minecraft.getInstance().screen;
        map.render(new GuiGraphics(), 0, 0, 0.0F);   // the map lays itself out as it is drawn
        // sx and sy turn the pin's world x and z into screen coordinates, rounded for the click
        // command.
        return host.run("click " + Math.round(map.sx(pin.x())) + " " + Math.round(map.sy(pin.z())));
    }
}
