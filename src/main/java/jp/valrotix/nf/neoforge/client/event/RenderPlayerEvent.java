/*
 * Builds on this project's PlayerEvent for Forge's player render event. PlayerEvent receives both
 * the Forge event and the player taken from it, and the render-specific getters forward to the
 * stored Forge event.
 */
package jp.valrotix.nf.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

public abstract class RenderPlayerEvent extends PlayerEvent {
    private final net.minecraftforge.client.event.RenderPlayerEvent forge;

    protected RenderPlayerEvent(net.minecraftforge.client.event.RenderPlayerEvent forge) {
        // forge.getEntity() runs before the field is set, so a null Forge event throws
        // NullPointerException right here.
        super(forge, forge.getEntity());
        this.forge = forge;
    }

    public PlayerRenderer getRenderer() {
        return forge.getRenderer();
    }

    public float getPartialTick() {
        return forge.getPartialTick();
    }

    public PoseStack getPoseStack() {
        return forge.getPoseStack();
    }

    public MultiBufferSource getMultiBufferSource() {
        return forge.getMultiBufferSource();
    }

    public int getPackedLight() {
        return forge.getPackedLight();
    }

    /**
     * Pre and Post only narrow the Forge event type each one accepts.
     */
    public static class Pre extends RenderPlayerEvent {
        public Pre(net.minecraftforge.client.event.RenderPlayerEvent.Pre forge) {
            super(forge);
        }
    }

    public static class Post extends RenderPlayerEvent {
        public Post(net.minecraftforge.client.event.RenderPlayerEvent.Post forge) {
            super(forge);
        }
    }
}
