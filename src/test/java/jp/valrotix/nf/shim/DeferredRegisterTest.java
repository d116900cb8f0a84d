/*
 * Drives the deferred-register layer through a private Forge EventBus that ModBridge.register ties
 * to a ShimBus, then posts Forge RegisterEvents by hand to see when entries get bound. Each test
 * builds its own bus pair, so listeners from one test do not reach the other. Each test attaches
 * its work to the shim before posting any event, so the bridge has something to relay.
 */
package jp.valrotix.nf.shim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.serialization.Codec;

import jp.valrotix.nf.neoforge.attachment.AttachmentType;
import jp.valrotix.nf.neoforge.registries.DeferredItem;
import jp.valrotix.nf.neoforge.registries.DeferredRegister;
import jp.valrotix.nf.neoforge.registries.NeoForgeRegistries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.registries.RegisterEvent;

import org.junit.jupiter.api.Test;

class DeferredRegisterTest {
    @Test
    void anEntryExistsAfterItsRegistryEventAndNotBefore() {
        EventBus forge = new EventBus();
        ShimBus shim = new ShimBus("shimtest", forge);
        ModBridge.register(forge, shim);
        DeferredRegister.Items items = DeferredRegister.createItems("shimtest");
        DeferredItem<Item> thing = items.registerItem("thing", Item::new);
        // Attaching the register to the shim bus is what lets the later ITEM event reach it.
        items.register(shim);

        // Before any registry event the holder is unbound, so get throws IllegalStateException.
        assertThrows(IllegalStateException.class, thing::get);
        forge.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        // A BLOCK event leaves the item holder unbound: binding waits for the item registry's own
        // event.
        assertFalse(thing.isBound());
        forge.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        // After the ITEM event the holder returns the very instance the game's item registry
        // stores under shimtest:thing.
        assertSame(thing.get(), BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("shimtest", "thing")));
    }

    @Test
    void attachmentTypesAreBoundOnceAcrossTheRegistryEvents() {
        EventBus forge = new EventBus();
        ShimBus shim = new ShimBus("shimtest", forge);
        ModBridge.register(forge, shim);
        AtomicInteger runs = new AtomicInteger();
        AttachmentType<Integer> type = AttachmentType.builder(() -> 0).serialize(Codec.INT).build();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("shimtest", "counter");
        // The listener takes the mod-side RegisterEvent, fully qualified to keep it apart from the
        // imported Forge one, and registers work for the attachment-type key alone.
        shim.addListener(jp.valrotix.nf.neoforge.registries.RegisterEvent.class, e ->
                e.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, helper -> {
                    runs.incrementAndGet();
                    helper.register(id, type);
                }));

        // Two Forge events are posted, yet the callback counts one run, so the attachment-type
        // work is dispatched once across both events; that run also binds the id onto the type.
        forge.post(new RegisterEvent(Registries.BLOCK, BuiltInRegistries.BLOCK));
        forge.post(new RegisterEvent(Registries.ITEM, BuiltInRegistries.ITEM));
        assertEquals(1, runs.get());
        assertEquals(id, type.id());
    }
}
