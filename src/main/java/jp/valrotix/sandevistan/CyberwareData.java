/*
 * Tracks which cyberware implants a player has as boolean flags in a compound tag inside the
 * player's persistent data. It turns that set into a humanity budget, install and removal actions
 * with slot and compatibility rules, and attribute modifiers. Every install or removal path first
 * rewrites the tag, then calls updateModifiers so that the live attribute modifiers match the
 * flags, then plays the surgery effect. Client-side helpers cannot read the server tag, so they
 * infer installed implants from the per-implant armor modifier that updateModifiers keeps on the
 * player. A static map of the last arm mask sent per player is the only state held outside the
 * player.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.client.DeckHud;
import jp.valrotix.sandevistan.cyberdeck.CyberdeckLogic;
import jp.valrotix.sandevistan.cyberdeck.DeckDef;
import jp.valrotix.sandevistan.cyberdeck.DeckRegistry;
import jp.valrotix.sandevistan.network.CyberMaskPayload;
import jp.valrotix.sandevistan.progress.PerkEffects;
import jp.valrotix.sandevistan.progress.ProgressEffects;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only holder; the private constructor blocks instances, and all player state lives in the
 * player's persistent data or attributes.
 */
public final class CyberwareData {
	/**
	 * Capacity grows linearly with level: at level 5 with no bonuses it is 60 + 8 * 4 = 92
	 * humanity.
	 */
	public static final int CAPACITY_BASE = 60;
	public static final int CAPACITY_PER_LEVEL = 8;
	/**
	 * Cap for players without the edgerunner perk; edgerunners instead get +50 and the higher
	 * EDGERUNNER_CAPACITY cap.
	 */
	public static final int CAPACITY_MAX = 400;
	public static final int EDGERUNNER_CAPACITY = 450;
	/**
	 * Slots that must each hold at least one implant for hasCyberwareInEveryBodySlot; left_hand is
	 * not among them.
	 */
	private static final List<String> FULL_BODY_SLOTS = List.of("operating_system", "frontal_lobe", "eyes", "arms", "hands", "nervous_system", "skeleton", "legs", "circulatory", "skin", "immune_system");
	/**
	 * Base implant count per body part before perk extra slots; a part missing from this map
	 * counts as 1, and left_hand at 0 blocks installs there unless a perk adds slots.
	 */
	private static final Map<String, Integer> SLOT_CAPACITIES = Map.ofEntries(
			Map.entry("operating_system", 1),
			Map.entry("frontal_lobe", 3),
			Map.entry("eyes", 1),
			Map.entry("arms", 1),
			Map.entry("hands", 1),
			Map.entry("left_hand", 0),
			Map.entry("nervous_system", 2),
			Map.entry("skeleton", 2),
			Map.entry("legs", 1),
			Map.entry("circulatory", 3),
			Map.entry("skin", 3),
			Map.entry("immune_system", 2)
	);
	/**
	 * Persistent-data key of the compound that holds one boolean per implant, keyed by Type.key.
	 */
	private static final String ROOT = "sandevistan.cyberware";
	/**
	 * Index into TYPES of the implant picked for removal; it may be any int because readers wrap
	 * it with floorMod.
	 */
	private static final String SELECTED = "sandevistan.surgery_selection";
	/**
	 * Stores ordinal + 1 of the most recent install, so 0 (the default for a missing key) means
	 * none.
	 */
	private static final String LAST_INSTALLED = "sandevistan.last_installed_cyberware";
	private static final ResourceLocation GORILLA_ATTACK_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "gorilla_arms_attack");
	/**
	 * Flat amount added to attack damage while any gorilla arms variant is installed.
	 */
	private static final double GORILLA_ATTACK_BONUS = 99.0D;
	private static final ResourceLocation KIROSHI_MAX_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "kiroshi_max_health");
	private static final double KIROSHI_MAX_HEALTH_BONUS = 4.0D;
	private static final ResourceLocation QUANTUM_TUNER_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "quantum_tuner_damage");
	private static final ResourceLocation MICRO_ROTORS_ATTACK_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "micro_rotors_attack_speed");
	private static final ResourceLocation LEROY_TENDON_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "leroy_tendon_armor");
	private static final ResourceLocation LEROY_TENDON_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "leroy_tendon_speed");
	/**
	 * Ids of older modifiers that updateModifiers strips from the armor attribute on every call.
	 */
	private static final ResourceLocation LEGACY_APOGEE_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "apogee_armor_bonus");
	private static final ResourceLocation LEGACY_TENDON_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "reinforced_tendon_armor_bonus");
	private static final ResourceLocation CELL_ADAPTER_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "cell_adapter_armor");
	private static final ResourceLocation RANGE_GUARD_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "range_guard_armor");
	private static final ResourceLocation PROXIMITY_SHIELD_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "proximity_shield_armor");
	private static final ResourceLocation PROXIMITY_SHIELD_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "proximity_shield_health");
	private static final ResourceLocation EPIMORPHIC_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "epimorphic_skeleton_health");
	/**
	 * Older flat-health modifier id, removed on every updateModifiers call in favour of the
	 * multiplied EPIMORPHIC_HEALTH_ID.
	 */
	private static final ResourceLocation EPIMORPHIC_FLAT_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "epimorphic_skeleton_flat_health");
	private static final ResourceLocation TITANIUM_BONES_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "titanium_bones_health");
	private static final ResourceLocation LARA_AVIS_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "lara_avis_health");
	private static final ResourceLocation PARABELLUM_ARMOR_PERCENT_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "parabellum_armor_percent");
	private static final ResourceLocation TRAUMA_COALESCER_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "trauma_coalescer_low_health_armor");
	private static final ResourceLocation TRAUMA_COALESCER_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "trauma_coalescer_health");
	private static final ResourceLocation SCARAB_CROUCH_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "scarab_crouch_armor");
	private static final ResourceLocation SCARAB_CROUCH_SPEED_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "scarab_crouch_speed");
	/**
	 * Enum order is the storage format: installedMask bits, LAST_INSTALLED and SELECTED are all
	 * ordinals into this list, so reordering or inserting constants changes what saved and synced
	 * ints mean.
	 */
	public static final List<Type> TYPES = List.of(Type.values());
	/**
	 * Humanity held while riding a CyberSkeletonEntity, added on top of installed implants.
	 */
	public static final int CYBER_SKELETON_HUMANITY_COST = 300;
	private CyberwareData() {
	}

	/**
	 * Computes the cap as base plus per-level growth plus immunoblocker and progress bonuses, then
	 * applies the edgerunner rule.
	 */
	public static int humanityCapacity(Player player) {
		int level = 1;
		// Any RuntimeException while reading progress data leaves level at 1, and Math.max keeps a
		// reported level of 0 or below from shrinking the base.
		try {
			level = Math.max(1, ProgressEffects.data(player).level());
		} catch (RuntimeException ignored) {
		}
		int capacity = CAPACITY_BASE
				+ CAPACITY_PER_LEVEL * (level - 1)
				+ ImmunoblockerSystem.capacityBonus(player)
				+ ProgressEffects.capacityBonus(player);
		boolean edge = false;
		// A failed perk lookup counts as not having the perk, so the lower cap applies.
		try { edge = ProgressEffects.data(player).hasPerk("edgerunner"); } catch (RuntimeException ignored) {}
		// Example: a computed 420 gives 400 without the perk; with it, 420 + 50 = 470 is capped to
		// 450.
		return edge ? Math.min(EDGERUNNER_CAPACITY, capacity + 50) : Math.min(CAPACITY_MAX, capacity);
	}

	/**
	 * Server-side total: the cost of each implant flagged in the tag, plus the mech cost while
	 * riding and the installed deck's cost; e.g. SANDEVISTAN 44 + KIROSHI 10 alone give 54.
	 */
	public static int humanityUsed(Player player) {
		int used = 0;
		for (Type type : TYPES) {
			if (installed(player, type)) {
				used += type.humanityCost();
			}
		}
		return used + mechHumanityCost(player) + deckHumanityCost(player);
	}

	/** Server side humanity cost of the installed cyberdeck, from its DeckDef. */
	public static int deckHumanityCost(Player player) {
		DeckDef deck = CyberdeckLogic.deck(player);
		return deck == null ? 0 : deck.capacityCost();
	}

	/** Client side equivalent, from the deck id currently known to the HUD. */
	public static int clientDeckHumanityCost() {
		DeckDef deck = DeckRegistry.get(DeckHud.deckId());
		return deck == null ? 0 : deck.capacityCost();
	}

	/** Humanity held by the mech while riding a Cyber Skeleton (0 otherwise). */
	public static int mechHumanityCost(Player player) {
		return player.getVehicle() instanceof CyberSkeletonEntity ? CYBER_SKELETON_HUMANITY_COST : 0;
	}

	/** Installed cyberware as an ordinal-indexed bitmask; only the first 32 types fit. */
	public static int installedMask(Player player) {
		// Bit n is set when the implant with ordinal n is installed; SCARAB at ordinal 31 sets the
		// sign bit, so the int can be negative, and TRAUMA_COALESCER from ordinal 32 onward is
		// left out.
		int mask = 0;
		for (Type type : TYPES) {
			if (type.ordinal() < 32 && installed(player, type)) {
				mask |= 1 << type.ordinal();
			}
		}
		return mask;
	}

	/**
	 * Client-side counterpart of humanityUsed; it swaps the tag lookup for armor-modifier
	 * detection and the HUD's deck id, and the mech cost works the same on both sides.
	 */
	public static int clientHumanityUsed(Player player) {
		int used = 0;
		for (Type type : TYPES) {
			if (clientInstalled(player, type)) {
				used += type.humanityCost();
			}
		}
		return used + mechHumanityCost(player) + clientDeckHumanityCost();
	}

	/**
	 * Clamped at 0, because used can exceed capacity, for example once the mech cost is added
	 * while riding.
	 */
	public static int humanityRemaining(Player player) {
		return Math.max(0, humanityCapacity(player) - humanityUsed(player));
	}

	/**
	 * An implant that is already installed always passes, since installing it again adds nothing.
	 * Example: used 80, cost 16, capacity 92 gives 96 > 92, so it fails.
	 */
	public static boolean canAffordHumanity(Player player, Type type) {
		if (installed(player, type)) {
			return true;
		}

		return humanityUsed(player) + type.humanityCost() <= humanityCapacity(player);
	}

	/**
	 * A missing root compound or key reads as an empty tag or false, so a new player has nothing
	 * installed.
	 */
	public static boolean installed(Player player, Type type) {
		return player.getPersistentData().getCompound(ROOT).getBoolean(type.key);
	}

	public static boolean clientInstalled(Player player, Type type) {
		// Detection depends on updateModifiers adding an armor modifier with this type's
		// modifierId for every installed implant, even those with no armor value.
		AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
		return armor != null && armor.hasModifier(type.modifierId());
	}

	public static boolean isBerserk(Type type) {
		return type == Type.BERSERK || type == Type.MOORE_TECH_BERSERK || type == Type.ZETA_TECH_BERSERK;
	}

	public static boolean hasBerserk(Player player) {
		return installed(player, Type.BERSERK)
				|| installed(player, Type.MOORE_TECH_BERSERK)
				|| installed(player, Type.ZETA_TECH_BERSERK);
	}

	/**
	 * Returns false at the first listed slot with no installed implant whose bodyPart matches;
	 * slots outside FULL_BODY_SLOTS are not checked.
	 */
	public static boolean hasCyberwareInEveryBodySlot(Player player) {
		for (String bodyPart : FULL_BODY_SLOTS) {
			boolean filled = false;
			for (Type type : TYPES) {
				if (bodyPart.equals(type.bodyPart) && installed(player, type)) {
					filled = true;
					break;
				}
			}

			if (!filled) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the first type whose item matches the stack, or null when none does, so callers must
	 * handle null.
	 */
	public static Type fromItem(ItemStack stack) {
		for (Type type : TYPES) {
			if (stack.is(type.item())) {
				return type;
			}
		}

		return null;
	}

	/**
	 * Checks run in order: duplicate, deck in the operating system slot, slot capacity, berserk
	 * swap, berserk/sandevistan conflicts, then silent sandevistan pair refusals. Only a
	 * successful path consumes the item and touches the tag; returns true only when something was
	 * installed.
	 */
	public static boolean install(ServerPlayer player, Type type, ItemStack stack) {
		if (installed(player, type)) {
			return false;
		}
		// A cyberdeck occupies the operating system slot.
		if ("operating_system".equals(type.bodyPart) && CyberdeckLogic.hasDeck(player)) {
			player.displayClientMessage(Component.translatable("message.sandevistan.cyberdeck_slot_has_deck"), false);
			return false;
		}
		// Installing a berserk over an existing one is a swap, so it skips the slot-count check
		// even when the operating system slot is full.
		boolean berserkReplacement = isBerserk(type) && hasBerserk(player);
		// Perk extra slots add to the base capacity; e.g. frontal_lobe 3 + 1 extra lets four
		// frontal_lobe implants in.
		int slotLimit = slotCapacity(type.bodyPart) + PerkEffects.extraSlots(player, type.bodyPart);
		if (!berserkReplacement && installedCountInSlot(player, type.bodyPart) >= slotLimit) {
			player.displayClientMessage(Component.translatable(
					"message.sandevistan.slot_capacity_full",
					Component.translatable("slot.sandevistan." + type.bodyPart),
					slotLimit
			), false);
			return false;
		}

		// The four operating-system sandevistan variants are grouped here so that berserk
		// conflicts and the pairing rules below treat them as one family.
		boolean sandevistanSlot = type == Type.SANDEVISTAN
				|| type == Type.DAVID_SANDEVISTAN
				|| type == Type.DYNALAR_SANDEVISTAN
				|| type == Type.DEBUG_SANDEVISTAN;
		boolean sandevistanInstalled = installed(player, Type.SANDEVISTAN) || installed(player, Type.DAVID_SANDEVISTAN) || installed(player, Type.DYNALAR_SANDEVISTAN) || installed(player, Type.DEBUG_SANDEVISTAN);
		boolean berserk = isBerserk(type);
		boolean hasBerserk = hasBerserk(player);
		// Swap path: it clears every installed berserk flag and returns each old item before
		// setting the new flag, so at most one berserk stays installed.
		if (berserk && hasBerserk) {
			CompoundTag tag = player.getPersistentData().getCompound(ROOT);
			// Swap out any installed berserk and hand it back to the player.
			for (Type other : TYPES) {
				if (isBerserk(other) && installed(player, other)) {
					tag.putBoolean(other.key, false);
					ItemStack old = new ItemStack(other.item());
					// Inventory.add returns false when the item does not fit, and the item is then
					// dropped at the player so it is not lost.
					if (!player.getInventory().add(old)) {
						player.drop(old, false);
					}
				}
			}
			tag.putBoolean(type.key, true);
			player.getPersistentData().put(ROOT, tag);
			// Ordinal + 1 keeps 0 free for "none"; e.g. BERSERK at ordinal 8 stores 9.
			player.getPersistentData().putInt(LAST_INSTALLED, type.ordinal() + 1);
			// Players with instabuild, such as creative mode, keep the item stack.
			if (!player.getAbilities().instabuild) {
				stack.shrink(1);
			}
			// Runs after the tag write so that installed() inside updateModifiers already sees the
			// new implant.
			updateModifiers(player);
			surgeryEffect(player);
			CyberwareAdvancements.onInstalled(player, type);
			player.displayClientMessage(Component.translatable("message.sandevistan.cyberware_installed", type.displayName()), false);
			return true;
		}

		// A berserk cannot join any installed sandevistan variant and no sandevistan variant can
		// join a berserk; the player gets a message.
		if ((berserk && sandevistanInstalled) || (sandevistanSlot && hasBerserk) || (berserk && hasBerserk)) {
			player.displayClientMessage(Component.translatable("message.sandevistan.berserk_incompatible"), false);
			return false;
		}

		// These refusals send no message: debug sandevistan with any other sandevistan variant,
		// and the plain and David variants together. Other pairs, such as dynalar with the plain
		// one, are limited only by the operating_system slot count.
		if ((type == Type.DEBUG_SANDEVISTAN && sandevistanInstalled) || (sandevistanSlot && installed(player, Type.DEBUG_SANDEVISTAN))
				|| (type == Type.SANDEVISTAN && installed(player, Type.DAVID_SANDEVISTAN))
				|| (type == Type.DAVID_SANDEVISTAN && installed(player, Type.SANDEVISTAN))) {
			return false;
		}

		// Normal install path: set the flag, record it as last installed, consume one item unless
		// instabuild, then sync modifiers, effects, advancements and the message.
		CompoundTag tag = player.getPersistentData().getCompound(ROOT);
		tag.putBoolean(type.key, true);
		player.getPersistentData().put(ROOT, tag);
		player.getPersistentData().putInt(LAST_INSTALLED, type.ordinal() + 1);
		if (!player.getAbilities().instabuild) {
			stack.shrink(1);
		}
		updateModifiers(player);
		surgeryEffect(player);
		CyberwareAdvancements.onInstalled(player, type);
		player.displayClientMessage(Component.translatable("message.sandevistan.cyberware_installed", type.displayName()), false);
		return true;
	}

	/**
	 * Unknown body parts default to one slot.
	 */
	public static int slotCapacity(String bodyPart) {
		return SLOT_CAPACITIES.getOrDefault(bodyPart, 1);
	}

	/**
	 * Counts installed implants whose bodyPart matches, for the slot-capacity check in install.
	 */
	private static int installedCountInSlot(Player player, String bodyPart) {
		int count = 0;
		for (Type type : TYPES) {
			if (bodyPart.equals(type.bodyPart) && installed(player, type)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes a given implant and returns its item; LAST_INSTALLED is left as is, and
	 * removeLastInstalled falls back when that pointer goes stale.
	 */
	public static boolean remove(ServerPlayer player, Type type) {
		if (type == null || !installed(player, type)) {
			return false;
		}

		CompoundTag tag = player.getPersistentData().getCompound(ROOT);
		tag.putBoolean(type.key, false);
		player.getPersistentData().put(ROOT, tag);
		if (!player.getInventory().add(new ItemStack(type.item()))) {
			player.drop(new ItemStack(type.item()), false);
		}
		updateModifiers(player);
		surgeryEffect(player);
		player.displayClientMessage(Component.translatable("message.sandevistan.cyberware_removed", type.displayName()), false);
		return true;
	}

	/**
	 * Prefers the recorded last install; if the pointer is 0, out of range or points at an implant
	 * already removed, it falls back to the installed implant with the highest ordinal.
	 */
	public static boolean removeLastInstalled(ServerPlayer player) {
		Type type = null;
		// A stored 0 becomes -1 here, which fails the range check and forces the fallback scan.
		int lastInstalled = player.getPersistentData().getInt(LAST_INSTALLED) - 1;
		if (lastInstalled >= 0 && lastInstalled < TYPES.size()) {
			type = TYPES.get(lastInstalled);
		}

		if (type == null || !installed(player, type)) {
			type = null;
			for (int i = TYPES.size() - 1; i >= 0; i--) {
				Type candidate = TYPES.get(i);
				if (installed(player, candidate)) {
					type = candidate;
					break;
				}
			}
		}

		if (type == null) {
			return false;
		}

		CompoundTag tag = player.getPersistentData().getCompound(ROOT);
		tag.putBoolean(type.key, false);
		player.getPersistentData().put(ROOT, tag);
		if (!player.getInventory().add(new ItemStack(type.item()))) {
			player.drop(new ItemStack(type.item()), false);
		}
		// The new pointer is the highest-ordinal implant still installed, not the real previous
		// install, so repeated calls remove in ordinal order after the first one.
		int newLast = 0;
		for (int i = TYPES.size() - 1; i >= 0; i--) {
			Type candidate = TYPES.get(i);
			if (installed(player, candidate)) {
				newLast = candidate.ordinal() + 1;
				break;
			}
		}

		player.getPersistentData().putInt(LAST_INSTALLED, newLast);
		updateModifiers(player);
		surgeryEffect(player);
		player.displayClientMessage(Component.translatable("message.sandevistan.cyberware_removed", type.displayName()), false);
		return true;
	}

	/**
	 * Removes whatever SELECTED points at; selected() never returns null, so only the installed
	 * check can refuse.
	 */
	public static boolean removeSelected(ServerPlayer player) {
		Type type = selected(player);
		if (!installed(player, type)) {
			return false;
		}

		CompoundTag tag = player.getPersistentData().getCompound(ROOT);
		tag.putBoolean(type.key, false);
		player.getPersistentData().put(ROOT, tag);
		if (!player.getInventory().add(new ItemStack(type.item()))) {
			player.drop(new ItemStack(type.item()), false);
		}
		updateModifiers(player);
		surgeryEffect(player);
		player.displayClientMessage(Component.translatable("message.sandevistan.cyberware_removed", type.displayName()), false);
		return true;
	}

	public static Type selected(Player player) {
		// floorMod wraps any stored int into range: with 50 types, -1 maps to 49
		// (DEBUG_SANDEVISTAN) and 50 maps to 0.
		return TYPES.get(Math.floorMod(player.getPersistentData().getInt(SELECTED), TYPES.size()));
	}

	public static Type cycle(ServerPlayer player) {
		// Advances the selection and wraps from the last type (49) back to 0, storing the wrapped
		// index.
		int next = Math.floorMod(player.getPersistentData().getInt(SELECTED) + 1, TYPES.size());
		player.getPersistentData().putInt(SELECTED, next);
		return TYPES.get(next);
	}

	/**
	 * Last arm mask sent per player UUID, used so that syncArmMask sends a packet only when the
	 * mask changes.
	 */
	private static final Map<UUID, Integer> SENT_ARM_MASK = new HashMap<>();

	/**
	 * Bit 0 marks monowire and bit 1 mantis blades, so both installed give 3. The packet goes to
	 * the player and everyone tracking them only when this differs from the cached value.
	 */
	private static void syncArmMask(ServerPlayer player) {
		int mask = 0;
		if (installed(player, Type.MONOWIRE)) mask |= 1;
		if (installed(player, Type.MANTIS_BLADES)) mask |= 2;
		Integer last = SENT_ARM_MASK.get(player.getUUID());
		if (last == null || last != mask) {
			SENT_ARM_MASK.put(player.getUUID(), mask);
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new CyberMaskPayload(player.getId(), (byte) mask));
		}
	}

	/**
	 * Reconciles every implant-driven attribute modifier with the current tag and live state
	 * (health, crouching, nearby enemies). Each branch replaces a modifier only when it is missing
	 * or its amount or operation differs, so calling this repeatedly is cheap and stable.
	 * State-dependent bonuses change only when this runs again.
	 */
	public static void updateModifiers(ServerPlayer player) {
		syncArmMask(player);
		AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
		if (armor != null) {
			// Removes the older armor modifier ids left on players from before.
			armor.removeModifier(LEGACY_APOGEE_ARMOR_ID);
			armor.removeModifier(LEGACY_TENDON_ARMOR_ID);
			for (Type type : TYPES) {
				boolean installed = installed(player, type);
				AttributeModifier current = armor.getModifier(type.modifierId());
				// The 0.0001 floor gives every installed implant a per-type armor modifier even
				// with no armor value, which clientInstalled relies on.
				double target = Math.max(0.0001D, baseArmorFor(type));
				AttributeModifier.Operation op = armorOperationFor(type);
				// The 1e-9 tolerance avoids removing and re-adding an equal modifier on each call;
				// a changed amount or operation forces a replace.
				if (installed && (current == null || Math.abs(current.amount() - target) > 0.000000001D || current.operation() != op)) {
					if (current != null) {
						armor.removeModifier(type.modifierId());
					}

					armor.addTransientModifier(new AttributeModifier(type.modifierId(), target, op));
				} else if (!installed && current != null) {
					armor.removeModifier(type.modifierId());
				}
			}

			boolean parabellumInstalled = installed(player, Type.PARABELLUM);
			AttributeModifier parabellumArmorBonus = armor.getModifier(PARABELLUM_ARMOR_PERCENT_ID);
			// Parabellum's 12% ADD_MULTIPLIED_TOTAL armor boost comes on top of its flat per-type
			// armor from the loop above.
			if (parabellumInstalled && (parabellumArmorBonus == null || Math.abs(parabellumArmorBonus.amount() - 0.12D) > 0.000000001D)) {
				if (parabellumArmorBonus != null) {
					armor.removeModifier(PARABELLUM_ARMOR_PERCENT_ID);
				}

				armor.addTransientModifier(new AttributeModifier(PARABELLUM_ARMOR_PERCENT_ID, 0.12D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else if (!parabellumInstalled && parabellumArmorBonus != null) {
				armor.removeModifier(PARABELLUM_ARMOR_PERCENT_ID);
			}

			// Active only below half health; e.g. max health 20 and health 9.5 qualify, while
			// exactly 10 does not.
			boolean trauma = installed(player, Type.TRAUMA_COALESCER) && player.getHealth() < player.getMaxHealth() * 0.5F;
			AttributeModifier traumaArmorBonus = armor.getModifier(TRAUMA_COALESCER_ARMOR_ID);
			if (trauma && (traumaArmorBonus == null || Math.abs(traumaArmorBonus.amount() - 0.22D) > 0.000000001D)) {
				if (traumaArmorBonus != null) {
					armor.removeModifier(TRAUMA_COALESCER_ARMOR_ID);
				}
				armor.addTransientModifier(new AttributeModifier(TRAUMA_COALESCER_ARMOR_ID, 0.22D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else if (!trauma && traumaArmorBonus != null) {
				armor.removeModifier(TRAUMA_COALESCER_ARMOR_ID);
			}
		}

		AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
		if (maxHealth != null) {
			boolean installed = installed(player, Type.KIROSHI);
			AttributeModifier current = maxHealth.getModifier(KIROSHI_MAX_HEALTH_ID);
			// Kiroshi adds 4 flat max health; on removal, current health is clamped to the new
			// maximum.
			if (installed && (current == null || Math.abs(current.amount() - KIROSHI_MAX_HEALTH_BONUS) > 0.000000001D)) {
				if (current != null) {
					maxHealth.removeModifier(KIROSHI_MAX_HEALTH_ID);
				}

				maxHealth.addTransientModifier(new AttributeModifier(KIROSHI_MAX_HEALTH_ID, KIROSHI_MAX_HEALTH_BONUS, AttributeModifier.Operation.ADD_VALUE));
			} else if (!installed && current != null) {
				maxHealth.removeModifier(KIROSHI_MAX_HEALTH_ID);
				if (player.getHealth() > player.getMaxHealth()) {
					player.setHealth(player.getMaxHealth());
				}
			}

			boolean proximityShield = installed(player, Type.PROXIMITY_SHIELD);
			AttributeModifier proximityHealth = maxHealth.getModifier(PROXIMITY_SHIELD_HEALTH_ID);
			if (proximityShield && (proximityHealth == null || Math.abs(proximityHealth.amount() - 10.0D) > 0.000000001D)) {
				if (proximityHealth != null) {
					maxHealth.removeModifier(PROXIMITY_SHIELD_HEALTH_ID);
				}

				maxHealth.addTransientModifier(new AttributeModifier(PROXIMITY_SHIELD_HEALTH_ID, 10.0D, AttributeModifier.Operation.ADD_VALUE));
			} else if (!proximityShield && proximityHealth != null) {
				maxHealth.removeModifier(PROXIMITY_SHIELD_HEALTH_ID);
				if (player.getHealth() > player.getMaxHealth()) {
					player.setHealth(player.getMaxHealth());
				}
			}

			boolean epimorphic = installed(player, Type.EPIMORPHIC_SKELETON);
			AttributeModifier epimorphicHealth = maxHealth.getModifier(EPIMORPHIC_HEALTH_ID);
			// The operation is checked as well as the amount, so a modifier with this id but
			// another operation is replaced with the multiplied one.
			if (epimorphic && (epimorphicHealth == null
					|| Math.abs(epimorphicHealth.amount() - 0.13D) > 0.000000001D
					|| epimorphicHealth.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) {
				if (epimorphicHealth != null) {
					maxHealth.removeModifier(EPIMORPHIC_HEALTH_ID);
				}

				maxHealth.addTransientModifier(new AttributeModifier(
						EPIMORPHIC_HEALTH_ID,
						0.13D,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
				));
			} else if (!epimorphic && epimorphicHealth != null) {
				maxHealth.removeModifier(EPIMORPHIC_HEALTH_ID);
			}

			// Strips the old flat epimorphic health bonus no matter whether epimorphic is
			// installed.
			AttributeModifier legacyEpimorphic = maxHealth.getModifier(EPIMORPHIC_FLAT_HEALTH_ID);
			if (legacyEpimorphic != null) {
				maxHealth.removeModifier(EPIMORPHIC_FLAT_HEALTH_ID);
			}

			boolean titaniumBones = installed(player, Type.TITANIUM_BONES);
			AttributeModifier titaniumBonesHealth = maxHealth.getModifier(TITANIUM_BONES_HEALTH_ID);
			if (titaniumBones && (titaniumBonesHealth == null
					|| Math.abs(titaniumBonesHealth.amount() - 10.0D) > 0.000000001D)) {
				if (titaniumBonesHealth != null) {
					maxHealth.removeModifier(TITANIUM_BONES_HEALTH_ID);
				}

				maxHealth.addTransientModifier(new AttributeModifier(
						TITANIUM_BONES_HEALTH_ID,
						10.0D,
						AttributeModifier.Operation.ADD_VALUE
				));
			} else if (!titaniumBones && titaniumBonesHealth != null) {
				maxHealth.removeModifier(TITANIUM_BONES_HEALTH_ID);
				if (player.getHealth() > player.getMaxHealth()) {
					player.setHealth(player.getMaxHealth());
				}
			}

			boolean laraAvis = installed(player, Type.LARA_AVIS);
			AttributeModifier laraAvisHealth = maxHealth.getModifier(LARA_AVIS_HEALTH_ID);
			if (laraAvis && (laraAvisHealth == null
					|| Math.abs(laraAvisHealth.amount() - 0.4D) > 0.000000001D
					|| laraAvisHealth.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) {
				if (laraAvisHealth != null) {
					maxHealth.removeModifier(LARA_AVIS_HEALTH_ID);
				}

				maxHealth.addTransientModifier(new AttributeModifier(LARA_AVIS_HEALTH_ID, 0.4D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else if (!laraAvis && laraAvisHealth != null) {
				maxHealth.removeModifier(LARA_AVIS_HEALTH_ID);
				if (player.getHealth() > player.getMaxHealth()) {
					player.setHealth(player.getMaxHealth());
				}
			}

			boolean trauma = installed(player, Type.TRAUMA_COALESCER);
			AttributeModifier traumaHealth = maxHealth.getModifier(TRAUMA_COALESCER_HEALTH_ID);
			if (trauma && (traumaHealth == null || Math.abs(traumaHealth.amount() - 10.0D) > 0.000000001D)) {
				if (traumaHealth != null) {
					maxHealth.removeModifier(TRAUMA_COALESCER_HEALTH_ID);
				}
				maxHealth.addTransientModifier(new AttributeModifier(TRAUMA_COALESCER_HEALTH_ID, 10.0D, AttributeModifier.Operation.ADD_VALUE));
			} else if (!trauma && traumaHealth != null) {
				maxHealth.removeModifier(TRAUMA_COALESCER_HEALTH_ID);
				if (player.getHealth() > player.getMaxHealth()) {
					player.setHealth(player.getMaxHealth());
				}
			}
			// Final clamp that catches any drop in max health from the branches above, including
			// multiplied bonuses removed without their own clamp.
			if (player.getHealth() > player.getMaxHealth()) {
				player.setHealth(player.getMaxHealth());
			}
		}

		AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attack != null) {
			// All three gorilla variants share one modifier id, so any one of them gives the same
			// single bonus and it stays until none are installed.
			boolean installed = installed(player, Type.GORILLA_ARMS)
					|| installed(player, Type.THERMAL_GORILLA_ARMS)
					|| installed(player, Type.TOXIC_GORILLA_ARMS);
			AttributeModifier current = attack.getModifier(GORILLA_ATTACK_ID);
			if (installed && (current == null || Math.abs(current.amount() - GORILLA_ATTACK_BONUS) > 0.000000001D)) {
				if (current != null) {
					attack.removeModifier(GORILLA_ATTACK_ID);
				}

				attack.addTransientModifier(new AttributeModifier(GORILLA_ATTACK_ID, GORILLA_ATTACK_BONUS, AttributeModifier.Operation.ADD_VALUE));
			} else if (!installed && current != null) {
				attack.removeModifier(GORILLA_ATTACK_ID);
			}

			boolean quantumTuner = installed(player, Type.QUANTUM_TUNER);
			AttributeModifier quantum = attack.getModifier(QUANTUM_TUNER_DAMAGE_ID);
			// Added only when absent; unlike most branches, an existing modifier's amount is not
			// rechecked.
			if (quantumTuner && quantum == null) {
				attack.addTransientModifier(new AttributeModifier(QUANTUM_TUNER_DAMAGE_ID, 0.01D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else if (!quantumTuner && quantum != null) {
				attack.removeModifier(QUANTUM_TUNER_DAMAGE_ID);
			}
		}

		AttributeInstance speed = player.getAttribute(Attributes.ATTACK_SPEED);
		if (speed != null) {
			boolean microRotors = installed(player, Type.MICRO_ROTORS);
			AttributeModifier microRotorSpeed = speed.getModifier(MICRO_ROTORS_ATTACK_SPEED_ID);
			if (microRotors
					&& (microRotorSpeed == null
					|| Math.abs(microRotorSpeed.amount() - 0.25D) > 0.000000001D
					|| microRotorSpeed.operation() != AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) {
				if (microRotorSpeed != null) {
					speed.removeModifier(MICRO_ROTORS_ATTACK_SPEED_ID);
				}

				speed.addTransientModifier(new AttributeModifier(
						MICRO_ROTORS_ATTACK_SPEED_ID,
						0.25D,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
				));
			} else if (!microRotors && microRotorSpeed != null) {
				speed.removeModifier(MICRO_ROTORS_ATTACK_SPEED_ID);
			}
		}

		AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (movementSpeed != null) {
			boolean leroy = installed(player, Type.LEROY_TENDON_SYSTEM);
			AttributeModifier currentSpeed = movementSpeed.getModifier(LEROY_TENDON_SPEED_ID);
			// Added only when absent, like the quantum tuner branch; Leroy's armor half is handled
			// in the later armor block.
			if (leroy && currentSpeed == null) {
				movementSpeed.addTransientModifier(new AttributeModifier(
						LEROY_TENDON_SPEED_ID,
						0.2D,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
				));
			} else if (!leroy && currentSpeed != null) {
				movementSpeed.removeModifier(LEROY_TENDON_SPEED_ID);
			}

			boolean scarabCrouching = installed(player, Type.SCARAB) && player.isCrouching();
			AttributeModifier scarabSpeed = movementSpeed.getModifier(SCARAB_CROUCH_SPEED_ID);
			// The stored amount is negative, so the check adds 0.2: |-0.2 + 0.2| = 0 means it is
			// already correct.
			if (scarabCrouching && (scarabSpeed == null || Math.abs(scarabSpeed.amount() + 0.2D) > 0.000000001D)) {
				if (scarabSpeed != null) {
					movementSpeed.removeModifier(SCARAB_CROUCH_SPEED_ID);
				}

				// A 20% cut to total movement speed while crouching with Scarab installed.
				movementSpeed.addTransientModifier(new AttributeModifier(SCARAB_CROUCH_SPEED_ID, -0.2D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			} else if (!scarabCrouching && scarabSpeed != null) {
				movementSpeed.removeModifier(SCARAB_CROUCH_SPEED_ID);
			}
		}

		// Second pass over the same armor instance fetched at the top, for bonuses that have their
		// own ids instead of the per-type modifier.
		if (armor != null) {
			boolean leroy = installed(player, Type.LEROY_TENDON_SYSTEM);
			AttributeModifier currentArmor = armor.getModifier(LEROY_TENDON_ARMOR_ID);
			if (leroy && currentArmor == null) {
				armor.addTransientModifier(new AttributeModifier(
						LEROY_TENDON_ARMOR_ID,
						34.0D,
						AttributeModifier.Operation.ADD_VALUE
				));
			} else if (!leroy && currentArmor != null) {
				armor.removeModifier(LEROY_TENDON_ARMOR_ID);
			}

			boolean cellAdapter = installed(player, Type.CELL_ADAPTER);
			AttributeModifier current = armor.getModifier(CELL_ADAPTER_ARMOR_ID);
			// Cell adapter's 162 armor comes through this id; baseArmorFor gives it 0, so its
			// per-type modifier is only the 0.0001 marker.
			if (cellAdapter && (current == null || Math.abs(current.amount() - 162.0D) > 0.000000001D)) {
				if (current != null) {
					armor.removeModifier(CELL_ADAPTER_ARMOR_ID);
				}

				armor.addTransientModifier(new AttributeModifier(CELL_ADAPTER_ARMOR_ID, 162.0D, AttributeModifier.Operation.ADD_VALUE));
			} else if (!cellAdapter && current != null) {
				armor.removeModifier(CELL_ADAPTER_ARMOR_ID);
			}

			boolean rangeGuard = installed(player, Type.RANGE_GUARD);
			// True when any living mob that implements Enemy is inside the player's box grown by 6
			// blocks on each side.
			boolean nearby = !player.level().getEntitiesOfClass(
					Mob.class,
					player.getBoundingBox().inflate(6.0D),
					mob -> mob instanceof Enemy && mob.isAlive()
			).isEmpty();
			// Range guard gives 46 armor with enemies nearby and 136 without; the 0 for other
			// cases is never applied because the add branch requires rangeGuard.
			double range = rangeGuard ? (nearby ? 46.0D : 136.0D) : 0.0D;
			AttributeModifier currentRange = armor.getModifier(RANGE_GUARD_ARMOR_ID);
			if (rangeGuard && (currentRange == null || Math.abs(currentRange.amount() - range) > 0.000000001D)) {
				if (currentRange != null) {
					armor.removeModifier(RANGE_GUARD_ARMOR_ID);
				}

				armor.addTransientModifier(new AttributeModifier(RANGE_GUARD_ARMOR_ID, range, AttributeModifier.Operation.ADD_VALUE));
			} else if (!rangeGuard && currentRange != null) {
				armor.removeModifier(RANGE_GUARD_ARMOR_ID);
			}

			boolean proximityShield = installed(player, Type.PROXIMITY_SHIELD);
			AttributeModifier proximityArmor = armor.getModifier(PROXIMITY_SHIELD_ARMOR_ID);
			// Proximity shield gives a flat 38 armor, paired with its 10 max health added earlier.
			if (proximityShield && (proximityArmor == null || Math.abs(proximityArmor.amount() - 38.0D) > 0.000000001D)) {
				if (proximityArmor != null) {
					armor.removeModifier(PROXIMITY_SHIELD_ARMOR_ID);
				}

				armor.addTransientModifier(new AttributeModifier(PROXIMITY_SHIELD_ARMOR_ID, 38.0D, AttributeModifier.Operation.ADD_VALUE));
			} else if (!proximityShield && proximityArmor != null) {
				armor.removeModifier(PROXIMITY_SHIELD_ARMOR_ID);
			}

			boolean scarabCrouching = installed(player, Type.SCARAB) && player.isCrouching();
			AttributeModifier scarabArmor = armor.getModifier(SCARAB_CROUCH_ARMOR_ID);
			// Scarab gives a flat 110 armor only while crouching, on top of its 56 per-type armor.
			if (scarabCrouching && (scarabArmor == null || Math.abs(scarabArmor.amount() - 110.0D) > 0.000000001D)) {
				if (scarabArmor != null) {
					armor.removeModifier(SCARAB_CROUCH_ARMOR_ID);
				}

				armor.addTransientModifier(new AttributeModifier(SCARAB_CROUCH_ARMOR_ID, 110.0D, AttributeModifier.Operation.ADD_VALUE));
			} else if (!scarabCrouching && scarabArmor != null) {
				armor.removeModifier(SCARAB_CROUCH_ARMOR_ID);
			}
		}
	}

	/**
	 * Only the listed types put their armor field into the per-type modifier; all others,
	 * including cell adapter, range guard and proximity shield, get 0 here and then the 0.0001
	 * floor.
	 */
	private static double baseArmorFor(Type type) {
		return switch (type) {
			case OPTICAL_CAMO,
			     REINFORCED_TENDON,
			     HIGH_DENSITY_BONE_MARROW,
			     SUBDERMAL_ARMOR,
			     PAIN_EDITOR,
			     TITANIUM_BONE,
			     TITANIUM_BONES,
			     LARA_AVIS,
			     PARABELLUM,
			     SCARAB,
			     TRAUMA_COALESCER,
			     EPIMORPHIC_SKELETON -> type.armor;
			default -> 0.0D;
		};
	}

	/**
	 * Lara Avis's armor value of 0.4 is used as a multiplier (+40% total armor); every other
	 * per-type armor amount is flat.
	 */
	private static AttributeModifier.Operation armorOperationFor(Type type) {
		return type == Type.LARA_AVIS
				? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
				: AttributeModifier.Operation.ADD_VALUE;
	}

	/**
	 * Copies the implant flags, selection and last-installed pointer from source to target;
	 * CompoundTag.copy is deep, so later edits to either player do not affect the other. Attribute
	 * modifiers are not touched and follow only when updateModifiers runs for the target.
	 */
	public static void copy(Player source, Player target) {
		target.getPersistentData().put(ROOT, source.getPersistentData().getCompound(ROOT).copy());
		target.getPersistentData().putInt(SELECTED, source.getPersistentData().getInt(SELECTED));
		target.getPersistentData().putInt(LAST_INSTALLED, source.getPersistentData().getInt(LAST_INSTALLED));
	}

	private static void surgeryEffect(ServerPlayer player) {
		// Particles spawn one block above the player's feet, with spread and speed fixed per call.
		player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0D, player.getZ(), 45, 0.45D, 0.8D, 0.45D, 0.04D);
		player.serverLevel().sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.0D, player.getZ(), 18, 0.35D, 0.7D, 0.35D, 0.02D);
		player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.7F, 1.6F);
		// Nausea for 40 ticks (2 seconds) at amplifier 0, not ambient, without particles, but with
		// its icon shown.
		player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 40, 0, false, false, true));
	}

	/**
	 * Each constant carries its NBT key, armor value, humanity cost and body-part slot; the
	 * constant order is part of the save and sync format through ordinals.
	 */
	public enum Type {
		SANDEVISTAN("sandevistan", 0.0D, 44, "operating_system"),
		OPTICAL_CAMO("optical_camo", 40.0D, 16, "skin"),
		REINFORCED_TENDON("reinforced_tendon", 12.0D, 8, "legs"),
		KIROSHI("kiroshi", 0.0D, 10, "eyes"),
		GORILLA_ARMS("gorilla_arms", 0.0D, 8, "arms"),
		THERMAL_GORILLA_ARMS("thermal_gorilla_arms", 0.0D, 8, "arms"),
		TOXIC_GORILLA_ARMS("toxic_gorilla_arms", 0.0D, 8, "arms"),
		BALLISTIC_COPROCESSOR("ballistic_coprocessor", 0.0D, 2, "hands"),
		BERSERK("berserk_mk5", 0.0D, 35, "operating_system"),
		MOORE_TECH_BERSERK("moore_tech_berserk_rebuilt", 0.0D, 12, "operating_system"),
		ZETA_TECH_BERSERK("zeta_tech_berserk", 0.0D, 16, "operating_system"),
		DAVID_SANDEVISTAN("david_apogee_sandevistan", 0.0D, 64, "operating_system"),
		AXOLOTL("axolotl", 0.0D, 48, "frontal_lobe"),
		NEWTON_MODULE("newton_module", 0.0D, 14, "frontal_lobe"),
		KEREZNIKOV_BOOST("kereznikov_boost", 0.0D, 3, "frontal_lobe"),
		KEREZNIKOV("kereznikov", 0.0D, 12, "nervous_system"),
		REFLEX_TUNER("reflex_tuner", 0.0D, 5, "nervous_system"),
		QUANTUM_TUNER("quantum_tuner", 0.0D, 45, "frontal_lobe"),
		HIGH_DENSITY_BONE_MARROW("high_density_bone_marrow", 54.0D, 16, "skeleton"),
		MICRO_ROTORS("micro_rotors", 0.0D, 12, "skeleton"),
		LEROY_TENDON_SYSTEM("leroy_tendon_system", 0.0D, 6, "legs"),
		KILL_RECOVERY("kill_recovery", 0.0D, 10, "circulatory"),
		SPARE_HEART("spare_heart", 0.0D, 30, "circulatory"),
		SUBDERMAL_ARMOR("subdermal_armor", 55.0D, 4, "skin"),
		PAIN_EDITOR("pain_editor", 148.0D, 35, "immune_system"),
		METABOLIC_EDITOR("metabolic_editor", 0.0D, 14, "immune_system"),
		FIREPROOF_COATING("fireproof_coating", 0.0D, 2, "skin"),
		TITANIUM_BONE("titanium_bone", 105.0D, 8, "skeleton"),
		TITANIUM_BONES("titanium_bones", 46.0D, 6, "skeleton"),
		LARA_AVIS("lara_avis", 0.4D, 45, "skeleton"),
		PARABELLUM("parabellum", 160.0D, 25, "skeleton"),
		SCARAB("scarab", 56.0D, 14, "skeleton"),
		TRAUMA_COALESCER("trauma_coalescer", 46.0D, 20, "skeleton"),
		EPIMORPHIC_SKELETON("epimorphic_skeleton", 186.0D, 32, "skeleton"),
		DYNALAR_SANDEVISTAN("dynalar_sandevistan", 0.0D, 44, "operating_system"),
		ARTIFICIAL_LUNG("artificial_lung", 0.0D, 3, "circulatory"),
		BLACK_MAMBA("black_mamba", 0.0D, 16, "circulatory"),
		PROJECTILE_LAUNCHER("projectile_launcher", 0.0D, 8, "left_hand"),
		CELL_ADAPTER("cell_adapter", 162.0D, 10, "skin"),
		RANGE_GUARD("range_guard", 46.0D, 14, "skin"),
		PROXIMITY_SHIELD("proximity_shield", 38.0D, 8, "skin"),
		BLOOD_PUMP("blood_pump", 0.0D, 15, "circulatory"),
		MONOWIRE("monowire", 0.0D, 10, "arms"),
		MANTIS_BLADES("mantis_blades", 0.0D, 14, "arms"),
		SELF_ICE("self_ice", 0.0D, 5, "frontal_lobe"),
		MEMORY_BOOST("memory_boost", 0.0D, 18, "frontal_lobe"),
		EX_DISK("ex_disk", 0.0D, 10, "frontal_lobe"),
		BICONDUCTOR("biconductor", 0.0D, 16, "frontal_lobe"),
		SMART_LINK("smart_link", 0.0D, 4, "hands"),
		DEBUG_SANDEVISTAN("debug_apogee_sandevistan", 0.0D, 44, "operating_system");

		/**
		 * Serves as the boolean key inside the ROOT compound and as the suffix of modifierId, so
		 * renaming it drops the flag from existing saves.
		 */
		final String key;
		/**
		 * Read only through baseArmorFor, and as a multiplier for LARA_AVIS.
		 */
		final double armor;
		/**
		 * Summed into humanityUsed and clientHumanityUsed and checked by canAffordHumanity against
		 * humanityCapacity.
		 */
		final int humanityCost;
		/**
		 * Must match a SLOT_CAPACITIES key to get a non-default slot count; otherwise the slot
		 * allows one implant.
		 */
		final String bodyPart;

		Type(String key, double armor, int humanityCost, String bodyPart) {
			this.key = key;
			this.armor = armor;
			this.humanityCost = humanityCost;
			this.bodyPart = bodyPart;
		}

		public int humanityCost() {
			return this.humanityCost;
		}

		public String bodyPart() {
			return this.bodyPart;
		}

		/**
		 * Maps each constant to its item, either through a SandevistanMod holder or through a
		 * registry lookup by path; the exhaustive switch means a new constant must be added here
		 * too.
		 */
		public Item item() {
			return switch (this) {
				case SANDEVISTAN -> SandevistanMod.APOGEE_SANDEVISTAN.get();
				case OPTICAL_CAMO -> SandevistanMod.OPTICAL_CAMO.get();
				case REINFORCED_TENDON -> SandevistanMod.REINFORCED_TENDON.get();
				case KIROSHI -> SandevistanMod.KIROSHI.get();
				case GORILLA_ARMS -> SandevistanMod.GORILLA_ARMS.get();
				case THERMAL_GORILLA_ARMS -> SandevistanMod.THERMAL_GORILLA_ARMS.get();
				case TOXIC_GORILLA_ARMS -> SandevistanMod.TOXIC_GORILLA_ARMS.get();
				case BALLISTIC_COPROCESSOR -> SandevistanMod.BALLISTIC_COPROCESSOR.get();
				case BERSERK -> SandevistanMod.BERSERK_MK5.get();
				case MOORE_TECH_BERSERK -> SandevistanMod.MOORE_TECH_BERSERK.get();
				case ZETA_TECH_BERSERK -> SandevistanMod.ZETA_TECH_BERSERK.get();
				case DAVID_SANDEVISTAN -> SandevistanMod.DAVID_APOGEE_SANDEVISTAN.get();
				case AXOLOTL -> SandevistanMod.AXOLOTL.get();
				case NEWTON_MODULE -> SandevistanMod.NEWTON_MODULE.get();
				case KEREZNIKOV_BOOST -> SandevistanMod.KEREZNIKOV_BOOST.get();
				case KEREZNIKOV -> SandevistanMod.KEREZNIKOV.get();
				case REFLEX_TUNER -> SandevistanMod.REFLEX_TUNER.get();
				case QUANTUM_TUNER -> registeredItem("quantum_tuner");
				case HIGH_DENSITY_BONE_MARROW -> registeredItem("high_density_bone_marrow");
				case MICRO_ROTORS -> registeredItem("micro_rotors");
				case LEROY_TENDON_SYSTEM -> registeredItem("leroy_tendon_system");
				case KILL_RECOVERY -> registeredItem("kill_recovery");
				case SPARE_HEART -> SandevistanMod.SPARE_HEART.get();
				case SUBDERMAL_ARMOR -> SandevistanMod.SUBDERMAL_ARMOR.get();
				case PAIN_EDITOR -> SandevistanMod.PAIN_EDITOR.get();
				case METABOLIC_EDITOR -> SandevistanMod.METABOLIC_EDITOR.get();
				case FIREPROOF_COATING -> SandevistanMod.FIREPROOF_COATING.get();
				case TITANIUM_BONE -> registeredItem("titanium_bone");
				case TITANIUM_BONES -> registeredItem("titanium_bones");
				case LARA_AVIS -> registeredItem("lara_avis");
				case PARABELLUM -> registeredItem("parabellum");
				case SCARAB -> registeredItem("scarab");
				case TRAUMA_COALESCER -> registeredItem("trauma_coalescer");
				case EPIMORPHIC_SKELETON -> registeredItem("epimorphic_skeleton");
				case DYNALAR_SANDEVISTAN -> registeredItem("dynalar_sandevistan");
				case ARTIFICIAL_LUNG -> registeredItem("artificial_lung");
				case BLACK_MAMBA -> registeredItem("black_mamba");
				case PROJECTILE_LAUNCHER -> registeredItem("projectile_launcher");
				case CELL_ADAPTER -> registeredItem("cell_adapter");
				case RANGE_GUARD -> registeredItem("range_guard");
				case PROXIMITY_SHIELD -> registeredItem("proximity_shield");
				case BLOOD_PUMP -> registeredItem("blood_pump");
				case MONOWIRE -> registeredItem("monowire");
				case MANTIS_BLADES -> registeredItem("mantis_blades");
				case SELF_ICE -> registeredItem("self_ice");
				case MEMORY_BOOST -> registeredItem("memory_boost");
				case EX_DISK -> registeredItem("ex_disk");
				case BICONDUCTOR -> registeredItem("biconductor");
				case SMART_LINK -> registeredItem("smart_link");
				case DEBUG_SANDEVISTAN -> registeredItem("debug_apogee_sandevistan");
			};
		}

		/**
		 * Looks the item up by id in the item registry under the sandevistan namespace.
		 */
		private static Item registeredItem(String path) {
			return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", path));
		}

		/**
		 * Translates the item's description id, so the shown name matches the item's own name.
		 */
		public Component displayName() {
			return Component.translatable(this.item().getDescriptionId());
		}

		/**
		 * Per-type modifier id; e.g. KIROSHI gives sandevistan:implant_kiroshi, used by
		 * updateModifiers and clientInstalled.
		 */
		ResourceLocation modifierId() {
			return ResourceLocation.fromNamespaceAndPath("sandevistan", "implant_" + this.key);
		}
	}
}
