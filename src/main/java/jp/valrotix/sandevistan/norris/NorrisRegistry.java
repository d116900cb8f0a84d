/*
 * Registers the boss entity type and its spawn egg on the mod event bus, and supplies the type's
 * attributes from JamesNorrisEntity.createAttributes. JAMES_NORRIS stays null until the
 * entity-type callback runs, which is why callers check it for null. The egg reads it through a
 * supplier, so the type is looked up when the egg needs it, not when the item is built.
 */
package jp.valrotix.sandevistan.norris;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityAttributeCreationEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;

/** NORRIS_ID、實體 / 生成蛋註冊、屬性。 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class NorrisRegistry {

    public static final ResourceLocation NORRIS_ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "james_norris");

    public static EntityType<JamesNorrisEntity> JAMES_NORRIS;

    private NorrisRegistry() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The hitbox is 0.75 blocks wide and 2.05 tall. The tracking range of 12 is counted in
            // chunks.
            JAMES_NORRIS = EntityType.Builder
                    .of(JamesNorrisEntity::new, MobCategory.MONSTER)
                    .sized(0.75F, 2.05F)
                    .clientTrackingRange(12)
                    .build("james_norris");
            helper.register(NORRIS_ID, JAMES_NORRIS);
        });
        event.register(Registries.ITEM, helper -> helper.register(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "james_norris_spawn_egg"),
                new ForgeSpawnEggItem(() -> JAMES_NORRIS, 0x3A3F44, 0xC8A060, new Item.Properties())));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(JAMES_NORRIS, JamesNorrisEntity.createAttributes().build());
    }
}
