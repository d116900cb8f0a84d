/*
 * Implements a stationary, non-despawning arms dealer that sells guns and ammo for gold ingots or
 * emeralds through the vanilla merchant screen. Its trades never raise prices, grant no experience
 * and show no level bar. Each trade is looked up by item path, and the trade is skipped if no such
 * item is registered. Alliance and damage checks pass a Monster flag to PsychoFrenzy and act on
 * the number it returns.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public final class ArmsDealerEntity extends AbstractVillager {
    public ArmsDealerEntity(EntityType<? extends ArmsDealerEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the dealer from despawning.
        setPersistenceRequired();
        Item lexington = item("lexington");
        // The item registry returns AIR for an unknown id, so a missing Lexington leaves the
        // dealer unarmed instead of failing.
        if (lexington != Items.AIR) {
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(lexington));
            setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.FOLLOW_RANGE, 24.0D)
                .add(Attributes.ARMOR, 6.0D);
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", path));
    }

    @Override
    protected void registerGoals() {
        // Look-only AI; the dealer stays in place.
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        // Only goals that turn the head are registered, so there is none that would make the
        // dealer walk.
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Navigation is stopped and horizontal velocity is cleared every server tick after the
        // parent step, so nothing the parent starts can move the dealer. Vertical velocity is kept
        // so that it can still fall.
        getNavigation().stop();
        setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
    }

    @Override
    public boolean isPushable() {
        // Together with the empty doPush below, other entities neither push the dealer nor get
        // pushed by it.
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected void updateTrades() {
        // Offers appear in the order they are added. Handgun ammo, for example, is listed three
        // times: 16 for 2 gold, 12 for 2 emeralds and 64 for 7 gold.
        gold("lexington", 1, 24);
        gold("overture", 1, 44);
        gold("db2_testera", 1, 40);
        gold("aias", 1, 36);
        gold("tsunami_nekomata", 1, 56);
        gold("handgun_ammo", 16, 2);
        gold("rifle_ammo", 16, 3);
        gold("shotgun_ammo", 12, 3);
        emerald("shotgun_ammo", 8, 3);
        emerald("handgun_ammo", 12, 2);
        emerald("rifle_ammo", 12, 3);
        gold("handgun_ammo", 64, 7);
        gold("rifle_ammo", 64, 10);
    }

    private void gold(String path, int count, int price) {
        add(path, count, Items.GOLD_INGOT, price);
    }

    private void emerald(String path, int count, int price) {
        add(path, count, Items.EMERALD, price);
    }

    /**
     * Each offer gives zero experience and has a price multiplier of 0, so demand never changes
     * the cost.
     */
    private void add(String path, int count, Item costItem, int costCount) {
        Item result = item(path);
        if (result == Items.AIR) {
            return;
        }
        // An effectively infinite uses budget prevents the trade from locking after repeated trading.
        offers.add(new MerchantOffer(
                new ItemCost(costItem, costCount),
                new ItemStack(result, count),
                999,
                0,
                0.0F
        ));
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Returning null means the dealer never produces offspring.
        return null;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // While dead or already trading, the click falls back to the vanilla handling.
        if (!isAlive() || isTrading()) {
            return super.mobInteract(player, hand);
        }
        // Only the server opens the screen, only for the main hand and only when there is at least
        // one offer. The screen always shows level 1.
        if (!level().isClientSide && hand == InteractionHand.MAIN_HAND && !getOffers().isEmpty()) {
            setTradingPlayer(player);
            openTradingScreen(player, getDisplayName(), 1);
        }
        // The click counts as handled on both sides even when no screen was opened.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean isAlliedTo(Entity target) {
        // The flag passed is 1 when the target is a Monster or is already allied in the vanilla
        // sense, and otherwise 0. Any nonzero result counts as allied.
        return PsychoFrenzy.ally(target instanceof Monster || super.isAlliedTo(target) ? 1 : 0, this, target) != 0;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The flag is 1 when the damage comes from a Monster. The hit goes ahead only when the
        // result is 0, and the check runs before the vanilla hurt call.
        return PsychoFrenzy.mask(source.getEntity() instanceof Monster ? 1 : 0, this, source) == 0
                && super.hurt(source, amount);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }
}
