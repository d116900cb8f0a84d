/*
 * A client-only visual body for hallucination effects, with no collision, physics, AI, sound or
 * damage. On the server it discards itself on its first tick. On the client it stays frozen in
 * place and discards itself once tickCount passes 90, about 4.5 seconds at 20 ticks per second.
 */
package jp.valrotix.sandevistan;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 幻覚ボディ：クライアント側だけで描画される演出用エンティティ。
 *
 * <p>当たり判定・物理・AI を持たない。サーバ側では次tickで消去し、
 * クライアント側では90tick経過で消える。
 */
public final class HallucinationEntity extends Monster {

    public HallucinationEntity(EntityType<? extends HallucinationEntity> type, Level level) {
        super(type, level);
        // Setting these flags in the constructor means the body starts out inert before its first
        // tick.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setSilent(true);
        this.setNoAi(true);
    }

    @Override
    protected void registerGoals() {
        // ゴールなし
    }

    @Override
    public void tick() {
        super.tick();
        // The server copy is removed right after super.tick(), so no server-side state persists
        // past one tick.
        if (!this.level().isClientSide) {
            this.discard();
            return;
        }
        // クライアントでは静止させ、90tick経過で消す
        this.setDeltaMovement(Vec3.ZERO);
        this.setNoGravity(true);
        this.noPhysics = true;
        // Since the check is tickCount > 90, the body is removed on the tick when tickCount
        // reaches 91.
        if (this.level().isClientSide && this.tickCount > 90) {
            this.discard();
        }
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    /**
     * Returning false rejects every damage source, so the body can never be hurt or killed.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public void push(Entity entity) {
        // 押し出さない
    }

    /**
     * Returning false keeps the entity out of saved chunk data, so a hallucination never reappears
     * after a reload.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
