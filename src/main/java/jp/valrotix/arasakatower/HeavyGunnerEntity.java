/*
 * Heavy guard that fires in twelve-shot bursts separated by a random cooldown, with its own stats,
 * weapon item, fire sound and tracer color. combatTick works in two modes. While burst is positive
 * it only counts delay down and fires. Otherwise it counts cooldown down and starts a new burst
 * once the target is visible and within maxRange.
 */
package jp.valrotix.arasakatower;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class HeavyGunnerEntity extends ArasakaSoldierEntity {
    /**
     * The first burst can start 30 ticks into combat.
     */
    private int cooldown = 30;
    private int burst;
    private int delay;

    public HeavyGunnerEntity(EntityType<? extends HeavyGunnerEntity> type, Level level) {
        super(type, level);
        xpReward = 20;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return ArasakaSoldierEntity.createAttributes()
                .add(Attributes.MAX_HEALTH, 90)
                .add(Attributes.ARMOR, 14)
                .add(Attributes.ARMOR_TOUGHNESS, 6)
                .add(Attributes.MOVEMENT_SPEED, 0.21D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8D);
    }

    @Override protected double preferredRange() { return 11.0D; }
    @Override protected double maxRange() { return 28.0D; }
    @Override protected double patrolSpeed() { return 0.6D; }
    @Override protected Item weapon() { return modItem("aias", Items.NETHERITE_HOE); }
    @Override protected SoundEvent fireSound() { return modSound("gun.aias_fire", SoundEvents.FIREWORK_ROCKET_BLAST); }
    @Override protected Vector3f tracerColor() { return new Vector3f(1.0f, 0.7f, 0.25f); }

    @Override
    protected void combatTick(LivingEntity t, double d, boolean los) {
        // A burst runs to the end even if sight is lost or the target leaves range; the return
        // keeps cooldown frozen while it does.
        if (burst > 0) {
            if (--delay <= 0) {
                fireShot(t, 3.0f, 0.75D);
                burst--;
                // The gap after each shot depends on the shots left: a count divisible by 3 waits
                // 3 ticks, any other count waits 4. So after 11 and 10 shots left the gap is 4,
                // and after 9 it is 3, making the twelve shots span 41 ticks. When the last shot
                // fires, cooldown resets to 45 to 64 ticks.
                delay = (burst % 3 == 0) ? 3 : 4;
                if (burst == 0) cooldown = 45 + random.nextInt(20);
            }
            return;
        }
        if (--cooldown <= 0 && los && d < maxRange()) {
            burst = 12;
            // A delay of 0 makes the first shot fire on the next tick.
            delay = 0;
        }
    }
}
