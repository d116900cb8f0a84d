package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Stand-in for Minecraft's {@code Player}: inventory-backed equipment, abilities, game mode flags,
 * experience, and a plain {@link #inbox} of every message the player is shown.
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Stand-in plumbing: the text of every chat, system and action-bar message, in order, for the host to print. */
    public final List<String> inbox = new ArrayList<>();
    private boolean creative, spectator;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    private int attackStrengthTicker;
    private GlobalPos lastDeathLocation;
    private Pose forcedPose;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.SNEAKING_SPEED);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public ItemCooldowns getCooldowns() { return cooldowns; }

    public boolean isCreative() { return creative; }

    @Override
    public boolean isSpectator() { return spectator; }

    /** Stand-in plumbing: sets the game mode flags and the abilities that go with them. */
    public void setGameModeFlags(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
        abilities.instabuild = creative;
        abilities.mayfly = abilities.invulnerable = creative || spectator;
        abilities.mayBuild = !spectator;
        if (!abilities.mayfly) abilities.flying = false;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        inbox.add((actionBar ? "[action bar] " : "") + message.getString());
    }

    public void sendSystemMessage(Component message) { inbox.add(message.getString()); }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    /**
     * Always true here; Minecraft reads each part from the player's model-customisation flags.
     */
    public boolean isModelPartShown(PlayerModelPart part) { return true; }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    public Pose getForcedPose() { return forcedPose; }

    public void setForcedPose(Pose pose) { forcedPose = pose; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public Optional<GlobalPos> getLastDeathLocation() { return Optional.ofNullable(lastDeathLocation); }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        lastDeathLocation = new GlobalPos(level().dimension(), blockPosition());
    }

    // ---- equipment lives in the inventory ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {}
        }
    }

    /** Throws the stack into the world in front of the player; null when nothing was thrown. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }

    /**
     * No throw velocity is set and no thrower is recorded, whatever the flags; Minecraft throws
     * the item forward or, with throwRandomly, in a random direction.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        e.setPickUpDelay(40);
        if (!level().isClientSide) level().addFreshEntity(e);
        return e;
    }

    // ---- attacking ----
    public float getAttackStrengthScale(float partialTick) {
        double speed = getAttributes().hasAttribute(Attributes.ATTACK_SPEED) ? getAttributeValue(Attributes.ATTACK_SPEED) : 4.0;
        float delay = (float) (20.0 / speed);
        return Math.clamp((attackStrengthTicker + partialTick) / delay, 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee hit with the player's attack damage, scaled by the attack strength. */
    public void attack(Entity target) {
        // Only the strength-scaled base hit is dealt; Minecraft also applies critical hits,
        // sweeping, knockback and enchantment damage.
        if (!target.isAttackable()) return;
        detectEquipmentUpdates();
        float scale = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + scale * scale * 0.8F);
        resetAttackStrengthTicker();
        if (target.hurt(damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }

    // ---- experience ----
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        // Minecraft also adds the points to the player's score; nothing here does.
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    @Override
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        cooldowns.tick();
        super.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent.Post(this));
    }

    /** Touches what is within reach (items and arrows get picked up), as the game does each tick. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide || isSpectator() || isDeadOrDying()) return;
        for (Entity e : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            if (!e.isRemoved()) e.playerTouch(this);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only experience and the selected slot are saved and read back; Minecraft's player also
        // stores its inventory, abilities and score.
        super.addAdditionalSaveData(tag);
        tag.putInt("XpLevel", experienceLevel);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        experienceLevel = tag.getInt("XpLevel");
        experienceProgress = tag.getFloat("XpP");
        totalExperience = tag.getInt("XpTotal");
        inventory.selected = tag.getInt("SelectedItemSlot");
    }

    /** Opening a menu happens on the server player; elsewhere nothing opens. */
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }

    public void closeContainer() { containerMenu = inventoryMenu; }
}
