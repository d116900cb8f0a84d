package net.minecraft.nbt;

/** Stand-in for Minecraft's {@code NumericTag}: an immutable number tag. */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    /**
     * Gives the bare number, where Minecraft adds a type suffix such as b, L, f or d.
     */
    @Override
    public String getAsString() {
        return getAsNumber().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
