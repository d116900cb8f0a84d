/*
 * HUD render events that hold their own graphics and delta values instead of a Forge event, unlike
 * most wrappers here. Whoever constructs Pre or Post must supply both.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics graphics;
    private final DeltaTracker delta;

    protected RenderGuiEvent(GuiGraphics graphics, DeltaTracker delta) {
        this.graphics = graphics;
        this.delta = delta;
    }

    public GuiGraphics getGuiGraphics() {
        return this.graphics;
    }

    /**
     * Returns the DeltaTracker itself, not a float; callers ask it for whichever partial tick they
     * need.
     */
    public DeltaTracker getPartialTick() {
        return this.delta;
    }

    public static class Pre extends RenderGuiEvent {
        public Pre(GuiGraphics graphics, DeltaTracker delta) {
            super(graphics, delta);
        }
    }
    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics graphics, DeltaTracker delta) {
            super(graphics, delta);
        }
    }

}
