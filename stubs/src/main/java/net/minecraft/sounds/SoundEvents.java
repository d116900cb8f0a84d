package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's {@code SoundEvents}: the sounds the project names, each registered
 * under {@code minecraft:<name in lower case, '_' as '.'>}. Some are holders, as callers use them.
 */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("AMETHYST_BLOCK_BREAK");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("AMETHYST_BLOCK_CHIME");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("AMETHYST_BLOCK_RESONATE");
    public static final SoundEvent AMETHYST_CLUSTER_STEP = register("AMETHYST_CLUSTER_STEP");
    public static final SoundEvent ANVIL_LAND = register("ANVIL_LAND");
    public static final SoundEvent ANVIL_PLACE = register("ANVIL_PLACE");
    public static final SoundEvent ANVIL_USE = register("ANVIL_USE");
    public static final Holder<SoundEvent> ARMOR_EQUIP_IRON = holder("ARMOR_EQUIP_IRON");
    public static final Holder<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("ARMOR_EQUIP_NETHERITE");
    public static final SoundEvent ARROW_HIT_PLAYER = register("ARROW_HIT_PLAYER");
    public static final SoundEvent ARROW_SHOOT = register("ARROW_SHOOT");
    public static final SoundEvent BEACON_ACTIVATE = register("BEACON_ACTIVATE");
    public static final SoundEvent BEACON_AMBIENT = register("BEACON_AMBIENT");
    public static final SoundEvent BEACON_DEACTIVATE = register("BEACON_DEACTIVATE");
    public static final SoundEvent BEACON_POWER_SELECT = register("BEACON_POWER_SELECT");
    public static final SoundEvent BELL_BLOCK = register("BELL_BLOCK");
    public static final SoundEvent BREEZE_JUMP = register("BREEZE_JUMP");
    public static final SoundEvent BREWING_STAND_BREW = register("BREWING_STAND_BREW");
    public static final Holder<SoundEvent> CROSSBOW_LOADING_END = holder("CROSSBOW_LOADING_END");
    public static final SoundEvent CROSSBOW_SHOOT = register("CROSSBOW_SHOOT");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("ENCHANTMENT_TABLE_USE");
    public static final SoundEvent ENDERMAN_TELEPORT = register("ENDERMAN_TELEPORT");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("EXPERIENCE_ORB_PICKUP");
    public static final SoundEvent FIRECHARGE_USE = register("FIRECHARGE_USE");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("FIREWORK_ROCKET_BLAST");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("FIREWORK_ROCKET_LAUNCH");
    public static final SoundEvent FIRE_EXTINGUISH = register("FIRE_EXTINGUISH");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("GENERIC_EXPLODE");
    public static final SoundEvent GLASS_BREAK = register("GLASS_BREAK");
    public static final SoundEvent GUARDIAN_ATTACK = register("GUARDIAN_ATTACK");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("ILLUSIONER_MIRROR_MOVE");
    public static final SoundEvent IRON_DOOR_CLOSE = register("IRON_DOOR_CLOSE");
    public static final SoundEvent IRON_DOOR_OPEN = register("IRON_DOOR_OPEN");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("IRON_GOLEM_ATTACK");
    public static final SoundEvent IRON_GOLEM_DAMAGE = register("IRON_GOLEM_DAMAGE");
    public static final SoundEvent IRON_GOLEM_DEATH = register("IRON_GOLEM_DEATH");
    public static final SoundEvent IRON_GOLEM_HURT = register("IRON_GOLEM_HURT");
    public static final SoundEvent IRON_GOLEM_REPAIR = register("IRON_GOLEM_REPAIR");
    public static final SoundEvent IRON_GOLEM_STEP = register("IRON_GOLEM_STEP");
    public static final SoundEvent ITEM_BREAK = register("ITEM_BREAK");
    public static final SoundEvent ITEM_PICKUP = register("ITEM_PICKUP");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("LIGHTNING_BOLT_IMPACT");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("LIGHTNING_BOLT_THUNDER");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = register("MACE_SMASH_GROUND_HEAVY");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("NOTE_BLOCK_BASS");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = holder("NOTE_BLOCK_BELL");
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = holder("NOTE_BLOCK_BIT");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = holder("NOTE_BLOCK_CHIME");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = holder("NOTE_BLOCK_HAT");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = holder("NOTE_BLOCK_PLING");
    public static final SoundEvent PISTON_CONTRACT = register("PISTON_CONTRACT");
    public static final SoundEvent PISTON_EXTEND = register("PISTON_EXTEND");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("PLAYER_ATTACK_CRIT");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = register("PLAYER_ATTACK_KNOCKBACK");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("PLAYER_ATTACK_SWEEP");
    public static final SoundEvent PLAYER_LEVELUP = register("PLAYER_LEVELUP");
    public static final Holder<SoundEvent> RAID_HORN = holder("RAID_HORN");
    public static final SoundEvent RAVAGER_ROAR = register("RAVAGER_ROAR");
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = holder("RESPAWN_ANCHOR_DEPLETE");
    public static final SoundEvent SHIELD_BLOCK = register("SHIELD_BLOCK");
    public static final SoundEvent SLIME_SQUISH = register("SLIME_SQUISH");
    public static final SoundEvent SNOWBALL_THROW = register("SNOWBALL_THROW");
    public static final SoundEvent SPYGLASS_STOP_USING = register("SPYGLASS_STOP_USING");
    public static final SoundEvent TNT_PRIMED = register("TNT_PRIMED");
    public static final SoundEvent TOTEM_USE = register("TOTEM_USE");
    public static final SoundEvent TRIDENT_HIT = register("TRIDENT_HIT");
    public static final SoundEvent TRIDENT_HIT_GROUND = register("TRIDENT_HIT_GROUND");
    public static final SoundEvent TRIDENT_RETURN = register("TRIDENT_RETURN");
    public static final Holder<SoundEvent> TRIDENT_RIPTIDE_1 = holder("TRIDENT_RIPTIDE_1");
    public static final Holder<SoundEvent> TRIDENT_THROW = holder("TRIDENT_THROW");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder("UI_BUTTON_CLICK");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("UI_TOAST_CHALLENGE_COMPLETE");
    public static final SoundEvent VILLAGER_CELEBRATE = register("VILLAGER_CELEBRATE");
    public static final SoundEvent VILLAGER_NO = register("VILLAGER_NO");
    public static final SoundEvent VILLAGER_TRADE = register("VILLAGER_TRADE");
    public static final SoundEvent VILLAGER_YES = register("VILLAGER_YES");
    public static final SoundEvent WARDEN_HEARTBEAT = register("WARDEN_HEARTBEAT");
    public static final SoundEvent WARDEN_NEARBY_CLOSE = register("WARDEN_NEARBY_CLOSE");
    public static final SoundEvent WARDEN_ROAR = register("WARDEN_ROAR");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("WARDEN_SONIC_BOOM");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("WARDEN_SONIC_CHARGE");
    public static final SoundEvent WIND_CHARGE_BURST = register("WIND_CHARGE_BURST");
    public static final SoundEvent WITHER_SPAWN = register("WITHER_SPAWN");
    public static final SoundEvent ZOMBIE_AMBIENT = register("ZOMBIE_AMBIENT");
    public static final SoundEvent ZOMBIE_DEATH = register("ZOMBIE_DEATH");
    public static final SoundEvent ZOMBIE_HURT = register("ZOMBIE_HURT");

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        ResourceLocation id = id(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder<SoundEvent> holder(String name) {
        ResourceLocation id = id(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * The constant's name is lower-cased and every '_' becomes '.', so AMETHYST_BLOCK_BREAK gives
     * minecraft:amethyst.block.break. Minecraft's own ids keep some underscores and add a group
     * prefix, as in minecraft:block.amethyst_block.break, so ids made in this stub don't match the
     * game's.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.withDefaultNamespace(name.toLowerCase(java.util.Locale.ROOT).replace('_', '.'));
    }
}
