package jp.valrotix.nf.mixin;

import jp.valrotix.nf.shim.Bridge;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the server level's tick of each entity through {@link Bridge#tickEntity}, which posts
 * {@code EntityTickEvent.Pre}/{@code Post} around it and skips the tick when Pre is canceled.
 */
@Mixin(ServerLevel.class)
public abstract class EntityTickMixin {
    @Redirect(method = "tickNonPassenger",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;tick()V"))
    private void sande$tick(Entity entity) {
        Bridge.tickEntity(entity);
    }
}
