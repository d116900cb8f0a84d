package net.minecraft.world.item;

/** Stand-in for Minecraft's {@code UseAnim}: the pose while an item is used. */
public enum UseAnim { NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH }
