package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's {@code MerchantOffer}: one trade with its cost, result and use count. */
public class MerchantOffer {
    private final ItemCost baseCostA;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    /**
     * Ignores xp and priceMultiplier, which Minecraft's offer keeps for reward and pricing.
     */
    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = baseCostA;
        this.result = result;
        this.maxUses = maxUses;
    }

    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }
    public ItemStack getResult() { return result; }
    public int getUses() { return uses; }
    public void increaseUses() { uses++; }
    public boolean isOutOfStock() { return uses >= maxUses; }
}
