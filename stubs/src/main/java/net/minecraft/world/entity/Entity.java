package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * Stand-in for Minecraft's {@code Entity}: identity, position, motion, rotation, box, removal, tags,
 * name, persistent data, riding and save/load held as plain state. No physics: {@link #move} just
 * adds the motion to the position.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public double xo, yo, zo, xOld, yOld, zOld;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, invulnerable, noGravity, silent, glowing, invisible, shiftKeyDown, sprinting;
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private int remainingFireTicks;
    protected boolean onGround;
    public int tickCount;
    public int invulnerableTime;
    public float fallDistance;
    public boolean noPhysics, hurtMarked, hasImpulse, horizontalCollision;
    private int ticksFrozen;
    private Collection<ItemEntity> captureDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    public SynchedEntityData getEntityData() { return entityData; }

    // ---- identity ----
    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return level.damageSources(); }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    // ---- position, motion, rotation ----
    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public double getY(double scale) { return position.y + getBbHeight() * scale; }

    public int getBlockX() { return blockPosition.getX(); }

    public int getBlockY() { return blockPosition.getY(); }

    public int getBlockZ() { return blockPosition.getZ(); }

    public Vec3 position() { return position; }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    public BlockPos blockPosition() { return blockPosition; }

    /** The block the entity stands on: the one just below its feet. */
    public BlockState getBlockStateOn() { return level.getBlockState(BlockPos.containing(position.x, position.y - 0.2, position.z)); }

    protected void markHurt() { hurtMarked = true; }

    public float getEyeHeight() { return dimensions.eyeHeight(); }

    public double getEyeY() { return position.y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    /**
     * Ignores partialTick and gives the current eye position; vanilla interpolates between the
     * previous and current position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = dimensions.makeBoundingBox(x, y, z);
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    /** Moves by the given offset: no collision here. */
    public void move(MoverType type, Vec3 delta) { setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public void addDeltaMovement(Vec3 motion) { deltaMovement = deltaMovement.add(motion); }

    public void push(double x, double y, double z) { addDeltaMovement(new Vec3(x, y, z)); }

    /**
     * Does nothing; vanilla pushes the two entities apart by their horizontal offset.
     */
    public void push(Entity other) {}

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getYHeadRot() { return 0; }

    public void setYHeadRot(float yHeadRot) {}

    public void setYBodyRot(float yBodyRot) {}

    /**
     * Uses the current rotation whatever partialTick is; vanilla uses getViewXRot and getViewYRot,
     * which interpolate from the previous rotation.
     */
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getXRot(), getYRot()); }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public Vec3 getUpVector(float partialTick) { return calculateViewVector(getXRot() - 90.0F, getYRot()); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float x = xRot * Mth.DEG_TO_RAD, y = -yRot * Mth.DEG_TO_RAD;
        float cy = Mth.cos(y), sy = Mth.sin(y), cx = Mth.cos(x), sx = Mth.sin(x);
        return new Vec3(sy * cx, -sx, cy * cx);
    }

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick; }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick; }

    /** Turns by mouse-style deltas (0.15 degrees per unit), pitch kept within ±90. */
    public void turn(double yDelta, double xDelta) {
        setXRot(Math.clamp(getXRot() + (float) xDelta * 0.15F, -90.0F, 90.0F));
        setYRot(getYRot() + (float) yDelta * 0.15F);
        // Vanilla adds the same deltas to xRotO and yRotO and then tells the vehicle; here they
        // are set equal to the new rotation.
        xRotO = getXRot();
        yRotO = getYRot();
    }

    /** Faces the point from the anchor (feet or eyes). */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot(Mth.wrapDegrees((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))));
        setYRot(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    // ---- size and pose ----
    public AABB getBoundingBox() { return bb; }

    public AABB getBoundingBoxForCulling() { return bb; }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        setPos(getX(), getY(), getZ());
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public Pose getPose() { return pose; }

    /**
     * Stores the pose only, so the box keeps its size until refreshDimensions runs; in vanilla the
     * pose is synched data whose update calls refreshDimensions.
     */
    public void setPose(Pose pose) { this.pose = pose; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean onGround() { return onGround; }

    public void resetFallDistance() { fallDistance = 0; }

    public float maxUpStep() { return 0.6F; }

    /**
     * Always false, as no fluid is checked; vanilla reports actual water and lava contact.
     */
    public boolean isInWater() { return false; }

    public boolean isInLava() { return false; }

    // ---- flags ----
    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /**
     * Vanilla also makes fire-tagged damage miss a fire-immune entity and fall damage miss a type
     * in the fall-damage-immune tag; this stub checks neither.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                && !(source.getEntity() instanceof Player p && p.isCreative());
    }

    public boolean isSpectator() { return false; }

    public boolean isPickable() { return false; }

    public boolean isPushable() { return false; }

    public boolean isAttackable() { return true; }

    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }

    public boolean isAlliedTo(Entity other) { return false; }

    public boolean shouldRenderAtSqrDistance(double distance) { return true; }

    /**
     * Vanilla also refuses to save a passenger, and a vehicle whose only passenger is a player;
     * here only the removal reason counts.
     */
    public boolean shouldBeSaved() { return !isRemoved() || removalReason.shouldSave(); }

    public boolean isControlledByLocalInstance() { return false; }

    // ---- fire ----
    public boolean isOnFire() { return remainingFireTicks > 0; }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }

    public void clearFire() { remainingFireTicks = 0; }

    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }

    // ---- removal ----
    public boolean isRemoved() { return removalReason != null; }

    /** Forge's flag: the entity is in its level's entity list. */
    public boolean isAddedToLevel() { return level != null && level.getEntity(id) == this; }

    public RemovalReason getRemovalReason() { return removalReason; }

    public boolean isAlive() { return !isRemoved(); }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        boolean leaving = removalReason == null && isAddedToLevel();
        if (removalReason == null) removalReason = reason;
        // Vanilla has every passenger dismount on any removal and leaves the vehicle only when the
        // first recorded reason destroys; this stub does the opposite, testing the reason just
        // passed, and vanilla posts the leave event from level tracking.
        if (reason.shouldDestroy()) ejectPassengers();
        if (vehicle != null) stopRiding();
        // Forge's EntityLeaveLevelEvent, once the entity is out of its level.
        if (leaving) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    public void kill() { remove(RemovalReason.KILLED); }

    // ---- tags, names, data ----
    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public Component getName() { return customName != null ? customName : getTypeName(); }

    protected Component getTypeName() { return type.getDescription(); }

    /**
     * Returns the plain name; vanilla formats it with the entity's team and adds a hover event.
     */
    public Component getDisplayName() { return getName(); }

    public String getScoreboardName() { return getStringUUID(); }

    /** Forge's per-entity data: one real tag, saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- riding ----
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    public boolean hasPassenger(Entity e) { return passengers.contains(e); }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }

    public LivingEntity getControllingPassenger() { return null; }

    public boolean isPassengerOfSameVehicle(Entity other) { return vehicle != null && getRootVehicle() == other.getRootVehicle(); }

    public int countPlayerPassengers() {
        int n = 0;
        for (Entity p : passengers) n += (p instanceof Player ? 1 : 0) + p.countPlayerPassengers();
        return n;
    }

    public boolean startRiding(Entity target) { return startRiding(target, false); }

    public boolean startRiding(Entity target, boolean force) {
        if (target == this || target == vehicle || !force && !target.canAddPassenger(this)) return false;
        if (isPassenger()) stopRiding();
        vehicle = target;
        // The rider always goes to the end of the list; vanilla, on the server, puts a player
        // first unless a player already leads.
        target.passengers.add(this);
        target.positionRider(this);
        return true;
    }

    /**
     * Stand-in plumbing: the client's copy of a rider sits on the vehicle it shares with the server
     * (see {@code ClientLevel}), whose passengers stay the server's.
     */
    public void rideOnClient(Entity vehicle) { this.vehicle = vehicle; }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity p : List.copyOf(passengers)) p.stopRiding();
    }

    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction move) {
        Vec3 at = getPassengerRidingPosition(passenger);
        move.accept(passenger, at.x, at.y, at.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) { return position.add(0, getBbHeight(), 0); }

    /**
     * Gives the vehicle's feet position; vanilla gives the top of the vehicle's box at its x and
     * z.
     */
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return position; }

    // ---- behaviour hooks ----
    public void tick() { baseTick(); }

    /**
     * Burning only counts down here, with no fire damage, and no water, lava or portal checks run;
     * vanilla's baseTick handles all of these.
     */
    public void baseTick() {
        setOldPosAndRot();
        if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
    }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void playerTouch(Player player) {}

    public void handleEntityEvent(byte id) {}

    public void startSeenByPlayer(ServerPlayer player) {}

    public void stopSeenByPlayer(ServerPlayer player) {}

    public void playSound(SoundEvent sound, float volume, float pitch) {}

    protected void playStepSound(BlockPos pos, BlockState state) {}

    public void gameEvent(Holder<GameEvent> event, Entity cause) {}

    public void gameEvent(Holder<GameEvent> event) {}

    /** What the entity looks at within {@code distance}: blocks only (a clip from the eyes). */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick), to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        // Vanilla gives the new item its default pick-up delay before adding it; this stub does
        // not set one.
        ItemEntity e = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        if (captureDrops != null) captureDrops.add(e); else level.addFreshEntity(e);
        return e;
    }

    /** Forge's drop capture: while a list is set, dropped items go into it instead of the level. */
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> drops) {
        Collection<ItemEntity> old = captureDrops;
        captureDrops = drops;
        return old;
    }

    // ---- save / load ----
    protected void addAdditionalSaveData(CompoundTag tag) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    public String getEncodeId() {
        var key = EntityType.getKey(type);
        return key == null ? null : key.toString();
    }

    public boolean save(CompoundTag tag) {
        // Vanilla also refuses to save an entity whose removal reason says not to save; this stub
        // writes it anyway.
        if (isPassenger()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", doubles(getX(), getY(), getZ()));
        tag.put("Motion", doubles(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is stored as plain text and read back as a literal, while vanilla stores the
        // component as JSON, so styling is lost; passengers are not written as vanilla does.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("ForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
        }
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName", Tag.TAG_STRING)) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("ForgeData", Tag.TAG_COMPOUND)) persistentData = tag.getCompound("ForgeData").copy();
        readAdditionalSaveData(tag);
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY()
                + ", z=" + getZ() + "]";
    }

    /** Stand-in for Minecraft's {@code Entity.RemovalReason}. */
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }

    /** Stand-in for Minecraft's {@code Entity.MoveFunction}. */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
