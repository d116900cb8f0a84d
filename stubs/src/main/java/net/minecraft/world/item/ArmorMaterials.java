package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvents;

/** Stand-in for Minecraft's {@code ArmorMaterials}: the materials the project names, as holders. */
public final class ArmorMaterials {
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial(Map.of(
            ArmorItem.Type.BOOTS, 2, ArmorItem.Type.LEGGINGS, 5, ArmorItem.Type.CHESTPLATE, 6, ArmorItem.Type.HELMET, 2),
            9, SoundEvents.ARMOR_EQUIP_IRON, 0f, 0f));

    private ArmorMaterials() {}
}
