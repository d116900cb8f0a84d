/*
 * Sets up the armored van as a PoliceCarEntity with different tuning values: a slower cruise, a
 * larger arrival distance, 250 health, wider seat offsets and a lower top speed under player
 * control. The driving logic itself is inherited unchanged.
 */
package jp.valrotix.sandevistan;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArmoredVanEntity extends PoliceCarEntity {
    public ArmoredVanEntity(EntityType<? extends ArmoredVanEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected double cruiseSpeed() {
        return 0.34D;
    }

    @Override
    protected double arriveDistance() {
        return 12.0D;
    }

    @Override
    public float maxHealth() {
        // This is the value the parent class reads through maxHealth, not a vanilla attribute set
        // here.
        return 250.0F;
    }

    @Override
    protected double seatSide() {
        return 0.75D;
    }

    @Override
    protected double seatFront() {
        return 0.7D;
    }

    @Override
    protected double seatRear() {
        return -0.7D;
    }

    @Override
    protected double seatHeight() {
        return 0.60D;
    }

    @Override
    protected float playerTopSpeed() {
        return 0.45F;
    }
}
