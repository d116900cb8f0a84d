package net.minecraft.core.registries;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Stand-in for Minecraft's {@code BuiltInRegistries}: the registries themselves. {@link #REGISTRY}
 * maps each registry's key location to the registry (stand-in plumbing: the register event and
 * the host look registries up there).
 */
public final class BuiltInRegistries {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<Registry<?>> REGISTRY = new Registry(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));
    public static final Registry<Item> ITEM = make(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> make(ResourceKey<? extends Registry<T>> key, String defaultId) {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : ResourceLocation.withDefaultNamespace(defaultId));
        REGISTRY.add(key.location(), registry);
        return registry;
    }

    /** The key a value is registered under in whichever built-in registry holds it. */
    @SuppressWarnings("unchecked")
    public static <T> Optional<ResourceKey<T>> findKey(T value) {
        for (Registry<?> r : REGISTRY) {
            Optional<? extends ResourceKey<?>> key = ((Registry<Object>) r).getResourceKey(value);
            if (key.isPresent()) return Optional.of((ResourceKey<T>) key.get());
        }
        return Optional.empty();
    }
}
