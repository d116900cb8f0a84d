package net.minecraft.world.entity.npc;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's {@code AbstractVillager}: offers built once by {@link #updateTrades} and
 * a trading player that is held. Opening the trading screen does nothing here.
 */
public abstract class AbstractVillager extends AgeableMob {
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    protected void updateTrades() {}

    protected void rewardTradeXp(MerchantOffer offer) {}

    public boolean showProgressBar() { return true; }

    public void setTradingPlayer(Player player) { tradingPlayer = player; }

    public boolean isTrading() { return tradingPlayer != null; }

    public void openTradingScreen(Player player, Component name, int level) {}
}
