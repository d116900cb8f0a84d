/*
 * Defines the single quickhack chip item. Each stack stores a hack id and a clamped class in
 * custom data and chooses its icon through custom model data. create writes this data, and hackOf
 * and classOf read it back through tagOf, which ignores stacks of any other item. Using the chip
 * on the server hands the held stack to HackLogic.insertChip. The name and tooltip are built from
 * translation keys and the HackDef that HackRegistry returns. The nested Registration class
 * creates INSTANCE on the mod bus and adds it to the mod's creative tab; create and tagOf rely on
 * INSTANCE being set first.
 */
package jp.valrotix.sandevistan.hack;

import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;

/** クイックハック・チップ。ハック ID とクラスをカスタムデータに持つ単一アイテム。 */
public final class ChipItem extends Item {

	public static final ResourceLocation ID =
		ResourceLocation.fromNamespaceAndPath("sandevistan", "quickhack_chip");

	/**
	 * This stays null until Registration.register runs, and it is the item every chip stack is
	 * built from and compared against.
	 */
	public static Item INSTANCE;

	/** アイコン用 CustomModelData の番号順（1 始まり）。 */
	public static final List<String> ICON_ORDER = List.of(
		"short_circuit", "synapse_burnout", "overheat", "contagion",
		"cyberware_malfunction", "weapon_glitch", "ping", "reboot_optics",
		"sonic_shock", "cripple_movement", "lure", "reinforcement",
		"cyberpsychosis", "system_collapse", "memory_wipe", "detonate_grenade",
		"suicide", "militech_canto"
	);

	public static int iconOf(String id) {
		// An unknown id gives indexOf -1, so the result is 0. "short_circuit" maps to 1 and
		// "militech_canto" to 18.
		return ICON_ORDER.indexOf(id) + 1; // 0 は未検出
	}

	public ChipItem(Properties properties) {
		super(properties);
	}

	/** 指定ハックのチップを生成する。 */
	public static ItemStack create(String hackId, int hackClass) {
		ItemStack stack = new ItemStack(INSTANCE);
		CompoundTag tag = new CompoundTag();
		tag.putString("hack", hackId);
		// The class is clamped on write, so 9 is stored as 5 and -1 as 0.
		tag.putInt("cls", HackDef.clampClass(hackClass));
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		int icon = iconOf(hackId);
		// An id outside ICON_ORDER gets no custom model data, so it keeps the item's base model.
		if (icon > 0) {
			stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(icon));
		}
		return stack;
	}

	public static String hackOf(ItemStack stack) {
		CompoundTag tag = tagOf(stack);
		// Returns null for a stack that is not a chip or has no hack key; getName and
		// appendHoverText treat null as a plain, unnamed chip.
		return tag != null && tag.contains("hack") ? tag.getString("hack") : null;
	}

	public static int classOf(ItemStack stack) {
		CompoundTag tag = tagOf(stack);
		// A missing "cls" key reads as 0 from CompoundTag, and the value is clamped again in case
		// stored data lies outside 0..5.
		return tag == null ? 0 : HackDef.clampClass(tag.getInt("cls"));
	}

	private static CompoundTag tagOf(ItemStack stack) {
		// The item check keeps custom data on other items from being read as a hack.
		if (stack.isEmpty() || !stack.is(INSTANCE)) {
			return null;
		}
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// copyTag hands back a copy, so reading a chip never changes the tag stored on the stack.
		return data == null ? null : data.copyTag();
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// サーバ側で手持ちのチップを挿入する
		if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
			HackLogic.insertChip(serverPlayer, stack);
		}
		// Both sides report success with the same stack, but only the server inserts the chip.
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}

	@Override
	public Component getName(ItemStack stack) {
		String id = hackOf(stack);
		if (id == null) {
			return super.getName(stack);
		}
		// An id unknown to HackRegistry is shown as raw text instead of a translation key that
		// would have no entry.
		MutableComponent hackName = HackRegistry.get(id) == null
			? Component.literal(id)
			: Component.translatable("quickhack.sandevistan." + id);
		// The named format gets the hack name and a class label key; class 3 uses
		// quickhack.class.3.
		return Component.translatable("item.sandevistan.quickhack_chip.named",
			hackName, Component.translatable("quickhack.class." + classOf(stack)));
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag isAdvanced) {
		String id = hackOf(stack);
		if (id == null) {
			return;
		}
		HackDef def = HackRegistry.get(id);
		if (def == null) {
			return;
		}
		int cls = classOf(stack);
		tooltip.add(Component.translatable("tooltip.sandevistan.chip.category." + def.category())
			.withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("tooltip.sandevistan.chip.ram", def.ramCost(cls))
			.withStyle(ChatFormatting.AQUA));
		// The cooldown is shown in whole seconds by integer division, so 210 ticks shows as 10.
		tooltip.add(Component.translatable("tooltip.sandevistan.chip.cooldown", def.cooldownTicks() / 20)
			.withStyle(ChatFormatting.GRAY));
		// Upload time is shown with one decimal place; 30 ticks shows as 1.5.
		tooltip.add(Component.translatable("tooltip.sandevistan.chip.upload",
			String.format("%.1f", def.uploadTicks(cls) / 20.0)).withStyle(ChatFormatting.GRAY));
		// The duration and damage lines appear only when the class-scaled value is above zero.
		if (def.durationTicks(cls) > 0) {
			tooltip.add(Component.translatable("tooltip.sandevistan.chip.duration",
				String.format("%.0f", def.durationTicks(cls) / 20.0)).withStyle(ChatFormatting.GRAY));
		}
		if (def.damage(cls) > 0) {
			tooltip.add(Component.translatable("tooltip.sandevistan.chip.damage", Math.round(def.damage(cls)))
				.withStyle(ChatFormatting.RED));
		}
		// 各クラス個別の効果文（なければ非表示）。\n 区切りで複数段落に対応
		String classDesc = Component.translatable("quickhack.classdesc." + id + "." + cls).getString();
		// getString on a translatable with no entry returns the key itself, so matching the key
		// means there is no class text to show.
		if (!classDesc.equals("quickhack.classdesc." + id + "." + cls)) {
			for (String line : classDesc.split("\n")) {
				tooltip.add(Component.literal(line).withStyle(ChatFormatting.GOLD));
			}
		}
		// 説明文（翻訳がなければ非表示）
		String desc = Component.translatable("quickhack.desc." + id).getString();
		if (!desc.equals("quickhack.desc." + id)) {
			for (String line : desc.split("\n")) {
				tooltip.add(Component.literal(line).withStyle(ChatFormatting.DARK_AQUA));
			}
		}
	}

	@EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
	public static final class Registration {

		private Registration() {
		}

		@SubscribeEvent
		public static void register(RegisterEvent event) {
			event.register(Registries.ITEM, helper -> {
				// INSTANCE is assigned only inside the item registry callback, and the item stacks
				// to 16.
				INSTANCE = new ChipItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
				helper.register(ID, INSTANCE);
			});
		}

		@SubscribeEvent
		public static void tab(BuildCreativeModeTabContentsEvent event) {
			// The null check skips the tab when registration never set INSTANCE, because accepting
			// null would fail.
			if (event.getTabKey().equals(SandevistanMod.TAB.getKey()) && INSTANCE != null) {
				event.accept(INSTANCE);
			}
		}
	}
}
