package net.minecraft.world.entity.ai.attributes;

/** Stand-in for Minecraft's {@code RangedAttribute}: clamps values to [minValue, maxValue]. */
public class RangedAttribute extends Attribute {
    private double minValue;
    private double maxValue;

    /**
     * Unlike Minecraft, a minimum above the maximum or a default outside the range is not
     * rejected.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.minValue = min;
        this.maxValue = max;
    }

    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}
