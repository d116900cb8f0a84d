package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code EntityRenderersEvent}: renderer providers and layer definitions are kept. */
public abstract class EntityRenderersEvent extends Event {

    /** Keeps each type's provider, for whoever builds the renderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public final Map<EntityType<?>, EntityRendererProvider<?>> providers = new java.util.LinkedHashMap<>();

        /**
         * Unlike Forge, which hands each type and provider to the game's renderer registry, this
         * stub only records them in the map, and a second call for the same type replaces the
         * first.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            providers.put(type, provider);
        }
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> supplier) {
            EntityModelSet.register(location, supplier);
        }
    }

    /** The built renderers, for adding layers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins;
        private final EntityRendererProvider.Context context;
        private final EntityModelSet models;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
                         Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins,
                         EntityRendererProvider.Context context, EntityModelSet models) {
            this.renderers = renderers;
            this.skins = skins;
            this.context = context;
            this.models = models;
        }

        public Set<PlayerSkin.Model> getSkins() { return skins.keySet(); }
        public EntityRenderer<? extends Player> getPlayerSkin(PlayerSkin.Model model) { return skins.get(model); }
        public EntityRenderer<?> getEntityRenderer(EntityType<?> type) { return renderers.get(type); }
        public EntityModelSet getEntityModels() { return models; }
        public EntityRendererProvider.Context getContext() { return context; }
    }
}
