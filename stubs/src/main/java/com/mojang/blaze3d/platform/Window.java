package com.mojang.blaze3d.platform;

/** Stand-in for Mojang's {@code Window}: there is no native window, so its handle is 0. */
public final class Window {
    public long getWindow() {
        return 0L;
    }
}
