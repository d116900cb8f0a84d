package jp.valrotix.nf.neoforge.event.entity.player;

import java.util.List;

import jp.valrotix.nf.bus.api.Event;
import jp.valrotix.nf.neoforge.common.NeoForge;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * NeoForge {@code ItemTooltipEvent} wrapping Forge's {@code ItemTooltipEvent}. {@link #getToolTip()}
 * returns Forge's list, so lines a handler adds end up in that list. {@link #install()}
 * reposts Forge's event on {@link NeoForge#GAME}.
 */
public class ItemTooltipEvent extends Event {
    private final net.minecraftforge.event.entity.player.ItemTooltipEvent forge;

    /**
     * Extends this package's bus Event, not a Forge-backed base, so it holds no entity of its own;
     * getEntity reads Forge's player on each call.
     */
    public ItemTooltipEvent(net.minecraftforge.event.entity.player.ItemTooltipEvent forge) {
        super();
        this.forge = forge;
    }

    public ItemStack getItemStack() { return forge.getItemStack(); }
    public List<Component> getToolTip() { return forge.getToolTip(); }
    public Player getEntity() { return forge.getEntity(); }

    /**
     * Set by the first install and never reset.
     */
    private static boolean on = false;

    /** Idempotent. */
    public static void install() {
        // Later calls return here, so calling install again adds no second listener and tooltips
        // are not reposted twice.
        if (on) return;
        on = true;
        // LOW priority lets Forge listeners at higher priorities run first, so their lines are
        // already in the list; false skips cancelled events.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, false,
            net.minecraftforge.event.entity.player.ItemTooltipEvent.class,
            e -> NeoForge.GAME.post(new ItemTooltipEvent(e)));
    }
}
