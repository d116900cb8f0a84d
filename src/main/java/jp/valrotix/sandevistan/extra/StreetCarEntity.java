package jp.valrotix.sandevistan.extra;

import jp.valrotix.sandevistan.PoliceCarEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A street car. Built on the patrol car, but it has a {@link #model}
 * (see {@link Cars}) that sets its seats, health and top speed, and
 * {@link #paint} picks one of six variants deterministically from the
 * entity's UUID, so a car keeps its color across saves without touching
 * the saved entity data.
 */
public class StreetCarEntity extends PoliceCarEntity {

  /**
   * Synced, so the client gets the same model index.
   */
  private static final EntityDataAccessor<Integer> MODEL =
      SynchedEntityData.defineId(StreetCarEntity.class, EntityDataSerializers.INT);

  public StreetCarEntity(EntityType<? extends StreetCarEntity> type, Level level) {
    super(type, level);
  }

  @Override
  protected void defineSynchedData(SynchedEntityData.Builder builder) {
    super.defineSynchedData(builder);
    // -1 means no model; seats, health and speed then fall back to defaults.
    builder.define(MODEL, -1); // -1: no model
  }

  public int model() { return entityData.get(MODEL); }

  public void setModel(int idx) {
    // Any index Cars rejects is stored as -1.
    entityData.set(MODEL, Cars.valid(idx) ? idx : -1);
  }

  @Override
  public boolean canAddPassenger(Entity passenger) {
    // Only players may ride, within the parent's own limits.
    return passenger instanceof Player && super.canAddPassenger(passenger);
  }

  @Override public int seats() {
    int m = model();
    // 4 seats without a model.
    return Cars.valid(m) ? Cars.SEATS[m] : 4;
  }
  @Override public float maxHealth() {
    int m = model();
    // 1000 HP without a model.
    return Cars.valid(m) ? Cars.HP[m] : 1000f;
  }
  @Override protected float hpScale() {
    return 1f; // model HP is used as is
  }
  @Override protected float playerTopSpeed() {
    int m = model();
    return Cars.valid(m) ? Cars.SPEED[m] : super.playerTopSpeed();
  }
  /** 0..5, stable per car. */
  public int paint() { return Math.floorMod(getUUID().hashCode(), 6); }

  @Override
  protected void readAdditionalSaveData(CompoundTag tag) {
    super.readAdditionalSaveData(tag);
    // A tag without "Model" keeps -1; a saved -1 reads back as -1.
    if (tag.contains("Model")) setModel(tag.getInt("Model"));
  }

  @Override
  protected void addAdditionalSaveData(CompoundTag tag) {
    super.addAdditionalSaveData(tag);
    // Written even when it is -1.
    tag.putInt("Model", model());
  }
}
