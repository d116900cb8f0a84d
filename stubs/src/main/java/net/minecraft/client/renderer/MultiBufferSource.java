package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Stand-in for Minecraft's {@code MultiBufferSource}: hands out a vertex sink per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** A source whose buffers take vertices and draw nothing, so flushing does nothing. */
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return VertexConsumer.NONE;
        }

        public void endBatch() {}

        public void endBatch(RenderType type) {}
    }
}
