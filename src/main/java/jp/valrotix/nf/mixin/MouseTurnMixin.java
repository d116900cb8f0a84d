package jp.valrotix.nf.mixin;

import jp.valrotix.nf.shim.BridgeClient;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.OptionInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Passes the mouse sensitivity read when the player turns through
 * {@link BridgeClient#turnSensitivity}, which posts {@code CalculatePlayerTurnEvent}.
 */
@Mixin(MouseHandler.class)
public abstract class MouseTurnMixin {
    @Redirect(method = "turnPlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;", ordinal = 0))
    private Object sande$sensitivity(OptionInstance<Double> sensitivity) {
        return BridgeClient.turnSensitivity(sensitivity.get());
    }
}
