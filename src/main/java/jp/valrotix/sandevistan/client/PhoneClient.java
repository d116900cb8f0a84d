package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.phone.PhoneNet;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/** Client cache and apply of the phone snapshot; interactions are sent as PhoneNet.Action. */
public final class PhoneClient {
    private PhoneClient() {}

    static CompoundTag state = new CompoundTag();
    /** Bumped on every applied snapshot so screens pick up pushed state changes. */
    static long version = 0L;

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // Action(0, 0) goes to the server before the screen opens; the screen is also built with
        // 0.
        send(0, 0);
        mc.setScreen(new PhoneScreen(0));
    }

    static void send(int op, int arg) {
        PacketDistributor.sendToServer(new PhoneNet.Action(op, arg));
    }

    public static void apply(CompoundTag state) {
        // The cached tag is replaced, not merged: keys absent from a snapshot are gone after this.
        PhoneClient.state = state;
        version++;
        if (state.getBoolean("lifepath_pick")) {
            // Force-open the picker whenever the server flags the lifepath as unset.
            Minecraft mc = Minecraft.getInstance();
            // The instanceof check keeps repeated snapshots from reopening the picker and
            // resetting it.
            if (!(mc.screen instanceof LifepathScreen)) mc.setScreen(new LifepathScreen());
        }
        // If both flags are set, the map opens last and replaces the picker.
        if (state.getBoolean("open_map")) {
            // The server asked to show the map.
            Minecraft mc = Minecraft.getInstance();
            if (!(mc.screen instanceof MapScreen)) mc.setScreen(new MapScreen());
        }
    }
}
