/*
 * Registers the mod's sounds, four entity types, one particle and several items through
 * RegisterEvent. It then rebuilds the mod's creative tab into a fixed order and supplies entity
 * attributes. register assigns the static EntityType fields inside its ENTITY_TYPE callback, and
 * the spawn-egg suppliers and entityAttributes read those fields later, so they rely on that
 * callback having run first. tabs runs at lowest priority: it empties the tab, re-adds items in
 * TAB_ORDER order, then appends whatever earlier entries were not yet placed. attributes enlarges
 * one entity type from the arasakatower namespace when the event covers it.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityAttributeCreationEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityAttributeModificationEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.hack.ChipItem;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;

/**
 * ガン＋NPC の登録（{@link RegisterEvent} 方式）。
 *
 * <ul>
 *   <li>{@link #register} …ENTITY_TYPE → PARTICLE_TYPE → ITEM の順に登録する。</li>
 *   <li>{@link #tabs} …クリエイティブタブの並びを決め直す。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "sandevistan",bus = EventBusSubscriber.Bus.MOD)
public final class GunRegistry {
    private GunRegistry() {}

    /** 血しぶきパーティクル。 */
    public static final SimpleParticleType BLOOD_DROP = new SimpleParticleType(false) {};

    /** ネコマタのアイテムID。 */
    public static final ResourceLocation NEKOMATA_ID =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "tsunami_nekomata");
    /** 未導入時は無視される soft-ref（get() が null のときは no-op）。 */
    private static final ResourceLocation ARASAKA_MECH =
        ResourceLocation.fromNamespaceAndPath("arasakatower", "arasaka_mech");

    public static final ResourceLocation ARMS_DEALER_ID =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "arms_dealer");

    /**
     * Null until the ENTITY_TYPE callback in register assigns it; the arms dealer spawn egg
     * supplier and entityAttributes both read this field afterwards.
     */
    public static EntityType<ArmsDealerEntity> ARMS_DEALER;

    public static final ResourceLocation SCAVENGER_ID =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "scavenger");

    /**
     * Same life cycle as ARMS_DEALER: assigned in the ENTITY_TYPE callback, then read by its spawn
     * egg and by entityAttributes.
     */
    public static EntityType<ScavengerEntity> SCAVENGER;

    /** マックタック作戦員。 */
    public static EntityType<MaxTacOperatorEntity> MAXTAC_OPERATOR;

    /** マックタック作戦用の降下艇。 */
    public static EntityType<MaxTacShipEntity> MAXTAC_SHIP;

    /**
     * Each event.register call runs its lambda only when the event is firing for that registry
     * key. The three blocks below, and the sound block inside GunSounds.register, therefore fill
     * their registries on separate firings rather than in sequence within one call.
     */
    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        // サウンドを先に登録する
        GunSounds.register(event);

        // ---------- ENTITY_TYPE ----------
        event.register(Registries.ENTITY_TYPE, helper -> {
            // Width 0.6 and height 1.8 set the hitbox, and the tracking range is in chunks. The
            // build name matches the path of ARMS_DEALER_ID, under which the type is registered on
            // the next line.
            ARMS_DEALER = EntityType.Builder.of(ArmsDealerEntity::new, MobCategory.CREATURE)
                .sized(0.6f, 1.8f)
                .clientTrackingRange(10)
                .build("arms_dealer");
            helper.register(ARMS_DEALER_ID, ARMS_DEALER);

            SCAVENGER = EntityType.Builder.of(ScavengerEntity::new, MobCategory.MONSTER)
                .sized(0.6f, 1.95f)
                .clientTrackingRange(10)
                .build("scavenger");
            helper.register(SCAVENGER_ID, SCAVENGER);

            // Its id is built inline rather than kept in a constant; the spawn egg and
            // entityAttributes reach the type through the MAXTAC_OPERATOR field instead.
            MAXTAC_OPERATOR = EntityType.Builder.of(MaxTacOperatorEntity::new, MobCategory.MONSTER)
                .sized(0.65f, 1.95f)
                .clientTrackingRange(12)
                .build("maxtac_operator");
            helper.register(ResourceLocation.fromNamespaceAndPath("sandevistan", "maxtac_operator"), MAXTAC_OPERATOR);

            // A 4×3 hitbox, position updates every tick (updateInterval(1)) and noSummon, which
            // keeps it out of the summon command. Unlike the other three types, it gets no
            // attribute entry in entityAttributes.
            MAXTAC_SHIP = EntityType.Builder.of(MaxTacShipEntity::new, MobCategory.MISC)
                .sized(4.0f, 3.0f)
                .clientTrackingRange(16)
                .updateInterval(1)
                .noSummon()
                .build("maxtac_ship");
            helper.register(ResourceLocation.fromNamespaceAndPath("sandevistan", "maxtac_ship"), MAXTAC_SHIP);
        });

        // ---------- PARTICLE_TYPE ----------
        event.register(Registries.PARTICLE_TYPE, helper -> {
            helper.register(ResourceLocation.fromNamespaceAndPath("sandevistan", "blood_drop"), BLOOD_DROP);
        });

        // ---------- ITEM ----------
        event.register(Registries.ITEM, helper -> {
            // Registered under NEKOMATA_ID, whose path tsunami_nekomata is the name TAB_ORDER uses
            // to place it.
            helper.register(NEKOMATA_ID, new NekomataItem(new Item.Properties().rarity(Rarity.EPIC)));

            // The two ints are the egg's base and spot colours as RGB. The supplier reads
            // ARMS_DEALER only when the egg asks for the type, not when this item is constructed.
            helper.register(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "arms_dealer_spawn_egg"),
                new ForgeSpawnEggItem(() -> ARMS_DEALER, 0x2b2b2e, 0xff3a1a,
                    new Item.Properties()));

            // DescribedItem receives translation keys for its tooltip lines; both guns here stack
            // to 1, while the ammo below keeps the default stack size and a single key.
            helper.register(
                    ResourceLocation.fromNamespaceAndPath("sandevistan", "overture"),
                    new DescribedItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE),
                            "tooltip.sandevistan.overture.type",
                            "tooltip.sandevistan.overture.stats",
                            "tooltip.sandevistan.overture.special",
                            "tooltip.sandevistan.overture.controls"));
            helper.register(
                    ResourceLocation.fromNamespaceAndPath("sandevistan", "db2_testera"),
                    new DescribedItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE),
                            "tooltip.sandevistan.db2_testera.type",
                            "tooltip.sandevistan.db2_testera.stats",
                            "tooltip.sandevistan.db2_testera.special",
                            "tooltip.sandevistan.db2_testera.controls"));

            helper.register(
                    ResourceLocation.fromNamespaceAndPath("sandevistan", "shotgun_ammo"),
                    new DescribedItem(new Item.Properties(),
                            "tooltip.sandevistan.shotgun_ammo.desc"));

            // スポーンエッグ：スカベンジャー（#2a1a1a 地 / #ff4fd8 斑点）
            helper.register(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "scavenger_spawn_egg"),
                new ForgeSpawnEggItem(() -> SCAVENGER, 0x2a1a1a, 0xff4fd8,
                    new Item.Properties()));

            // Eggs exist for the arms dealer, scavenger and operator only; MAXTAC_SHIP gets none.
            helper.register(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "maxtac_operator_spawn_egg"),
                new ForgeSpawnEggItem(() -> MAXTAC_OPERATOR, 0x15161a, 0xe02020,
                    new Item.Properties()));

            // サイバーウェアトークン（マンティスブレード／モノワイヤー）
            helper.register(MantisLogic.MANTIS_ID, new CyberwareTokenItem(
                    new Item.Properties().rarity(Rarity.EPIC),
                    "tooltip.sandevistan.mantis_blades.equip",
                    "tooltip.sandevistan.mantis_blades.cost",
                    "tooltip.sandevistan.mantis_blades.effect",
                    "tooltip.sandevistan.mantis_blades.leap"));
            // Ids come from constants in MantisLogic and MonowireLogic rather than being built
            // here. Each token gets four tooltip keys.
            helper.register(MonowireLogic.MONOWIRE_ID, new CyberwareTokenItem(
                    new Item.Properties().rarity(Rarity.EPIC),
                    "tooltip.sandevistan.monowire.equip",
                    "tooltip.sandevistan.monowire.cost",
                    "tooltip.sandevistan.monowire.effect",
                    "tooltip.sandevistan.monowire.combo"));
        });
    }

    // ---- クリエイティブタブの並び（絶対順） ----
    // 名前空間なしの項目は sandevistan、"ns:path" はその名前空間のアイテム。
    // 未登録の項目は飛ばし、ここに無い既存エントリは元の順で末尾に並べる。
    /** マーカー: この位置に {@link ChipItem} のチップ一覧を展開して置く。 */
    private static final String CHIPS = "@chips";

    /**
     * Unregistered names resolve to AIR and are skipped, and a name listed twice is placed only at
     * its first position. For example, both titanium_bone and titanium_bones may appear, and only
     * the ones that exist show up.
     */
    private static final String[] TAB_ORDER = {
        "apogee_sandevistan", "david_apogee_sandevistan", "dynalar_sandevistan",
        "berserk_mk5", "moore_tech_berserk_rebuilt", "zeta_tech_berserk",
        "militech_paraline", "tetratronik_ripper_mk4", "netwatch_netdriver_mk5",
        "axolotl", "newton_module", "kereznikov_boost", "quantum_tuner",
        "self_ice", "memory_boost", "ex_disk", "biconductor",
        "kiroshi", "spare_heart", "kill_recovery", "artificial_lung",
        "black_mamba", "blood_pump", "pain_editor", "metabolic_editor",
        "kereznikov", "reflex_tuner", "optical_camo",
        "subdermal_armor", "fireproof_coating", "cell_adapter", "range_guard",
        "proximity_shield", "high_density_bone_marrow", "micro_rotors", "titanium_bone", "titanium_bones",
        "lara_avis", "parabellum", "scarab",
        "trauma_coalescer", "epimorphic_skeleton", "ballistic_coprocessor",
        "gorilla_arms", "thermal_gorilla_arms", "toxic_gorilla_arms",
        "projectile_launcher", "monowire", "mantis_blades",
        "reinforced_tendon", "leroy_tendon_system",
        // ——— チップ ———
        CHIPS,
        // ガン
        "lexington", "overture", "db2_testera",
        "aias", "tsunami_nekomata",
        // スティンガー
        "stinger",
        // 弾
        "handgun_ammo", "shotgun_ammo", "rifle_ammo",
        "maxdoc_mk5", "bounce_back_mk3",
        "immunoblocker", "respec_shard",
        "militech_data_terminal", "cyberware_circuit_board", "surgery_table", "cyber_skeleton_deployer",
        "arasakatower:tower_kit", "arasakatower:elevator_key", "arasakatower:office_key",
        // スポーンエッグ
        "ripperdoc_spawn_egg", "arms_dealer_spawn_egg", "netrunner_spawn_egg",
        "scavenger_spawn_egg", "cyberpsycho_spawn_egg", "optical_camo_cyberpsycho_spawn_egg", "ncpd_spawn_egg",
        "maxtac_operator_spawn_egg", "adam_smasher_spawn_egg", "james_norris_spawn_egg",
        "arasakatower:arasaka_soldier_spawn_egg", "arasakatower:arasaka_heavy_spawn_egg",
        "arasakatower:arasaka_sniper_spawn_egg", "arasakatower:arasaka_netrunner_spawn_egg",
        "arasakatower:arasaka_blade_spawn_egg", "arasakatower:arasaka_mech_spawn_egg",
        "arasakatower:yorinobu_spawn_egg"
    };

    /** 最低優先度で受け、他の mod の追加が済んだ後にタブの最終版を決める。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tabs(final BuildCreativeModeTabContentsEvent event) {
        // Every other tab passes through untouched; only the mod's own tab is rebuilt.
        if (!event.getTabKey().equals(SandevistanMod.TAB.getKey())) return;
        // Removal and re-adding use the same visibility, so an entry comes out of and goes back
        // into both the parent tab and the search tab.
        final var vis = CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS;
        // 既存エントリを一旦すべて外し、列挙順に並べ直す。
        List<ItemStack> injected = new ArrayList<>(event.getParentEntries());
        // Iterates the copy taken just above, which also keeps the original order for the final
        // append after the live entries are gone.
        for (ItemStack stack : injected) {
            event.remove(stack, vis);
        }
        // Holds each Item already placed; Set.add returning false is how duplicates are detected
        // both in the ordered pass and in the final append.
        Set<Item> placed = new HashSet<>();
        for (String key : TAB_ORDER) {
            // The marker expands into one ChipItem.create(part, 0) stack per ICON_ORDER entry.
            // INSTANCE is then marked as placed, so chip stacks that were already in the tab are
            // not appended a second time.
            if (CHIPS.equals(key)) {
                for (String part : ChipItem.ICON_ORDER) {
                    event.accept(ChipItem.create(part, 0), vis);
                }
                placed.add(ChipItem.INSTANCE);
                continue;
            }
            // A name with a colon keeps its own namespace, e.g. "arasakatower:tower_kit"; a bare
            // name like "stinger" becomes sandevistan:stinger.
            ResourceLocation id = key.contains(":") ? ResourceLocation.parse(key)
                : ResourceLocation.fromNamespaceAndPath("sandevistan", key);
            Item item = BuiltInRegistries.ITEM.get(id);
            // AIR means the id is not registered; a failed add means the item was already placed
            // earlier in the order.
            if (item == Items.AIR || !placed.add(item)) continue;
            event.accept(new ItemStack(item), vis);
        }

        // max_tac_spawn_egg は配置済み扱いにしてタブに出さない
        placed.add(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "max_tac_spawn_egg")));
        // 残りの既存エントリは元の順で後ろに並べる
        for (ItemStack stack : injected) {
            // Example: original entries [X, lexington, Y] become lexington in its listed spot,
            // then X and Y in their original order. Marking max_tac_spawn_egg as placed beforehand
            // makes its add fail here, so it is dropped.
            if (placed.add(stack.getItem())) event.accept(stack, vis);
        }
    }

    /**
     * The put calls depend on register having already assigned all three type fields.
     */
    @SubscribeEvent
    public static void entityAttributes(final EntityAttributeCreationEvent event) {
        event.put(ARMS_DEALER, ArmsDealerEntity.createAttributes().build());
        event.put(SCAVENGER, ScavengerEntity.createAttributes().build());
        event.put(MAXTAC_OPERATOR, MaxTacOperatorEntity.createAttributes().build());
    }

    // 荒坂タワーの arasaka_mech を SCALE 属性で2倍に巨大化し、STEP_HEIGHT で2ブロック段差も登れるようにする。
    @SubscribeEvent
    public static void attributes(final EntityAttributeModificationEvent event) {
        EntityType mech = BuiltInRegistries.ENTITY_TYPE.get(ARASAKA_MECH);
        // The change applies only when the lookup returns a type and that type is among those the
        // event covers; otherwise the method does nothing.
        if (mech != null && event.getTypes().contains(mech)) {
            event.add(mech, Attributes.SCALE, 2.0);
            event.add(mech, Attributes.STEP_HEIGHT, 2.0);
        }
    }
}
