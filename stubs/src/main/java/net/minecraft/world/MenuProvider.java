package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Stand-in for Minecraft's {@code MenuProvider}: a menu maker with a screen title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
