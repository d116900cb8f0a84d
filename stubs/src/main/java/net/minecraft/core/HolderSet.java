package net.minecraft.core;

import java.util.List;

/** Stand-in for Minecraft's {@code HolderSet}: a fixed set of holders. */
public record HolderSet<T>(List<Holder<T>> holders) {
    public boolean contains(Holder<T> holder) {
        for (Holder<T> h : holders) if (h == holder || h.value() == holder.value()) return true;
        return false;
    }
}
