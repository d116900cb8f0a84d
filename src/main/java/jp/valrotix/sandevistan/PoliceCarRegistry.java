/*
 * Builds the police car and armored van entity types with their hitbox sizes and tracking range,
 * then registers them under the sandevistan namespace when the mod bus fires the registry event.
 * Both static type fields stay null until that event has run.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * パトカーと装甲バンのエンティティ登録 (modバス)。
 */
@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
public final class PoliceCarRegistry {
    private PoliceCarRegistry() {}

    public static final ResourceLocation POLICE_CAR_ID =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "police_car");
    /**
     * Null until register() runs; any code reading it earlier gets null.
     */
    public static EntityType<PoliceCarEntity> POLICE_CAR;

    public static final ResourceLocation ARMORED_VAN_ID =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "armored_van");
    public static EntityType<ArmoredVanEntity> ARMORED_VAN;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // Hitbox is 2.4 wide by 1.9 tall, tracked by clients within 10 chunks; the van uses a
            // larger 3.0 by 2.5 box.
            POLICE_CAR = EntityType.Builder
                .of(PoliceCarEntity::new, MobCategory.MISC)
                .sized(2.4f, 1.9f)
                .clientTrackingRange(10)
                .build("police_car");
            helper.register(POLICE_CAR_ID, POLICE_CAR);

            ARMORED_VAN = EntityType.Builder
                .of(ArmoredVanEntity::new, MobCategory.MISC)
                .sized(3.0f, 2.5f)
                .clientTrackingRange(10)
                .build("armored_van");
            helper.register(ARMORED_VAN_ID, ARMORED_VAN);
        });
    }
}
