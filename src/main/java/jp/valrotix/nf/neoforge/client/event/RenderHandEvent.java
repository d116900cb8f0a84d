/*
 * Wraps Forge's first-person hand render event. It passes the event to ForgeBacked and keeps a
 * typed reference so every getter can read the hand, item, pose and animation values from it.
 */
package jp.valrotix.nf.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class RenderHandEvent extends ForgeBacked {
    private final net.minecraftforge.client.event.RenderHandEvent forge;

    public RenderHandEvent(net.minecraftforge.client.event.RenderHandEvent forge) {
        super(forge);
        this.forge = forge;
    }

    public InteractionHand getHand() {
        return forge.getHand();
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
     * Partial tick, pitch, swing progress and equip progress are all read fresh from the Forge
     * event on each call; this wrapper caches none of them.
     */
    public float getPartialTick() {
        return forge.getPartialTick();
    }

    public float getInterpolatedPitch() {
        return forge.getInterpolatedPitch();
    }

    public float getSwingProgress() {
        return forge.getSwingProgress();
    }

    public float getEquipProgress() {
        return forge.getEquipProgress();
    }

    public ItemStack getItemStack() {
        return forge.getItemStack();
    }
}
