package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** Stand-in for Minecraft's {@code AttributeMap}: one real instance per attribute the supplier lists (keyed by the attribute). */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    /**
     * Every instance is built here up front, whereas Minecraft creates each one on first request
     * from the supplier.
     */
    public AttributeMap(AttributeSupplier supplier) {
        supplier.instances.forEach((h, v) -> {
            AttributeInstance i = new AttributeInstance(h);
            i.setBaseValue(v);
            instances.put(h.value(), i);
        });
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) { return instances.get(attribute.value()); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute.value()); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance i = instances.get(attribute.value());
        if (i == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return i.getValue();
    }
}
