/*
 * A stationary villager-style trader that sells cyberware, hacking items and cyberdecks for gold
 * ingots. Each server AI step cancels navigation and horizontal motion, and pushing is disabled in
 * both directions. It never breeds, gives no trade experience and shows no level bar. A main-hand
 * click on the server opens its trade screen. Alliance and damage rules toward monsters go through
 * PsychoFrenzy, and a player who kills it starts a police incident where it fell.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class RipperdocEntity extends AbstractVillager {
    public RipperdocEntity(EntityType<? extends RipperdocEntity> type, Level level) {
        super(type, level);
        // Persistence keeps the mob from despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    @Override
    protected void registerGoals() {
        // Only look goals are registered, so the entity never wanders on its own.
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Runs on every server AI step: navigation is stopped, gravity is forced back on and
        // horizontal velocity is zeroed, while vertical motion is kept so it still falls but never
        // walks or drifts.
        getNavigation().stop();
        setNoGravity(false);
        var motion = getDeltaMovement();
        setDeltaMovement(0.0, motion.y, 0.0);
    }

    /**
     * Together with the empty doPush, other entities cannot shove it and it does not shove them.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    protected void updateTrades() {
        // Every offer costs only gold ingots, allows 999 uses, grants 0 merchant experience and
        // has a 0 price multiplier, so demand does not shift prices.
        addGoldOffer(SandevistanMod.CYBERWARE_CIRCUIT_BOARD.get(), 16);
        addGoldOffer(SandevistanMod.IMMUNOBLOCKER.get(), 8);
        addGoldOffer(SandevistanMod.KIROSHI.get(), 32);
        addGoldOffer(SandevistanMod.REINFORCED_TENDON.get(), 36);
        addGoldOffer(SandevistanMod.GORILLA_ARMS.get(), 40);
        addGoldOffer(SandevistanMod.THERMAL_GORILLA_ARMS.get(), 40);
        addGoldOffer(SandevistanMod.TOXIC_GORILLA_ARMS.get(), 40);
        addGoldOffer(SandevistanMod.BALLISTIC_COPROCESSOR.get(), 12);
        addGoldOffer(SandevistanMod.APOGEE_SANDEVISTAN.get(), 64);
        addGoldOffer(SandevistanMod.OPTICAL_CAMO.get(), 56);
        addGoldOffer(SandevistanMod.BERSERK_MK5.get(), 64);
        addGoldOffer(SandevistanMod.MOORE_TECH_BERSERK.get(), 48);
        addGoldOffer(SandevistanMod.ZETA_TECH_BERSERK.get(), 52);
        addGoldOffer(SandevistanMod.DAVID_APOGEE_SANDEVISTAN.get(), 64);
        addGoldOffer(DynalarSandevistanAddon.DYNALAR_SANDEVISTAN.get(), 36);
        addGoldOffer(SandevistanMod.AXOLOTL.get(), 64);
        addGoldOffer(SandevistanMod.NEWTON_MODULE.get(), 24);
        addGoldOffer(SandevistanMod.KEREZNIKOV_BOOST.get(), 12);
        addGoldOffer(SandevistanMod.KEREZNIKOV.get(), 12);
        addGoldOffer(SandevistanMod.REFLEX_TUNER.get(), 5);
        addGoldOffer(KillRecoveryAddon.KILL_RECOVERY.get(), 20);
        addGoldOffer(SandevistanMod.SPARE_HEART.get(), 48);
        addGoldOffer(SandevistanMod.SUBDERMAL_ARMOR.get(), 20);
        addGoldOffer(SandevistanMod.PAIN_EDITOR.get(), 40);
        addGoldOffer(SandevistanMod.METABOLIC_EDITOR.get(), 28);
        addGoldOffer(SandevistanMod.FIREPROOF_COATING.get(), 8);
        addGoldOffer(SandevistanMod.PROJECTILE_LAUNCHER.get(), 50);
        addGoldOffer(SandevistanMod.CELL_ADAPTER.get(), 64);
        addGoldOffer(SandevistanMod.RANGE_GUARD.get(), 36);
        addGoldOffer(SandevistanMod.PROXIMITY_SHIELD.get(), 32);
        addGoldOffer(EpimorphicSkeletonAddon.EPIMORPHIC_SKELETON.get(), 64);
        addGoldOffer(ArtificialLungAddon.ARTIFICIAL_LUNG.get(), 12);
        addGoldOffer(SandevistanMod.BLACK_MAMBA.get(), 40);
        addGoldOffer(MicroRotorsAddon.MICRO_ROTORS.get(), 24);
        addGoldOffer(LeroyTendonSystemAddon.LEROY_TENDON_SYSTEM.get(), 12);
        addGoldOffer(SandevistanMod.TITANIUM_BONES.get(), 28);
        addGoldOffer(SandevistanMod.LARA_AVIS.get(), 64);
        addGoldOffer(SandevistanMod.PARABELLUM.get(), 64);
        addGoldOffer(SandevistanMod.TRAUMA_COALESCER.get(), 30);
        addGoldOffer(SandevistanMod.SCARAB.get(), 28);
        // Items not held as fields are looked up by registry id in the sandevistan namespace.
        addGoldOffer(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "self_ice")), 24);
        // The one offer that yields more than one item: 2 gold ingots buy a stack of 8.
        this.offers.add(new MerchantOffer(
                new ItemCost(Items.GOLD_INGOT, 2),
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "stinger")), 8),
                999,
                0,
                0.0F
        ));
        addGoldOffer(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "memory_boost")), 32);
        addGoldOffer(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "ex_disk")), 48);
        addGoldOffer(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", "biconductor")), 40);
        addDeckOffer("militech_paraline", 8);
        addDeckOffer("tetratronik_ripper_mk4", 64);
        addDeckOffer("netwatch_netdriver_mk5", 64);
    }

    private void addDeckOffer(String name, int price) {
        addGoldOffer(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("sandevistan", name)), price);
    }

    private void addGoldOffer(ItemLike item, int price) {
        this.offers.add(new MerchantOffer(new ItemCost(Items.GOLD_INGOT, price), new ItemStack(item), 999, 0, 0.0F));
    }

    /**
     * Left empty, so completed trades drop no experience.
     */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    /**
     * No offspring can be produced.
     */
    @Override
    public RipperdocEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A dead merchant, or one already trading, falls back to the vanilla handling.
        if (!isAlive() || isTrading()) {
            return super.mobInteract(player, hand);
        }
        // Client-side calls, off-hand clicks and an empty offer list all report success without
        // opening anything, so only a server-side main-hand click reaches the trade screen.
        if (level().isClientSide || hand != InteractionHand.MAIN_HAND || getOffers().isEmpty()) {
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        setTradingPlayer(player);
        // The trade screen opens at level 1, and sidedSuccess(false) returns CONSUME on the
        // server.
        openTradingScreen(player, getDisplayName(), 1);
        return InteractionResult.sidedSuccess(false);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Any Monster, or an entity vanilla already treats as allied, counts as allied by default;
        // PsychoFrenzy.ally gets that default along with both entities, and its result is final.
        return PsychoFrenzy.ally(entity instanceof Monster || super.isAlliedTo(entity), this, entity);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // By default, damage from a Monster attacker is the case to cancel; when PsychoFrenzy.mask
        // returns true, the hit is dropped and false is returned.
        if (PsychoFrenzy.mask(source.getEntity() instanceof Monster, this, source)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only server-side deaths with a ServerPlayer as the attacking entity start a police
        // incident, at the block position where it died.
        if (level() instanceof ServerLevel level && source.getEntity() instanceof ServerPlayer player) {
            PoliceIncidentManager.begin(level, blockPosition(), player);
        }
    }
}
