package jp.valrotix.sandevistan.client;

import jp.valrotix.sandevistan.eddies.EddieNet;

import net.minecraft.client.Minecraft;

/** Client-side Eddies state: the synced balance, and opening of shop screens. */
public final class EddieClient {

    /**
     * Stays 0 until balance(long) is called.
     */
    private static long balance;

    private EddieClient() {}

    public static long balance() {
        return balance;
    }

    public static void balance(long balance) {
        EddieClient.balance = balance;
    }

    public static void openShop(EddieNet.OpenShop shop) {
        // Replaces whatever screen is currently open.
        Minecraft.getInstance().setScreen(new ShopScreen(shop));
    }
}
