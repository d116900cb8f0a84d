package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Stand-in for Minecraft's {@code Item} (with Forge's additions the project overrides): holds
 * its properties as default data components; the hooks have neutral defaults.
 */
public class Item implements ItemLike {
    protected static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    protected static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    private final Map<DataComponentType<?>, Object> components;
    private final boolean fireResistant;
    private String descriptionId;
    /** Forge's client extensions slot, set by reflection from the shim. */
    private Object renderProperties;

    public Item(Properties properties) {
        components = new LinkedHashMap<>(properties.components);
        fireResistant = properties.fireResistant;
    }

    @Override public Item asItem() { return this; }

    /** The default components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public boolean isFireResistant() { return fireResistant; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            // Minecraft names an unregistered item "item.unregistered_sadface"; this stub uses
            // "item.unregistered".
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    /** The stack's item name component, else the translated description id. */
    public Component getName(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(getDescriptionId(stack));
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    /**
     * Always passes. Minecraft's default starts eating when the stack has a food component, and
     * getUseDuration and getUseAnimation below ignore food as well.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    /**
     * Always false here. Minecraft's default shows the glint on enchanted stacks.
     */
    public boolean isFoil(ItemStack stack) { return false; }

    public float getDestroySpeed(ItemStack stack, BlockState state) { return 1f; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return true; }

    /** Forge: whether a changed held stack replays the equip animation. */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    /** Forge: client rendering extensions; none by default. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    /** Forge: the client extensions held for this item, or null. */
    public Object getRenderPropertiesInternal() { return renderProperties; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.getPath();
    }

    /** Stand-in for {@code Item.TooltipContext}: what a tooltip is built against. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        /**
         * The context returned for a level carries none of its registries, tick rate or map data,
         * unlike Minecraft's.
         */
        static TooltipContext of(Level level) { return level == null ? EMPTY : new TooltipContext() {}; }
    }

    /** Stand-in for {@code Item.Properties}: builds the item's default components. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        boolean fireResistant;

        /**
         * Minecraft's common defaults also include an empty enchantments component and a zero
         * repair cost; neither is set here.
         */
        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
            components.put(DataComponents.RARITY, Rarity.COMMON);
            components.put(DataComponents.LORE, ItemLore.EMPTY);
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }

        /**
         * Kept as a field and not as a fire-resistant data component, so stacks of this item carry
         * no such component, unlike Minecraft.
         */
        public Properties fireResistant() {
            fireResistant = true;
            return this;
        }
    }
}
