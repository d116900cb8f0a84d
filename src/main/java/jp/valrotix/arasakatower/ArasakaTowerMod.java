/*
 * Registers the mod's blocks, items, entity types and creative tab through deferred registers,
 * then attaches them to the mod event bus when the loader constructs the mod. The static fields
 * only hold suppliers. The objects are created when the registries fire, so calling get() on any
 * holder is valid only after that point. The constructor also adds listeners for entity attribute
 * creation and network payload registration, and hands the game event bus to TowerLogic. guardType
 * turns a text kind into one of the guard entity types.
 */
package jp.valrotix.arasakatower;

import jp.valrotix.arasakatower.net.TowerNetwork;
import jp.valrotix.nf.bus.api.IEventBus;
import jp.valrotix.nf.fml.ModContainer;
import jp.valrotix.nf.fml.common.Mod;
import jp.valrotix.nf.neoforge.common.NeoForge;
import jp.valrotix.nf.neoforge.event.entity.EntityAttributeCreationEvent;
import jp.valrotix.nf.neoforge.network.event.RegisterPayloadHandlersEvent;
import jp.valrotix.nf.neoforge.registries.DeferredBlock;
import jp.valrotix.nf.neoforge.registries.DeferredHolder;
import jp.valrotix.nf.neoforge.registries.DeferredItem;
import jp.valrotix.nf.neoforge.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.ForgeSpawnEggItem;

@Mod(ArasakaTowerMod.MODID)
public final class ArasakaTowerMod {
    /**
     * Namespace for every registry name below.
     */
    public static final String MODID = "arasakatower";

    /* ---------------- レジストリ ---------------- */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /* ---------------- ブロック ---------------- */
    private static BlockBehaviour.Properties towerBlock(int light) {
        // hardness=-1.0（ベッドロック相当破壊不可）, resistance=3.6Mでも明示的にnoLootTable化
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(-1.0F, 3_600_000.0F)
                .sound(SoundType.METAL)
                .lightLevel(s -> light)
                .noLootTable();
    }

    public static final DeferredBlock<EmblemBlock> EMBLEM =
            BLOCKS.register("corp_emblem", () -> new EmblemBlock(towerBlock(15)));
    public static final DeferredBlock<SmallEmblemBlock> EMBLEM_SMALL =
            BLOCKS.register("corp_emblem_small", () -> new SmallEmblemBlock(towerBlock(15)));
    public static final DeferredBlock<ElevatorPanelBlock> ELEVATOR_PANEL =
            BLOCKS.register("elevator_panel", () -> new ElevatorPanelBlock(towerBlock(9)));
    public static final DeferredBlock<SecurityDoorBlock> SECURITY_DOOR =
            BLOCKS.register("security_door", () -> new SecurityDoorBlock(towerBlock(4)));

