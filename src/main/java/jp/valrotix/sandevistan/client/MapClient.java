/*
 * Adds client-side map controls: a key binding that opens MapScreen and a use-key check on one
 * block pair. The tick handler drains key presses and calls open, which sends request 0 through
 * PhoneClient.send before showing the screen. The use handler reads the block under the crosshair
 * and its neighbour in the current client level.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.InputConstants;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.InputEvent;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan")
@SuppressWarnings("null")
public final class MapClient {
    /**
     * Bound to M by default and listed under the mod's own category.
     */
    public static final KeyMapping MAP = new KeyMapping("key.sandevistan.map", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M, "key.categories.sandevistan");

    private MapClient() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The loop drains every queued press, but a press only opens the map when no screen is
        // shown and a player exists.
        while (MAP.consumeClick())
            if (mc.screen == null && mc.player != null)
                open();
    }

    // Using a sea lantern stacked on polished blackstone bricks (either block of the pair)
    // sends request 7 and swallows the normal use action.
    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isUseItem())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        // A BlockHitResult can still have type MISS, so the type is checked too.
        if (mc.hitResult instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK) {
            BlockState st = mc.level.getBlockState(bh.getBlockPos());
            BlockPos bp = bh.getBlockPos();
            boolean floor = (st.is(Blocks.SEA_LANTERN)
                    && mc.level.getBlockState(bp.below()).is(Blocks.POLISHED_BLACKSTONE_BRICKS))
                    || (st.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                            && mc.level.getBlockState(bp.above()).is(Blocks.SEA_LANTERN));
            if (!floor)
                return;
            PhoneClient.send(7, 0);
            // Cancelling stops the normal use, and the swing flag still plays the arm animation.
            e.setSwingHand(true);
            e.setCanceled(true);
        }
    }

    public static void open() {
        PhoneClient.send(0, 0);
        Minecraft.getInstance().setScreen(new MapScreen());
    }
}
