package com.mojang.blaze3d.vertex;

/** Stand-in for Mojang's {@code VertexFormat}: the layout a render type's vertices take; nothing is drawn. */
public class VertexFormat {
    /** How a render type's vertices join into primitives. */
    public enum Mode { LINES }
}
