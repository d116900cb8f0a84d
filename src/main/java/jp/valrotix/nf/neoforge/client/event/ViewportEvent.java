/*
 * Wraps Forge's viewport events so listeners can read the renderer, camera and partial tick. The
 * subclasses also let listeners adjust camera angles or field of view. Setters write straight to
 * the wrapped Forge event rather than storing anything locally.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

public abstract class ViewportEvent extends ForgeBacked {
    private final net.minecraftforge.client.event.ViewportEvent forge;

    protected ViewportEvent(net.minecraftforge.client.event.ViewportEvent forge) {
        super(forge);
        this.forge = forge;
    }

    public GameRenderer getRenderer() {
        return forge.getRenderer();
    }

    public Camera getCamera() {
        return forge.getCamera();
    }

    /**
     * Returns a double to match the Forge event, whereas the other render wrappers here expose a
     * float or a DeltaTracker.
     */
    public double getPartialTick() {
        return forge.getPartialTick();
    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private final net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles forge;

        public ComputeCameraAngles(net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles forge) {
            super(forge);
            this.forge = forge;
        }

        public float getYaw() {
            return forge.getYaw();
        }

        /**
         * Each setter forwards to the Forge event and each getter reads from it, so a getYaw after
         * setYaw returns whatever value the Forge event now holds.
         */
        public void setYaw(float yaw) {
            forge.setYaw(yaw);
        }

        public float getPitch() {
            return forge.getPitch();
        }

        public void setPitch(float pitch) {
            forge.setPitch(pitch);
        }

        public float getRoll() {
            return forge.getRoll();
        }

        public void setRoll(float roll) {
            forge.setRoll(roll);
        }
    }

    public static class ComputeFov extends ViewportEvent {
        private final net.minecraftforge.client.event.ViewportEvent.ComputeFov forge;

        public ComputeFov(net.minecraftforge.client.event.ViewportEvent.ComputeFov forge) {
            super(forge);
            this.forge = forge;
        }

        /**
         * Field of view is a double here, unlike the float camera angles.
         */
        public double getFOV() {
            return forge.getFOV();
        }

        public void setFOV(double fov) {
            forge.setFOV(fov);
        }

        public boolean usedConfiguredFov() {
            return forge.usedConfiguredFov();
        }
    }
}
