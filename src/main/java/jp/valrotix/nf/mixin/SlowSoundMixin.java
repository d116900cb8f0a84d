/*
 * Multiplies the pitch SoundEngine computes for a sound by the factor SlowMo.pitch returns for
 * that sound instance.
 */
package jp.valrotix.nf.mixin;

import jp.valrotix.sandevistan.client.SlowMo;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * SoundEngine#calculatePitch の返り値に SlowMo の倍率を掛けて、音の pitch を補正する。
 */
@Mixin(SoundEngine.class)
public abstract class SlowSoundMixin {
    /**
     * Injecting at RETURN scales the vanilla result instead of replacing it, and require = 0 keeps
     * a missing target from failing at load.
     */
    @Inject(method = "calculatePitch", at = @At("RETURN"), cancellable = true, require = 0)
    private void sande$pitch(SoundInstance instance, CallbackInfoReturnable<Float> cir) {
        float amount = SlowMo.pitch(instance);
        // A factor of exactly 1 leaves the result untouched; otherwise vanilla pitch 1.2 with
        // factor 0.5 becomes 0.6.
        if (amount != 1f) cir.setReturnValue(cir.getReturnValue() * amount);
    }
}
