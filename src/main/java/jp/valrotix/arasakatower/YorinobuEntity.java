/*
 * A stationary mob that cannot wander. Its attributes give it zero movement speed, and its only
 * goal turns its head toward players. Each server AI step also cancels navigation and horizontal
 * motion and puts it back on its saved home block. The home is saved as a packed long, so the
 * anchor survives a reload. A main-hand interaction on the server hands the player to TowerLogic.
 */
package jp.valrotix.arasakatower;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Yorinobu, seated at the top of the tower. The builder sets his home; he stays on it, never
 * despawns, and a player's right-click opens his dialogue through {@link TowerLogic#talk}.
 */
public class YorinobuEntity extends PathfinderMob {
    /**
     * Null until setHome runs or a save with a Home tag is read; while it is null, the snap-back
     * in customServerAiStep is skipped.
     */
    private BlockPos home;

    public YorinobuEntity(EntityType<? extends YorinobuEntity> type, Level level) {
        super(type, level);
        // Keeps the level from despawning it; removeWhenFarAway returning false backs this up.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    public void setHome(BlockPos home) {
        // Stored as immutable, so a mutable position the caller goes on changing cannot move the
        // home.
        this.home = home.immutable();
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    /** Stays put: back on his home whenever anything moved him off it. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Navigation is stopped and horizontal velocity zeroed each step; the vertical part is
        // kept, so gravity still applies.
        getNavigation().stop();
        setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        if (home != null && !blockPosition().equals(home)) {
            // Centres him on the block: a home of (10, 64, -3) puts him at x 10.5, y 64, z -2.5,
            // with his current facing kept.
            moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D, getYRot(), getXRot());
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand, so one click runs the talk at most once; the ServerPlayer check
        // limits it to the server side.
        if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer serverPlayer) {
            TowerLogic.talk(serverPlayer, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Nothing is written while home is null; readAdditionalSaveData turns the missing tag back
        // into null.
        if (home != null) tag.putLong("Home", home.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        home = tag.contains("Home") ? BlockPos.of(tag.getLong("Home")) : null;
    }
}
