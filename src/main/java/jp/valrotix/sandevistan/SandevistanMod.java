/*
 * Declares the mod's game content and hooks it into loading. Seven deferred registers (items,
 * blocks, entity types, creative tabs, sounds, menus and mob effects) are static fields. Each
 * entry is a static holder whose supplier builds the object. The constructor attaches all seven
 * registers to the mod event bus. Other code reaches content through these holders via get().
 * Spawn eggs hand on entity holders, and the creative tab reads item holders, only inside
 * suppliers, so nothing is looked up while the class is still initialising.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.IEventBus;
import jp.valrotix.nf.fml.common.Mod;
import jp.valrotix.nf.neoforge.registries.DeferredBlock;
import jp.valrotix.nf.neoforge.registries.DeferredHolder;
import jp.valrotix.nf.neoforge.registries.DeferredItem;
import jp.valrotix.nf.neoforge.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.ForgeSpawnEggItem;

/**
 * The annotation ties this class to the id in MOD_ID, and the constructor receives the mod's event
 * bus, which is the only state the class takes in from outside.
 */
@Mod(SandevistanMod.MOD_ID)
public final class SandevistanMod {
    /**
     * Used as the namespace of all seven registers, the path prefix of each sound identifier and
     * the creative tab's own registry name. Changing it renames every registered id and the sound
     * locations along with it.
     */
    public static final String MOD_ID = "sandevistan";

    /**
     * The item and block registers are the specialised kinds. registerItem hands the factory an
     * Item.Properties to adjust, and registerSimpleBlockItem pairs an item with a registered
     * block. ITEMS must stay declared above every field that registers an item, tokenItem calls
     * included, because static initialisers run in source order.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    /**
     * The generic registers are keyed by a vanilla registry key. Their register(name, supplier)
     * returns a DeferredHolder typed by both the registry element and the concrete class, so
     * callers of get() receive the concrete type without a cast.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MOD_ID);
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(Registries.SOUND_EVENT, MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, MOD_ID);
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MOD_ID);

    /**
     * The holder's second type argument is BleedingEffect, so get() yields that class directly.
     * The constructor reference is only invoked when the register builds its entries.
     */
    public static final DeferredHolder<MobEffect, BleedingEffect> BLEEDING = MOB_EFFECTS.register("bleeding", BleedingEffect::new);

