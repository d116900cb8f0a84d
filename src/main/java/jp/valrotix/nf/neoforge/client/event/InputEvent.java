/*
 * Exposes Forge client input events through this project's event types. Unlike the registration
 * wrappers, each class here extends ForgeBacked and passes it the Forge event. Each also keeps its
 * own reference typed to the specific Forge subclass, so its getters can reach methods only that
 * subclass has. Getters read from the wrapped Forge event and setSwingHand writes to it, so
 * listeners see and change Forge's own state. MouseButton.Pre and Post differ only in which Forge
 * event type their constructors accept.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends ForgeBacked {

    /**
     * Protected, so only the nested variants can construct it; the Forge event goes on to
     * ForgeBacked.
     */
    protected InputEvent(Event event) {
        super(event);
    }

    public static class MouseScrollingEvent extends InputEvent {
        /**
         * Kept apart from what ForgeBacked receives because the scroll getters need the concrete
         * Forge type.
         */
        private final net.minecraftforge.client.event.InputEvent.MouseScrollingEvent forge;

        public MouseScrollingEvent(net.minecraftforge.client.event.InputEvent.MouseScrollingEvent forge) {
            super(forge);
            this.forge = forge;
        }

        public double getScrollDeltaX() {
            return forge.getDeltaX();
        }

        public double getScrollDeltaY() {
            return forge.getDeltaY();
        }

        public double getMouseX() {
            return forge.getMouseX();
        }

        public double getMouseY() {
            return forge.getMouseY();
        }
    }
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered forge;

        public InteractionKeyMappingTriggered(net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered forge) {
            super(forge);
            this.forge = forge;
        }

        /**
         * Writes through to the Forge event. shouldSwingHand reads the same object, so a later
         * listener sees this change.
         */
        public void setSwingHand(boolean swingHand) {
            forge.setSwingHand(swingHand);
        }

        public boolean shouldSwingHand() {
            return forge.shouldSwingHand();
        }

        public InteractionHand getHand() {
            return forge.getHand();
        }

        public boolean isAttack() {
            return forge.isAttack();
        }

        public boolean isUseItem() {
            return forge.isUseItem();
        }

        public boolean isPickBlock() {
            return forge.isPickBlock();
        }

        public KeyMapping getKeyMapping() {
            return forge.getKeyMapping();
        }
    }

    public static abstract class MouseButton extends InputEvent {
        private final net.minecraftforge.client.event.InputEvent.MouseButton forge;

        protected MouseButton(net.minecraftforge.client.event.InputEvent.MouseButton forge) {
            super(forge);
            this.forge = forge;
        }

        /**
         * The three int getters return the Forge event's raw codes unchanged; nothing here
         * translates them into named values.
         */
        public int getButton() {
            return forge.getButton();
        }

        public int getAction() {
            return forge.getAction();
        }

        public int getModifiers() {
            return forge.getModifiers();
        }

        /**
         * The constructor's parameter type limits Pre to wrapping Forge's Pre variant; all
         * behaviour is inherited.
         */
        public static class Pre extends MouseButton {
            public Pre(net.minecraftforge.client.event.InputEvent.MouseButton.Pre forge) {
                super(forge);
            }
        }

        public static class Post extends MouseButton {
            public Post(net.minecraftforge.client.event.InputEvent.MouseButton.Post forge) {
                super(forge);
            }
        }
    }
}
