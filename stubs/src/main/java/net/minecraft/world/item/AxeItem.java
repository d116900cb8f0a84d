package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

/** Stand-in for Minecraft's {@code AxeItem}. */
public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Properties properties) { super(tier, BlockTags.MINEABLE_WITH_AXE, properties); }
}
