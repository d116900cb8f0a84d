package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's {@code Villager}: villager data (profession and level) held and saved. */
public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);

    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        // Minecraft also sets the villager's follow range to 48; this stub keeps the default
        // follow range from Mob.
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5);
    }

    protected Brain.Provider<Villager> brainProvider() { return Brain.provider(); }

    @SuppressWarnings("unchecked")
    @Override
    public Brain<Villager> getBrain() { return (Brain<Villager>) super.getBrain(); }

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) { villagerData = data; }

    @Override
    public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) { return EntityType.VILLAGER.create(level); }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        CompoundTag d = new CompoundTag();
        // The profession is saved as its bare name, such as farmer; Minecraft's codec writes a
        // namespaced id and also a type entry.
        d.putString("profession", villagerData.profession().name());
        d.putInt("level", villagerData.level());
        tag.put("VillagerData", d);
    }
}
