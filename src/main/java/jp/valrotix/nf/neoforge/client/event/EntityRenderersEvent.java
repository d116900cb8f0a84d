/*
 * Wraps three Forge entity-renderer events in this project's Event type so listeners written
 * against these names reach Forge. Each nested class holds the Forge event it was built with and
 * forwards every call to it unchanged, so a registration does exactly what the Forge call does.
 * The abstract outer class has no state of its own and only groups the three variants under one
 * type.
 */
package jp.valrotix.nf.neoforge.client.event;

import java.util.Set;
import java.util.function.Supplier;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public abstract class EntityRenderersEvent extends Event {

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers forge;

        public RegisterRenderers(net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers forge) {
            this.forge = forge;
        }

        /**
         * The generic bounds match the Forge method, so any provider Forge accepts is accepted
         * here. The call is forwarded with no checks and nothing stored.
         */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> rendererProvider) {
            forge.registerEntityRenderer(entityType, rendererProvider);
        }
    }

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions forge;

        public RegisterLayerDefinitions(net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions forge) {
            this.forge = forge;
        }

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> supplier) {
            forge.registerLayerDefinition(location, supplier);
        }
    }

    public static class AddLayers extends EntityRenderersEvent {
        private final net.minecraftforge.client.event.EntityRenderersEvent.AddLayers forge;

        public AddLayers(net.minecraftforge.client.event.EntityRenderersEvent.AddLayers forge) {
            this.forge = forge;
        }

        /**
         * The set comes straight from the wrapped event; nothing here filters or caches it.
         */
        public Set<net.minecraft.client.resources.PlayerSkin.Model> getSkins() {
            return forge.getSkins();
        }

        /**
         * The result is cast unchecked to whatever R the caller infers. Asking for the wrong
         * renderer type therefore fails with ClassCastException where the caller uses the value,
         * not inside this method.
         */
        public <R extends EntityRenderer<? extends Player>> R getSkin(PlayerSkin.Model skin) {
            return (R) forge.getPlayerSkin(skin);
        }

        /**
         * This uses the same unchecked cast as getSkin: R is chosen by the caller's assignment and
         * is not checked against the entity type.
         */
        public <T extends Entity, R extends EntityRenderer<T>> R getRenderer(EntityType<? extends T> entityType) {
            return (R) forge.getEntityRenderer(entityType);
        }

        public EntityModelSet getEntityModels() {
            return forge.getEntityModels();
        }

        public EntityRendererProvider.Context getContext() {
            return forge.getContext();
        }
    }
}
