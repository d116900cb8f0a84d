package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Forge's {@code LivingChangeTargetEvent}: a mob picking a new target (cancelable). */
public class LivingChangeTargetEvent extends LivingEvent {
    private final LivingEntity originalTarget;
    private LivingEntity newTarget;

    /**
     * Forge's version also takes a target type, exposed by getTargetType; this stub has none.
     */
    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        this.originalTarget = originalTarget;
        this.newTarget = originalTarget;
    }

    @Override public boolean isCancelable() { return true; }
    public LivingEntity getNewTarget() { return newTarget; }
    public void setNewTarget(LivingEntity target) { newTarget = target; }
    public LivingEntity getOriginalTarget() { return originalTarget; }
}
