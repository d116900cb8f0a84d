package net.minecraft.world.level.block.entity;

/** Stand-in for Minecraft's {@code BlockEntityType}: the kind of a block entity, by id. */
public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<BarrelBlockEntity> BARREL = new BlockEntityType<>("barrel");
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>("chest");
    public static final BlockEntityType<SignBlockEntity> SIGN = new BlockEntityType<>("sign");
    public static final BlockEntityType<JukeboxBlockEntity> JUKEBOX = new BlockEntityType<>("jukebox");
    private final String id;

    /**
     * Holds only an id; Minecraft's type also has a factory and valid blocks.
     */
    private BlockEntityType(String id) { this.id = id; }

    @Override public String toString() { return "minecraft:" + id; }
}
