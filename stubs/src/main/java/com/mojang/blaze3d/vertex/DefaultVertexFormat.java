package com.mojang.blaze3d.vertex;

/** Stand-in for Mojang's {@code DefaultVertexFormat}: the vertex layouts render types name. */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat();

    private DefaultVertexFormat() {}
}
