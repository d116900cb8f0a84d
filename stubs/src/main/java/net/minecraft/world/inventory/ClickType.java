package net.minecraft.world.inventory;

/** Stand-in for Minecraft's {@code ClickType}: the kind of a slot click. */
public enum ClickType { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }
