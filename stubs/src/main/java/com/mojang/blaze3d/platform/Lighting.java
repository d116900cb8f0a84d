package com.mojang.blaze3d.platform;

/** Stand-in for Mojang's {@code Lighting}: nothing is lit, so the calls do nothing. */
public final class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {}

    public static void setupFor3DItems() {}
}
