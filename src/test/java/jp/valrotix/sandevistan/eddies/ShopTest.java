/*
 * Spawns a ripperdoc and interacts with it to open the shop screen. It reads the screen's private
 * entries by reflection and matches them one by one against Shop.listing by price, item with
 * components, and count. It then sends two Buy packets for the first offer. The first, with the
 * balance one short, must leave both balance and inventory unchanged; the second, with five to
 * spare, must take the price and give the stack.
 */
package jp.valrotix.sandevistan.eddies;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.RipperdocEntity;
import jp.valrotix.sandevistan.client.ShopScreen;
import jp.valrotix.sandevistan.progress.PlayerReady;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Shops: a vendor's offers reach the client on interact; Buy takes the price and gives the item, or is refused. */
class ShopTest {

    @Test
    void interactingOpensTheShopAndBuyingPaysForTheItem() throws ReflectiveOperationException {
        Host host = PlayerReady.host();
        ServerPlayer p = host.player;
        // An empty inventory lets countItem measure only what the purchase gives.
        p.getInventory().clearContent();
        String out = host.run("spawn ripperdoc 1 0 1");
        int id = Integer.parseInt(out.replaceAll("(?s).*spawned (\\d+).*", "$1"));
        RipperdocEntity doc = (RipperdocEntity) host.level.getEntity(id);
        host.run("interact " + id);

        assertTrue(Minecraft.getInstance().screen instanceof ShopScreen);
        Field f = ShopScreen.class.getDeclaredField("entries");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<EddieNet.Entry> offered = (List<EddieNet.Entry>) f.get(Minecraft.getInstance().screen);
        List<EddieNet.Entry> listing = Shop.listing(doc);
        assertFalse(offered.isEmpty());
        assertEquals(listing.size(), offered.size());
        for (int i = 0; i < listing.size(); i++) {
            assertEquals(listing.get(i).price(), offered.get(i).price());
            assertTrue(ItemStack.isSameItemSameComponents(listing.get(i).stack(), offered.get(i).stack()));
            assertEquals(listing.get(i).stack().getCount(), offered.get(i).stack().getCount());
        }

        int index = 0;
        EddieNet.Entry entry = offered.get(index);
        // Tierable stacks cost tierPrice at tier 0, others their listed price, which must match
        // what the server charges.
        long price = Shop.tierable(entry.stack()) ? Shop.tierPrice(entry.price(), 0) : entry.price();
        Eddies.set(p, price - 1);
        // The checks right after rely on the packet being handled before sendToServer returns.
        PacketDistributor.sendToServer(new EddieNet.Buy(id, index, 1));
        assertEquals(price - 1, Eddies.balance(p));
        assertEquals(0, p.getInventory().countItem(entry.stack().getItem()));

        Eddies.set(p, price + 5);
        PacketDistributor.sendToServer(new EddieNet.Buy(id, index, 1));
        // A balance of price + 5 less the price leaves exactly 5.
        assertEquals(5, Eddies.balance(p));
        assertEquals(entry.stack().getCount(), p.getInventory().countItem(entry.stack().getItem()));
        Minecraft.getInstance().setScreen(null);
        doc.discard();
    }
}
