/*
 * Generic wrapper for Forge's living-entity render event. It passes the event to ForgeBacked and
 * keeps a reference typed with the same T and M, so getRenderer can return an exactly typed
 * renderer. Pre and Post add no members; their constructors only limit which Forge variant they
 * accept, so listeners pick the phase by subscribing to one of them.
 */
package jp.valrotix.nf.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

public abstract class RenderLivingEvent<T extends LivingEntity, M extends EntityModel<T>> extends ForgeBacked {
    private final net.minecraftforge.client.event.RenderLivingEvent<T, M> forge;

    protected RenderLivingEvent(net.minecraftforge.client.event.RenderLivingEvent<T, M> forge) {
        super(forge);
        this.forge = forge;
    }

    /**
     * Declared as LivingEntity rather than T, so callers who need the specific entity type must
     * cast.
     */
    public LivingEntity getEntity() {
        return forge.getEntity();
    }

    public LivingEntityRenderer<T, M> getRenderer() {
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

    public static class Pre<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Pre(net.minecraftforge.client.event.RenderLivingEvent.Pre<T, M> forge) {
            super(forge);
        }
    }

    public static class Post<T extends LivingEntity, M extends EntityModel<T>> extends RenderLivingEvent<T, M> {
        public Post(net.minecraftforge.client.event.RenderLivingEvent.Post<T, M> forge) {
            super(forge);
        }
    }
}
