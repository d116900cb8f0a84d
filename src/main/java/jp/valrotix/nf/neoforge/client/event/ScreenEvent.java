/*
 * Mirrors Forge's screen event hierarchy. The outer class exposes the screen, and Render adds the
 * graphics context, mouse position and partial tick for the Pre and Post render passes. Each level
 * stores the Forge event in its own field, so the same object is held twice under different static
 * types.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public abstract class ScreenEvent extends ForgeBacked {
    private final net.minecraftforge.client.event.ScreenEvent forge;

    protected ScreenEvent(net.minecraftforge.client.event.ScreenEvent forge) {
        super(forge);
        this.forge = forge;
    }

    public Screen getScreen() {
        return forge.getScreen();
    }

    public static abstract class Render extends ScreenEvent {
        /**
         * The same object as the outer forge field, typed as Forge's Render so its render-only
         * getters can be called without a cast.
         */
        private final net.minecraftforge.client.event.ScreenEvent.Render render;

        protected Render(net.minecraftforge.client.event.ScreenEvent.Render render) {
            super(render);
            this.render = render;
        }

        public GuiGraphics getGuiGraphics() {
            return render.getGuiGraphics();
        }

        /**
         * Mouse coordinates are ints here, unlike the doubles in the scroll input wrapper.
         */
        public int getMouseX() {
            return render.getMouseX();
        }

        public int getMouseY() {
            return render.getMouseY();
        }

        public float getPartialTick() {
            return render.getPartialTick();
        }

        public static class Pre extends Render {
            public Pre(net.minecraftforge.client.event.ScreenEvent.Render.Pre forge) {
                super(forge);
            }
        }

        public static class Post extends Render {
            public Post(net.minecraftforge.client.event.ScreenEvent.Render.Post forge) {
                super(forge);
            }
        }
    }
}
