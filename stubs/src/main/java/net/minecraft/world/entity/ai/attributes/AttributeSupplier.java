package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's {@code AttributeSupplier}: the base values a new entity's attributes start at. */
public class AttributeSupplier {
    final Map<Holder<Attribute>, Double> instances;

    AttributeSupplier(Map<Holder<Attribute>, Double> instances) { this.instances = Map.copyOf(instances); }

    public static Builder builder() { return new Builder(); }

    /** Stand-in for Minecraft's {@code AttributeSupplier.Builder}. */
    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder() {}

        public Builder(AttributeSupplier from) { values.putAll(from.instances); }

        public Builder add(Holder<Attribute> attribute) { return add(attribute, attribute.value().getDefaultValue()); }

        /**
         * Adds still work after build, where Minecraft's builder refuses them; built suppliers
         * copy the map, so a later add doesn't change them.
         */
        public Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