    /**
     * SurgeryMenu::new is the factory the MenuType calls to create a menu instance. DEFAULT_FLAGS
     * means the menu type is enabled under the default feature set and needs no experimental flag.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SurgeryMenu>> SURGERY_MENU =
            MENUS.register("surgery", () -> new MenuType<>(SurgeryMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * The identifier repeats the registry name under MOD_ID, for example
     * sandevistan:sandevistan_activation, so the holder's id and the event's location match. A
     * variable-range event derives its audible distance from the volume it is played at rather
     * than from a fixed range.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SANDEVISTAN_ACTIVATION =
            SOUND_EVENTS.register("sandevistan_activation", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "sandevistan_activation")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SANDEVISTAN_LOOP =
            SOUND_EVENTS.register("sandevistan_loop", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "sandevistan_loop")));
    public static final DeferredHolder<SoundEvent, SoundEvent> SANDEVISTAN_EXIT =
            SOUND_EVENTS.register("sandevistan_exit", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "sandevistan_exit")));
    /**
     * Built the same way as the three sandevistan sounds. If the registry name is renamed, the
     * path given to fromNamespaceAndPath must change with it, or the two ids drift apart.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> PROJECTILE_LAUNCHER_FIRE =
            SOUND_EVENTS.register("projectile_launcher_fire", () -> SoundEvent.createVariableRangeEvent(
                    ResourceLocation.fromNamespaceAndPath(MOD_ID, "projectile_launcher_fire")));

    /**
     * Wearable cyberware is modelled as armour. It uses the iron material, the slot is picked by
     * ArmorItem.Type (chest here), and stacksTo(1) limits a stack to one piece. The trailing
     * strings are the tooltip keys passed to TransparentArmorItem, two for this item.
     */
    public static final DeferredItem<TransparentArmorItem> APOGEE_SANDEVISTAN = ITEMS.registerItem("apogee_sandevistan",
            properties -> new TransparentArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, properties.stacksTo(1),
                    "tooltip.sandevistan.apogee_sandevistan.activate", "tooltip.sandevistan.apogee_sandevistan.time_dilation"));

    /**
     * Same material and chest slot as the apogee item, so a player can wear only one of the two at
     * a time. Only the registry id and the tooltip keys differ.
     */
    public static final DeferredItem<TransparentArmorItem> DAVID_APOGEE_SANDEVISTAN =
            ITEMS.registerItem("david_apogee_sandevistan",
                    properties -> new TransparentArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, properties.stacksTo(1),
                            "tooltip.sandevistan.david_apogee_sandevistan.activate",
                            "tooltip.sandevistan.david_apogee_sandevistan.time_dilation"));
    /**
     * Occupies the leggings slot and carries four tooltip keys. Together with the chest, helmet
     * and boots items, every armour slot has one transparent cyberware piece.
     */
    public static final DeferredItem<TransparentArmorItem> OPTICAL_CAMO = ITEMS.registerItem("optical_camo",
            properties -> new TransparentArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, properties.stacksTo(1),
                    "tooltip.sandevistan.optical_camo.armor", "tooltip.sandevistan.optical_camo.activate",
                    "tooltip.sandevistan.optical_camo.duration", "tooltip.sandevistan.optical_camo.targeting"));
    /**
     * Occupies the helmet slot and carries five tooltip keys, the longest list among the armour
     * pieces.
     */
    public static final DeferredItem<TransparentArmorItem> KIROSHI = ITEMS.registerItem("kiroshi",
            properties -> new TransparentArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, properties.stacksTo(1),
                    "tooltip.sandevistan.kiroshi.equip", "tooltip.sandevistan.kiroshi.range",
                    "tooltip.sandevistan.kiroshi.control", "tooltip.sandevistan.kiroshi.health", "tooltip.sandevistan.kiroshi.hidden"));
    /**
     * Occupies the boots slot. Its first key ends in .armor, so it does not follow the
     * equip/cost/effect scheme of the token items.
     */
    public static final DeferredItem<TransparentArmorItem> REINFORCED_TENDON = ITEMS.registerItem("reinforced_tendon",
            properties -> new TransparentArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, properties.stacksTo(1),
                    "tooltip.sandevistan.reinforced_tendon.armor", "tooltip.sandevistan.reinforced_tendon.equip",
                    "tooltip.sandevistan.reinforced_tendon.jump", "tooltip.sandevistan.reinforced_tendon.hidden"));
    /**
     * The constructor reference receives the Item.Properties unchanged, so stack size and tooltips
     * are left to GorillaArmsItem itself.
     */
    public static final DeferredItem<GorillaArmsItem> GORILLA_ARMS = ITEMS.registerItem("gorilla_arms", GorillaArmsItem::new);

    /**
     * tokenItem is a static method, so these field initialisers may call it although it is
     * declared further down. It relies only on ITEMS, which is already initialised at this point.
     */
    public static final DeferredItem<CyberwareTokenItem> THERMAL_GORILLA_ARMS = tokenItem("thermal_gorilla_arms");
    public static final DeferredItem<CyberwareTokenItem> TOXIC_GORILLA_ARMS = tokenItem("toxic_gorilla_arms");
    public static final DeferredItem<CyberwareTokenItem> BALLISTIC_COPROCESSOR = tokenItem("ballistic_coprocessor");
    /**
     * Written out by hand, but the three keys equal what tokenItem("axolotl") would build. The
     * same holds for the newton_module, kereznikov_boost, kereznikov, reflex_tuner and spare_heart
     * entries.
     */
    public static final DeferredItem<CyberwareTokenItem> AXOLOTL = ITEMS.registerItem("axolotl",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.axolotl.equip",
                    "tooltip.sandevistan.axolotl.cost", "tooltip.sandevistan.axolotl.effect"));
    public static final DeferredItem<CyberwareTokenItem> NEWTON_MODULE = ITEMS.registerItem("newton_module",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.newton_module.equip",
                    "tooltip.sandevistan.newton_module.cost", "tooltip.sandevistan.newton_module.effect"));
    public static final DeferredItem<CyberwareTokenItem> KEREZNIKOV_BOOST = ITEMS.registerItem("kereznikov_boost",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.kereznikov_boost.equip",
                    "tooltip.sandevistan.kereznikov_boost.cost", "tooltip.sandevistan.kereznikov_boost.effect"));
    public static final DeferredItem<CyberwareTokenItem> KEREZNIKOV = ITEMS.registerItem("kereznikov",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.kereznikov.equip",
                    "tooltip.sandevistan.kereznikov.cost", "tooltip.sandevistan.kereznikov.effect"));
    public static final DeferredItem<CyberwareTokenItem> REFLEX_TUNER = ITEMS.registerItem("reflex_tuner",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.reflex_tuner.equip",
                    "tooltip.sandevistan.reflex_tuner.cost", "tooltip.sandevistan.reflex_tuner.effect"));
    /**
     * Each tokenItem call registers under the given name and derives the item's three tooltip keys
     * from that same name.
     */
    public static final DeferredItem<CyberwareTokenItem> QUANTUM_TUNER = tokenItem("quantum_tuner");
    public static final DeferredItem<CyberwareTokenItem> HIGH_DENSITY_BONE_MARROW = tokenItem("high_density_bone_marrow");
    public static final DeferredItem<CyberwareTokenItem> MICRO_ROTORS = tokenItem("micro_rotors");
    public static final DeferredItem<CyberwareTokenItem> LEROY_TENDON_SYSTEM = tokenItem("leroy_tendon_system");
    public static final DeferredItem<CyberwareTokenItem> KILL_RECOVERY = tokenItem("kill_recovery");
    public static final DeferredItem<CyberwareTokenItem> TITANIUM_BONE = tokenItem("titanium_bone");
    /**
     * A separate id from titanium_bone, so the two get independent items and independent key sets
     * despite the similar names.
     */
    public static final DeferredItem<CyberwareTokenItem> TITANIUM_BONES = tokenItem("titanium_bones");
    public static final DeferredItem<CyberwareTokenItem> LARA_AVIS = tokenItem("lara_avis");
    public static final DeferredItem<CyberwareTokenItem> PARABELLUM = tokenItem("parabellum");
    public static final DeferredItem<CyberwareTokenItem> TRAUMA_COALESCER = tokenItem("trauma_coalescer");
    public static final DeferredItem<CyberwareTokenItem> SCARAB = tokenItem("scarab");
    public static final DeferredItem<CyberwareTokenItem> EPIMORPHIC_SKELETON = tokenItem("epimorphic_skeleton");
    public static final DeferredItem<CyberwareTokenItem> DYNALAR_SANDEVISTAN = tokenItem("dynalar_sandevistan");
    public static final DeferredItem<CyberwareTokenItem> ARTIFICIAL_LUNG = tokenItem("artificial_lung");
    public static final DeferredItem<CyberwareTokenItem> BLACK_MAMBA = tokenItem("black_mamba");
    public static final DeferredItem<CyberwareTokenItem> PROJECTILE_LAUNCHER = tokenItem("projectile_launcher");
    public static final DeferredItem<CyberwareTokenItem> CELL_ADAPTER = tokenItem("cell_adapter");
    public static final DeferredItem<CyberwareTokenItem> RANGE_GUARD = tokenItem("range_guard");
    public static final DeferredItem<CyberwareTokenItem> PROXIMITY_SHIELD = tokenItem("proximity_shield");
    /**
     * The weapon items take only the properties. The item after each is an ammo entry described by
     * a single tooltip key.
     */
    public static final DeferredItem<LexingtonItem> LEXINGTON = ITEMS.registerItem("lexington", LexingtonItem::new);
    /**
     * DescribedItem receives one key. Here the key has no suffix, whereas the circuit board's key
     * ends in .description.
     */
    public static final DeferredItem<DescribedItem> HANDGUN_AMMO =
            ITEMS.registerItem("handgun_ammo", properties -> new DescribedItem(properties, "tooltip.sandevistan.handgun_ammo"));
    public static final DeferredItem<AiasItem> AIAS = ITEMS.registerItem("aias", AiasItem::new);
    public static final DeferredItem<DescribedItem> RIFLE_AMMO =
            ITEMS.registerItem("rifle_ammo", properties -> new DescribedItem(properties, "tooltip.sandevistan.rifle_ammo"));
    /**
     * The blood pump and immunoblocker have their own classes, which receive the properties
     * unchanged.
     */
    public static final DeferredItem<BloodPumpItem> BLOOD_PUMP = ITEMS.registerItem("blood_pump", BloodPumpItem::new);
    public static final DeferredItem<ImmunoblockerItem> IMMUNOBLOCKER = ITEMS.registerItem("immunoblocker", ImmunoblockerItem::new);

    /** Registers a cyberware token whose tooltip keys follow the equip/cost/effect pattern. */
    private static DeferredItem<CyberwareTokenItem> tokenItem(String name) {
        // The name is captured by the lambda, so the keys are built when the register constructs
        // the item. For example, tokenItem("scarab") registers id scarab with keys
        // tooltip.sandevistan.scarab.equip, tooltip.sandevistan.scarab.cost and
        // tooltip.sandevistan.scarab.effect.
        return ITEMS.registerItem(name, properties -> new CyberwareTokenItem(properties,
                "tooltip.sandevistan." + name + ".equip",
                "tooltip.sandevistan." + name + ".cost",
                "tooltip.sandevistan." + name + ".effect"));
    }
    public static final DeferredItem<CyberwareTokenItem> SPARE_HEART = ITEMS.registerItem("spare_heart",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.spare_heart.equip",
                    "tooltip.sandevistan.spare_heart.cost", "tooltip.sandevistan.spare_heart.effect"));
    /**
     * Not built with tokenItem because its third key ends in .armor instead of .effect.
     */
    public static final DeferredItem<CyberwareTokenItem> SUBDERMAL_ARMOR = ITEMS.registerItem("subdermal_armor",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.subdermal_armor.equip",
                    "tooltip.sandevistan.subdermal_armor.cost", "tooltip.sandevistan.subdermal_armor.armor"));
    /**
     * Carries four keys, ending in .armor and .reduction, so the three-key helper cannot produce
     * it.
     */
    public static final DeferredItem<CyberwareTokenItem> PAIN_EDITOR = ITEMS.registerItem("pain_editor",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.pain_editor.equip",
                    "tooltip.sandevistan.pain_editor.cost", "tooltip.sandevistan.pain_editor.armor",
                    "tooltip.sandevistan.pain_editor.reduction"));
    public static final DeferredItem<CyberwareTokenItem> METABOLIC_EDITOR = tokenItem("metabolic_editor");
    public static final DeferredItem<CyberwareTokenItem> FIREPROOF_COATING = tokenItem("fireproof_coating");
    /**
     * The MaxDoc and Bounce Back items use their own classes and receive the properties unchanged.
     */
    public static final DeferredItem<MaxDocItem> MAXDOC_MK5 = ITEMS.registerItem("maxdoc_mk5", MaxDocItem::new);
    public static final DeferredItem<BounceBackMk3Item> BOUNCE_BACK_MK3 =
            ITEMS.registerItem("bounce_back_mk3", BounceBackMk3Item::new);

    /**
     * A plain described item whose single key ends in .description.
     */
    public static final DeferredItem<DescribedItem> CYBERWARE_CIRCUIT_BOARD =
            ITEMS.registerItem("cyberware_circuit_board",
                    properties -> new DescribedItem(properties,
                            "tooltip.sandevistan.cyberware_circuit_board.description"));
    /**
     * Six keys. The last two, berserk.activate and berserk.incompatible, are shared with the Moore
     * and Zeta variants, so editing those translations changes all three tooltips at once.
     */
    public static final DeferredItem<CyberwareTokenItem> BERSERK_MK5 = ITEMS.registerItem("berserk_mk5",
            properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.berserk.effects",
                    "tooltip.sandevistan.berserk.duration", "tooltip.sandevistan.berserk.heal",
                    "tooltip.sandevistan.berserk.health", "tooltip.sandevistan.berserk.activate",
                    "tooltip.sandevistan.berserk.incompatible"));
    /**
     * The registry id is moore_tech_berserk_rebuilt while its keys use the moore_berserk prefix.
     * Any lookup by id needs the _rebuilt name.
     */
    public static final DeferredItem<CyberwareTokenItem> MOORE_TECH_BERSERK =
            ITEMS.registerItem("moore_tech_berserk_rebuilt",
                    properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.moore_berserk.effects",
                            "tooltip.sandevistan.moore_berserk.duration", "tooltip.sandevistan.moore_berserk.heal",
                            "tooltip.sandevistan.moore_berserk.health", "tooltip.sandevistan.berserk.activate",
                            "tooltip.sandevistan.berserk.incompatible"));
    /**
     * The fourth key ends in .bonus where the other two berserk items use .health. The final two
     * keys are again the shared berserk ones.
     */
    public static final DeferredItem<CyberwareTokenItem> ZETA_TECH_BERSERK =
            ITEMS.registerItem("zeta_tech_berserk",
                    properties -> new CyberwareTokenItem(properties, "tooltip.sandevistan.zeta_berserk.effects",
                            "tooltip.sandevistan.zeta_berserk.duration", "tooltip.sandevistan.zeta_berserk.heal",
                            "tooltip.sandevistan.zeta_berserk.bonus", "tooltip.sandevistan.berserk.activate",
                            "tooltip.sandevistan.berserk.incompatible"));

    /**
     * strength(2.5F) sets both hardness and explosion resistance to 2.5. noOcclusion marks the
     * block as not occluding, so neighbouring faces still render next to it; this matters for a
     * model that does not fill the whole block space.
     */
    public static final DeferredBlock<SurgeryTableBlock> SURGERY_TABLE =
            BLOCKS.register("surgery_table", () -> new SurgeryTableBlock(BlockBehaviour.Properties.of()
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()));
    /**
     * The item uses the same id as the block, so its item form is tied to SURGERY_TABLE. It is the
     * entry the creative tab lists for the table.
     */
    public static final DeferredItem<BlockItem> SURGERY_TABLE_ITEM =
            ITEMS.registerSimpleBlockItem("surgery_table", SURGERY_TABLE);

    /**
     * sized takes width then height in blocks. clientTrackingRange counts chunks, so the
     * hallucination is sent only to players within one chunk. updateInterval(20) spaces its
     * position updates 20 ticks apart, which is once per second at 20 ticks per second.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HallucinationEntity>> HALLUCINATION =
            ENTITIES.register("hallucination", () -> EntityType.Builder.of(HallucinationEntity::new,
                            MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(1)
                    .updateInterval(20)
                    .build("hallucination"));
    /**
     * A MONSTER-category mob with a 0.6 by 1.95 block hitbox, tracked up to 8 chunks away. The
     * optical camo variant below uses the same size and range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CyberpsychoEntity>> CYBERPSYCHO =
            ENTITIES.register("cyberpsycho", () -> EntityType.Builder.of(CyberpsychoEntity::new,
                            MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(8)
                    .build("cyberpsycho"));
    /**
     * ForgeSpawnEggItem is given the entity holder itself rather than its value, so the type is
     * resolved later. The two ints are the egg's base and spot colours as RGB values.
     */
    public static final DeferredItem<SpawnEggItem> CYBERPSYCHO_SPAWN_EGG =
            ITEMS.registerItem("cyberpsycho_spawn_egg",
                    properties -> new ForgeSpawnEggItem(CYBERPSYCHO, 0xD9D9D9, 0xFF2020,
                            properties));
    public static final DeferredHolder<EntityType<?>, EntityType<OpticalCamoCyberpsychoEntity>>
            OPTICAL_CAMO_CYBERPSYCHO = ENTITIES.register("optical_camo_cyberpsycho",
                    () -> EntityType.Builder.of(OpticalCamoCyberpsychoEntity::new, MobCategory.MONSTER)
                            .sized(0.6F, 1.95F)
                            .clientTrackingRange(8)
                            .build("optical_camo_cyberpsycho"));
    public static final DeferredItem<SpawnEggItem> OPTICAL_CAMO_CYBERPSYCHO_SPAWN_EGG =
            ITEMS.registerItem("optical_camo_cyberpsycho_spawn_egg",
                    properties -> new ForgeSpawnEggItem(OPTICAL_CAMO_CYBERPSYCHO, 0x65FFF0, 0xFFFFFF,
                            properties));
    /**
     * The largest mob hitbox among the entities here is 1.4 wide and 2.7 tall, tracked up to 12
     * chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AdamSmasherEntity>> ADAM_SMASHER =
            ENTITIES.register("adam_smasher", () -> EntityType.Builder.of(AdamSmasherEntity::new,
                            MobCategory.MONSTER)
                    .sized(1.4F, 2.7F)
                    .clientTrackingRange(12)
                    .build("adam_smasher"));
    /**
     * The explicit type argument lets the two-argument lambda serve as the entity factory.
     * updateInterval(1) sends position updates every tick, so the fast 0.16-block missile is
     * followed smoothly on clients.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AdamHomingMissileEntity>> ADAM_HOMING_MISSILE =
            ENTITIES.register("adam_homing_missile", () -> EntityType.Builder.<AdamHomingMissileEntity>of(
                            (type, level) -> new AdamHomingMissileEntity(type, level), MobCategory.MISC)
                    .sized(0.16F, 0.16F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("adam_homing_missile"));
    /**
     * A 0.4 by 0.3 block box, tracked up to 16 chunks with updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AdamBeamCubeEntity>> ADAM_BEAM_CUBE =
            ENTITIES.register("adam_beam_cube", () -> EntityType.Builder.<AdamBeamCubeEntity>of(
                            (type, level) -> new AdamBeamCubeEntity(type, level), MobCategory.MISC)
                    .sized(0.4F, 0.3F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("adam_beam_cube"));
    /**
     * Matches the homing missile's size, range and every-tick update interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ProjectileLauncherFireChargeEntity>> PROJECTILE_LAUNCHER_FIRE_CHARGE =
            ENTITIES.register("projectile_launcher_fire_charge", () -> EntityType.Builder.<ProjectileLauncherFireChargeEntity>of(
                            (type, level) -> new ProjectileLauncherFireChargeEntity(type, level),
                            MobCategory.MISC)
                    .sized(0.16F, 0.16F)
                    .clientTrackingRange(12)
                    .updateInterval(1)
                    .build("projectile_launcher_fire_charge"));
    /**
     * The two bullet types share a 0.08-block hitbox, a 16-chunk tracking range and every-tick
     * updates.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LexingtonRoundEntity>> LEXINGTON_ROUND =
            ENTITIES.register("lexington_round", () -> EntityType.Builder.<LexingtonRoundEntity>of(
                            (type, level) -> new LexingtonRoundEntity(type, level), MobCategory.MISC)
                    .sized(0.08F, 0.08F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("lexington_round"));
    public static final DeferredHolder<EntityType<?>, EntityType<AiasRoundEntity>> AIAS_ROUND =
            ENTITIES.register("aias_round", () -> EntityType.Builder.<AiasRoundEntity>of(
                            (type, level) -> new AiasRoundEntity(type, level), MobCategory.MISC)
                    .sized(0.08F, 0.08F)
                    .clientTrackingRange(16)
                    .updateInterval(1)
                    .build("aias_round"));
    /**
     * Passes the ADAM_SMASHER holder, which is declared above. It is only read when the lambda
     * runs in any case.
     */
    public static final DeferredItem<SpawnEggItem> ADAM_SMASHER_SPAWN_EGG =
            ITEMS.registerItem("adam_smasher_spawn_egg",
                    properties -> new ForgeSpawnEggItem(ADAM_SMASHER, 0x101010, 0xFF2020,
                            properties));
    /**
     * The only entity besides the cyber skeleton in the CREATURE category; the other mobs here are
     * MONSTER or MISC.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RipperdocEntity>> RIPPERDOC =
            ENTITIES.register("ripperdoc", () -> EntityType.Builder.of(RipperdocEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.8F)
                    .clientTrackingRange(10)
                    .build("ripperdoc"));
    /**
     * A MONSTER mob of 0.65 by 1.9 blocks, tracked up to 12 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NcpdEntity>> NCPD =
            ENTITIES.register("ncpd", () -> EntityType.Builder.of(NcpdEntity::new, MobCategory.MONSTER)
                    .sized(0.65F, 1.9F)
                    .clientTrackingRange(12)
                    .build("ncpd"));
    /**
     * Slightly larger than the NCPD mob, at 0.72 by 2.05 blocks, and tracked up to 16 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MaxTacEntity>> MAX_TAC =
            ENTITIES.register("max_tac", () -> EntityType.Builder.of(MaxTacEntity::new, MobCategory.MONSTER)
                    .sized(0.72F, 2.05F)
                    .clientTrackingRange(16)
                    .build("max_tac"));
    /** Cyber Skeleton, deployed via the {@link CyberSkeletonDeployItem}. */
    public static final DeferredHolder<EntityType<?>, EntityType<CyberSkeletonEntity>> CYBER_SKELETON =
            ENTITIES.register("cyber_skeleton", () -> EntityType.Builder.of(CyberSkeletonEntity::new, MobCategory.CREATURE)
                    .sized(1.65F, 3.15F)
                    .clientTrackingRange(12)
                    .build("cyber_skeleton"));
    /**
     * The deployer item is built from the properties alone by its own class.
     */
    public static final DeferredItem<CyberSkeletonDeployItem> CYBER_SKELETON_DEPLOYER =
            ITEMS.registerItem("cyber_skeleton_deployer", CyberSkeletonDeployItem::new);
    /**
     * These three eggs follow the same pattern as the earlier ones: an entity holder, two RGB
     * colours and the properties.
     */
    public static final DeferredItem<SpawnEggItem> RIPPERDOC_SPAWN_EGG =
            ITEMS.registerItem("ripperdoc_spawn_egg",
                    properties -> new ForgeSpawnEggItem(RIPPERDOC, 0xFFFFFF, 0x55FF77, properties));
    public static final DeferredItem<SpawnEggItem> NCPD_SPAWN_EGG =
            ITEMS.registerItem("ncpd_spawn_egg",
                    properties -> new ForgeSpawnEggItem(NCPD, 0x4FA3FF, 0xFFE35A, properties));
    public static final DeferredItem<SpawnEggItem> MAX_TAC_SPAWN_EGG =
            ITEMS.registerItem("max_tac_spawn_egg",
                    properties -> new ForgeSpawnEggItem(MAX_TAC, 0x73E8FF, 0x4A5FFF, properties));

    /**
     * The tab's registry name is MOD_ID itself, giving sandevistan:sandevistan. The icon supplier
     * calls APOGEE_SANDEVISTAN.get() only when the icon is needed, after items exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = CREATIVE_TABS.register(MOD_ID,
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.sandevistan"))
                    .icon(() -> APOGEE_SANDEVISTAN.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in exactly this call order. A newly registered
                        // item shows up in this tab only if an accept call for it is added here.
                        output.accept(APOGEE_SANDEVISTAN.get());
                        output.accept(DAVID_APOGEE_SANDEVISTAN.get());
                        output.accept(DYNALAR_SANDEVISTAN.get());
                        output.accept(BERSERK_MK5.get());
                        output.accept(MOORE_TECH_BERSERK.get());
                        output.accept(ZETA_TECH_BERSERK.get());
                        output.accept(BLOOD_PUMP.get());
                        output.accept(MAXDOC_MK5.get());
                        output.accept(BOUNCE_BACK_MK3.get());
                        output.accept(IMMUNOBLOCKER.get());
                        output.accept(OPTICAL_CAMO.get());
                        output.accept(KIROSHI.get());
                        output.accept(SUBDERMAL_ARMOR.get());
                        output.accept(PAIN_EDITOR.get());
                        output.accept(METABOLIC_EDITOR.get());
                        output.accept(FIREPROOF_COATING.get());
                        output.accept(CELL_ADAPTER.get());
                        output.accept(RANGE_GUARD.get());
                        output.accept(PROXIMITY_SHIELD.get());
                        output.accept(GORILLA_ARMS.get());
                        output.accept(THERMAL_GORILLA_ARMS.get());
                        output.accept(TOXIC_GORILLA_ARMS.get());
                        output.accept(PROJECTILE_LAUNCHER.get());
                        output.accept(LEXINGTON.get());
                        output.accept(HANDGUN_AMMO.get());
                        output.accept(AIAS.get());
                        output.accept(RIFLE_AMMO.get());
                        output.accept(BALLISTIC_COPROCESSOR.get());
                        output.accept(REINFORCED_TENDON.get());
                        output.accept(LEROY_TENDON_SYSTEM.get());
                        output.accept(TITANIUM_BONE.get());
                        output.accept(TITANIUM_BONES.get());
                        output.accept(LARA_AVIS.get());
                        output.accept(PARABELLUM.get());
                        output.accept(TRAUMA_COALESCER.get());
                        output.accept(SCARAB.get());
                        output.accept(HIGH_DENSITY_BONE_MARROW.get());
                        output.accept(EPIMORPHIC_SKELETON.get());
                        output.accept(ARTIFICIAL_LUNG.get());
                        output.accept(BLACK_MAMBA.get());
                        output.accept(SPARE_HEART.get());
                        output.accept(AXOLOTL.get());
                        output.accept(QUANTUM_TUNER.get());
                        output.accept(MICRO_ROTORS.get());
                        output.accept(NEWTON_MODULE.get());
                        output.accept(KEREZNIKOV_BOOST.get());
                        output.accept(KEREZNIKOV.get());
                        output.accept(REFLEX_TUNER.get());
                        output.accept(KILL_RECOVERY.get());
                        output.accept(CYBERWARE_CIRCUIT_BOARD.get());
                        output.accept(SURGERY_TABLE_ITEM.get());
                        output.accept(CYBER_SKELETON_DEPLOYER.get());
                        output.accept(CYBERPSYCHO_SPAWN_EGG.get());
                        output.accept(OPTICAL_CAMO_CYBERPSYCHO_SPAWN_EGG.get());
                        output.accept(ADAM_SMASHER_SPAWN_EGG.get());
                        output.accept(RIPPERDOC_SPAWN_EGG.get());
                        output.accept(NCPD_SPAWN_EGG.get());
                        output.accept(MAX_TAC_SPAWN_EGG.get());
                    })
                    .build());

    /**
     * Hands each of the seven registers the mod event bus. A register left out here would not get
     * its entries added, however many holders it has declared.
     */
    public SandevistanMod(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        BLOCKS.register(modEventBus);
        ENTITIES.register(modEventBus);
        CREATIVE_TABS.register(modEventBus);
        SOUND_EVENTS.register(modEventBus);
        MENUS.register(modEventBus);
        MOB_EFFECTS.register(modEventBus);
    }
}
