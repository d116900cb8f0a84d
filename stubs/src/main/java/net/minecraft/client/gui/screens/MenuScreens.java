package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Stand-in for Minecraft's {@code MenuScreens}: which screen each menu type opens. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * Stand-in plumbing for the host: opens the registered screen on an open menu (the one the
     * player's container holds) and returns it, or null when its type has no screen.
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> Screen create(M menu, Minecraft mc, Component title) {
        ScreenConstructor<M, ?> c = (ScreenConstructor<M, ?>) SCREENS.get(menu.getType());
        if (c == null) return null;
        Screen screen = c.create(menu, mc.player.getInventory(), title);
        mc.setScreen(screen);
        return screen;
    }

    /**
     * Builds a menu's screen. {@code U} is bound by {@code Screen} alone here (the register methods
     * add {@code MenuAccess}), so that javac can type an implicit lambda for it.
     */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
