/*
 * Wraps a Forge LootTableLoadEvent, exposing the table's name and letting code read or replace the
 * loaded table on the wrapped event.
 */
package jp.valrotix.nf.neoforge.event;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

/** NeoForge {@code LootTableLoadEvent}, backed by the Forge original. */
public class LootTableLoadEvent extends ForgeBacked {
    private final net.minecraftforge.event.LootTableLoadEvent event;

    public LootTableLoadEvent(net.minecraftforge.event.LootTableLoadEvent event) {
        super(event);
        this.event = event;
    }

    public ResourceLocation getName() {
        return event.getName();
    }

    public LootTable getTable() {
        return event.getTable();
    }

    /**
     * Writes through to the Forge event, so later getTable calls return the table set here.
     */
    public void setTable(LootTable table) {
        event.setTable(table);
    }
}
