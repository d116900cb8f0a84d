/*
 * Wraps Forge's arm render event. It hands the event to ForgeBacked and keeps a typed reference
 * whose getters expose the arm, pose stack, buffer source, packed light and player of the render
 * call.
 */
package jp.valrotix.nf.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

public class RenderArmEvent extends ForgeBacked {
    private final net.minecraftforge.client.event.RenderArmEvent forge;

    public RenderArmEvent(net.minecraftforge.client.event.RenderArmEvent forge) {
        super(forge);
        this.forge = forge;
    }

    public HumanoidArm getArm() {
        return forge.getArm();
    }

    public PoseStack getPoseStack() {
        return forge.getPoseStack();
    }

    public MultiBufferSource getMultiBufferSource() {
        return forge.getMultiBufferSource();
    }

    /**
     * Packed light is returned in Minecraft's packed integer form, unchanged from the Forge event.
     */
    public int getPackedLight() {
        return forge.getPackedLight();
    }

    public AbstractClientPlayer getPlayer() {
        return forge.getPlayer();
    }
}