    /* ---------------- アイテム ---------------- */
    public static final DeferredItem<Item> ELEVATOR_KEY =
            ITEMS.register("elevator_key", () -> new TowerKeyItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.RARE),
                    "tooltip.arasakatower.elevator_key"));
    /**
     * Same as the elevator key apart from rarity and tooltip translation key; both are
     * TowerKeyItems limited to one per stack.
     */
    public static final DeferredItem<Item> OFFICE_KEY =
            ITEMS.register("office_key", () -> new TowerKeyItem(
                    new Item.Properties().stacksTo(1).rarity(Rarity.EPIC),
                    "tooltip.arasakatower.office_key"));
    /**
     * The kit stacks to 16 and also serves as the tab icon.
     */
    public static final DeferredItem<Item> TOWER_KIT =
            ITEMS.register("tower_kit", () -> new TowerKitItem(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)));

    /* ---------------- エンティティ ---------------- */
    public static final DeferredHolder<EntityType<?>, EntityType<ArasakaSoldierEntity>> SOLDIER =
            ENTITIES.register("arasaka_soldier", () -> EntityType.Builder
                    .of(ArasakaSoldierEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10).build("arasaka_soldier"));
    /**
     * Like the soldier type above, each builder gives hitbox width and height in blocks and a
     * client tracking range of 10 chunks, and builds with the same id used to register it. All
     * types are MONSTER except the last, which is MISC. The mech has the largest box at 1.6 by
     * 2.9.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HeavyGunnerEntity>> HEAVY =
            ENTITIES.register("arasaka_heavy", () -> EntityType.Builder
                    .of(HeavyGunnerEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.2F).clientTrackingRange(10).build("arasaka_heavy"));
    public static final DeferredHolder<EntityType<?>, EntityType<SniperEntity>> SNIPER =
            ENTITIES.register("arasaka_sniper", () -> EntityType.Builder
                    .of(SniperEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10).build("arasaka_sniper"));
    public static final DeferredHolder<EntityType<?>, EntityType<NetrunnerEntity>> NETRUNNER =
            ENTITIES.register("arasaka_netrunner", () -> EntityType.Builder
                    .of(NetrunnerEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10).build("arasaka_netrunner"));
    public static final DeferredHolder<EntityType<?>, EntityType<BladeOperativeEntity>> BLADE =
            ENTITIES.register("arasaka_blade", () -> EntityType.Builder
                    .of(BladeOperativeEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).clientTrackingRange(10).build("arasaka_blade"));
    public static final DeferredHolder<EntityType<?>, EntityType<MechEntity>> MECH =
            ENTITIES.register("arasaka_mech", () -> EntityType.Builder
                    .of(MechEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 2.9F).clientTrackingRange(10).build("arasaka_mech"));
    public static final DeferredHolder<EntityType<?>, EntityType<YorinobuEntity>> YORINOBU =
            ENTITIES.register("yorinobu", () -> EntityType.Builder
                    .of(YorinobuEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).clientTrackingRange(10).build("yorinobu"));

    /* ---------------- スポーンエッグ ---------------- */
    public static final DeferredItem<Item> SOLDIER_SPAWN_EGG =
            ITEMS.register("arasaka_soldier_spawn_egg", () ->
                    new ForgeSpawnEggItem(SOLDIER, 0x1C1E23, 0xC41A1A, new Item.Properties()));
    /**
     * Like the soldier egg above, each egg is given the entity holder rather than its value, so
     * the entity type is looked up when needed instead of when the item is built. The two hex
     * numbers are the egg's base and spot colors.
     */
    public static final DeferredItem<Item> HEAVY_SPAWN_EGG =
            ITEMS.register("arasaka_heavy_spawn_egg", () ->
                    new ForgeSpawnEggItem(HEAVY, 0x2A2D33, 0xE0B020, new Item.Properties()));
    public static final DeferredItem<Item> SNIPER_SPAWN_EGG =
            ITEMS.register("arasaka_sniper_spawn_egg", () ->
                    new ForgeSpawnEggItem(SNIPER, 0x1C1E23, 0x30D060, new Item.Properties()));
    public static final DeferredItem<Item> NETRUNNER_SPAWN_EGG =
            ITEMS.register("arasaka_netrunner_spawn_egg", () ->
                    new ForgeSpawnEggItem(NETRUNNER, 0x101114, 0x20E0F0, new Item.Properties()));
    public static final DeferredItem<Item> BLADE_SPAWN_EGG =
            ITEMS.register("arasaka_blade_spawn_egg", () ->
                    new ForgeSpawnEggItem(BLADE, 0x15161A, 0xFF3030, new Item.Properties()));
    public static final DeferredItem<Item> MECH_SPAWN_EGG =
            ITEMS.register("arasaka_mech_spawn_egg", () ->
                    new ForgeSpawnEggItem(MECH, 0x33363C, 0xFF2020, new Item.Properties()));
    public static final DeferredItem<Item> YORINOBU_SPAWN_EGG =
            ITEMS.register("yorinobu_spawn_egg", () ->
                    new ForgeSpawnEggItem(YORINOBU, 0x111114, 0xE6E6E6, new Item.Properties()));

    /* ---------------- クリエイティブタブ ---------------- */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.arasakatower"))
                    .icon(() -> new ItemStack(TOWER_KIT.get()))
                    .displayItems((params, out) -> {
                        // The order of the accept calls sets the order of items in the tab. The
                        // tab lists only the kit, the two keys and the seven eggs. The icon
                        // supplier is also lazy, so TOWER_KIT is resolved only when the icon is
                        // first needed.
                        out.accept(TOWER_KIT.get());
                        out.accept(ELEVATOR_KEY.get());
                        out.accept(OFFICE_KEY.get());
                        out.accept(SOLDIER_SPAWN_EGG.get());
                        out.accept(HEAVY_SPAWN_EGG.get());
                        out.accept(SNIPER_SPAWN_EGG.get());
                        out.accept(NETRUNNER_SPAWN_EGG.get());
                        out.accept(BLADE_SPAWN_EGG.get());
                        out.accept(MECH_SPAWN_EGG.get());
                        out.accept(YORINOBU_SPAWN_EGG.get());
                    })
                    .build());

    /**
     * Any kind other than the five listed, including "soldier", yields the basic soldier type, and
     * this method never returns the MISC type. Matching is case-sensitive: guardType("mech") gives
     * the mech type, but guardType("Mech") falls to the default. A null kind throws
     * NullPointerException, because a String switch dereferences its argument. Call this only
     * after registration, since it uses get().
     */
    public static EntityType<? extends ArasakaSoldierEntity> guardType(String kind) {
        return switch (kind) {
            case "heavy" -> HEAVY.get();
            case "sniper" -> SNIPER.get();
            case "netrunner" -> NETRUNNER.get();
            case "blade" -> BLADE.get();
            case "mech" -> MECH.get();
            default -> SOLDIER.get();
        };
    }

    /**
     * Called by the loader with the mod's own event bus. Each deferred register must be attached
     * here, before the registry events fire, or its entries are never created.
     */
    public ArasakaTowerMod(IEventBus modBus, ModContainer container) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        TABS.register(modBus);

        // Attribute maps must be supplied on the mod bus before any of these mobs can spawn.
        modBus.addListener(EntityAttributeCreationEvent.class, ArasakaTowerMod::onAttributes);
        // Payload handlers are registered by TowerNetwork when the loader raises this event.
        modBus.addListener(RegisterPayloadHandlersEvent.class, TowerNetwork::register);

        // Gameplay listeners go on the global game bus, not the mod bus.
        TowerLogic.registerListeners(NeoForge.EVENT_BUS);
    }

    /**
     * Each of the seven entity types registered above gets an attribute map here, built from its
     * own class's createAttributes.
     */
    private static void onAttributes(EntityAttributeCreationEvent event) {
        event.put(SOLDIER.get(), ArasakaSoldierEntity.createAttributes().build());
        event.put(HEAVY.get(), HeavyGunnerEntity.createAttributes().build());
        event.put(SNIPER.get(), SniperEntity.createAttributes().build());
        event.put(NETRUNNER.get(), NetrunnerEntity.createAttributes().build());
        event.put(BLADE.get(), BladeOperativeEntity.createAttributes().build());
        event.put(MECH.get(), MechEntity.createAttributes().build());
        event.put(YORINOBU.get(), YorinobuEntity.createAttributes().build());
    }
}
