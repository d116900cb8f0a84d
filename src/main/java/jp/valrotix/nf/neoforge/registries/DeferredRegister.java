/*
 * Each add builds a key from the register's registry and namespace plus the given name, makes a
 * holder of the subclass's type, and queues it with its supplier in an insertion-ordered map.
 * register(IEventBus) subscribes onRegister. There, for this register's registry, each supplier is
 * called, its value is registered under the holder's id, and the holder is bound. Items and Blocks
 * only swap the holder factory, so callers get DeferredItem or DeferredBlock.
 */
package jp.valrotix.nf.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import jp.valrotix.nf.bus.api.IEventBus;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Collects entries of one registry and registers them when that registry's {@link RegisterEvent}
 * is posted on the mod bus it was attached to. Entries are built by their suppliers only then, in
 * the order they were added.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    /**
     * LinkedHashMap keeps the order of adds. Holders define no equals, so two adds with the same
     * name still make two entries.
     */
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        // Uses DeferredHolder::new as the factory; Items and Blocks override this to supply their
        // own holder subclasses.
        return add(name, supplier, DeferredHolder::new);
    }

    @SuppressWarnings("unchecked")
    protected <I extends T, H extends DeferredHolder<T, I>> H add(
            String name, Supplier<? extends I> supplier, Function<ResourceKey<T>, H> factory) {
        // The cast drops the wildcard so the key is typed to T. For example, namespace sandevistan
        // and name blood_pump give the id sandevistan:blood_pump in this register's registry.
        ResourceKey<T> key = ResourceKey.create((ResourceKey<? extends Registry<T>>) registryKey,
                ResourceLocation.fromNamespaceAndPath(namespace, name));
        H holder = factory.apply(key);
        // Only queued: the supplier is not called here, so entries it depends on need not be bound
        // yet.
        entries.put(holder, supplier);
        return holder;
    }

    /** Attaches the register to the mod bus; the entries are registered by its RegisterEvent. */
    public void register(IEventBus bus) {
        // Receives every RegisterEvent on that bus; onRegister narrows it to this register's
        // registry through event.register.
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        // event.register runs the callback only when the event's registry matches registryKey, or,
        // for attachment types, on the first event only, so other events pass through here doing
        // nothing.
        event.register(registryKey, helper -> entries.forEach((holder, supplier) -> {
            T value = supplier.get();
            // The value is registered under the holder's own id and then bound, so the holder's
            // get works from this point on.
            helper.register(holder.getId(), value);
            ((DeferredHolder<T, T>) holder).bind(value);
        }));
    }

    /** Item register whose entries are {@link DeferredItem}s. */
    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return add(name, supplier, DeferredItem::new);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> func) {
            // Fresh default Item.Properties are built inside the supplier, so func runs only when
            // the item registry is being filled.
            return register(name, () -> func.apply(new Item.Properties()));
        }

        public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block) {
            // block.get() runs inside the supplier, so the block must already be bound when the
            // item registry is filled, or get throws.
            return register(name, () -> new BlockItem(block.get(), new Item.Properties()));
        }
    }

    /** Block register whose entries are {@link DeferredBlock}s. */
    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return add(name, supplier, DeferredBlock::new);
        }
    }
}
