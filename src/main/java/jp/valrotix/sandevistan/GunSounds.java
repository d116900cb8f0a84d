/*
 * Defines the mod's variable-range sound events for gun firing and handling, mantis blades,
 * monowire and the MaxTac ship engine. register adds every one of them to the SOUND_EVENT
 * registry, and GunRegistry.register calls it before its own blocks. Each event is created at
 * class load with an id of sandevistan plus its dotted path.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * ガン・サイバーウェアのサウンドイベント（名前空間 {@code sandevistan}）。
 */
public final class GunSounds {
    private GunSounds() {}

    /**
     * Builds a variable-range event, so the sound's audible distance scales with the volume it is
     * played at rather than being fixed.
     */
    private static SoundEvent make(String path) {
        return SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("sandevistan", path));
    }

    public static final SoundEvent LEXINGTON_FIRE = make("gun.lexington_fire");
    public static final SoundEvent AIAS_FIRE      = make("gun.aias_fire");
    public static final SoundEvent NEKOMATA_FIRE  = make("gun.nekomata_fire");
    public static final SoundEvent NEKOMATA_CHARGE = make("gun.nekomata_charge");
    public static final SoundEvent NEKOMATA_RELOAD = make("gun.nekomata_reload");

    public static final SoundEvent MAG_OUT  = make("gun.mag_out");
    public static final SoundEvent MAG_IN   = make("gun.mag_in");
    public static final SoundEvent BOLT     = make("gun.bolt");
    public static final SoundEvent DRY      = make("gun.dry");
    public static final SoundEvent RICOCHET = make("gun.ricochet");
    public static final SoundEvent IMPACT   = make("gun.impact");
    public static final SoundEvent ADS      = make("gun.ads");
    public static final SoundEvent OVERTURE_FIRE = make("gun.overture_fire");
    public static final SoundEvent CYLINDER      = make("gun.cylinder");

    // マンティスブレード
    public static final SoundEvent MANTIS_SLASH = make("mantis.slash");
    public static final SoundEvent MANTIS_STAB = make("mantis.stab");
    public static final SoundEvent MANTIS_DEPLOY = make("mantis.deploy");

    // マックタック：AV のエンジン音
    public static final SoundEvent AV_ENGINE = make("maxtac.av_engine");

    // 単分子ワイヤー
    public static final SoundEvent MONOWIRE_SWING = make("monowire.swing");
    public static final SoundEvent MONOWIRE_CROSS = make("monowire.cross");
    public static final SoundEvent MONOWIRE_HIT   = make("monowire.hit");

    /** 登録対象の一覧。 */
    private static final SoundEvent[] ALL = {
        LEXINGTON_FIRE, AIAS_FIRE, NEKOMATA_FIRE, NEKOMATA_CHARGE, NEKOMATA_RELOAD,
        MAG_OUT, MAG_IN, BOLT, DRY, RICOCHET, IMPACT, ADS,
        MONOWIRE_SWING, MONOWIRE_CROSS, MONOWIRE_HIT, OVERTURE_FIRE, CYLINDER, MANTIS_SLASH, MANTIS_STAB, MANTIS_DEPLOY, AV_ENGINE
    };

    /**
     * Each sound is registered under the id it was created with, so the registry key and
     * sound.getLocation() always agree.
     */
    static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, helper -> {
            for (SoundEvent sound : ALL) {
                helper.register(sound.getLocation(), sound);
            }
        });
    }
}
