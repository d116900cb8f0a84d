package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's {@code InputEvent}: mouse and key-mapping input the project hears. */
public abstract class InputEvent extends Event {

    /** The mouse wheel turned (cancelable). */
    public static class MouseScrollingEvent extends InputEvent {
        private final double deltaX;
        private final double deltaY;
        private final double mouseX;
        private final double mouseY;

        public MouseScrollingEvent(double deltaX, double deltaY, double mouseX, double mouseY) {
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        @Override public boolean isCancelable() { return true; }
        public double getDeltaX() { return deltaX; }
        public double getDeltaY() { return deltaY; }
        public double getMouseX() { return mouseX; }
        public double getMouseY() { return mouseY; }
    }

    /** The attack (button 0), use (1) or pick-block (2) mapping was triggered (cancelable). */
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        @Override public boolean isCancelable() { return true; }
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
        public boolean shouldSwingHand() { return swingHand; }
        public InteractionHand getHand() { return hand; }
        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public boolean isPickBlock() { return button == 2; }
        public KeyMapping getKeyMapping() { return keyMapping; }
    }

    /** A mouse button was pressed or released (Pre is cancelable). */
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;
        private final int modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getButton() { return button; }
        public int getAction() { return action; }
        public int getModifiers() { return modifiers; }

        public static class Pre extends MouseButton {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }

            @Override public boolean isCancelable() { return true; }
        }

        public static class Post extends MouseButton {
            public Post(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }
}
