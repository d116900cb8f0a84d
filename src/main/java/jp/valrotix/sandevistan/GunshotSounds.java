/*
 * Holds sixteen gunshot sound events with ids of the form sandevistan:gun2.<name>. NAMES and ALL
 * list the same sixteen entries in the same order, so NAMES[i] is the path suffix of ALL[i].
 */
package jp.valrotix.sandevistan;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Gunshot sound events under {@code sandevistan:gun2.*}.
 */
public final class GunshotSounds {
    private GunshotSounds() {}

    /**
     * The "gun2." prefix is added here, so a caller passes "pistol" and gets
     * sandevistan:gun2.pistol.
     */
    private static SoundEvent ev(String path) {
        return SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("sandevistan", "gun2." + path));
    }

    /**
     * Index-aligned with ALL; adding a sound means inserting it at the same position in both
     * arrays.
     */
    public static final String[] NAMES = {
        "pistol", "pistol_tech", "smart", "revolver", "revolver_tech",
        "smg", "ar", "precision", "precision_tech", "sniper", "sniper_tech",
        "shotgun", "shotgun_tech", "db", "boom", "silenced"
    };

    public static final SoundEvent PISTOL = ev("pistol");
    public static final SoundEvent PISTOL_TECH = ev("pistol_tech");
    public static final SoundEvent SMART = ev("smart");
    public static final SoundEvent REVOLVER = ev("revolver");
    public static final SoundEvent REVOLVER_TECH = ev("revolver_tech");
    public static final SoundEvent SMG = ev("smg");
    public static final SoundEvent AR = ev("ar");
    public static final SoundEvent PRECISION = ev("precision");
    public static final SoundEvent PRECISION_TECH = ev("precision_tech");
    public static final SoundEvent SNIPER = ev("sniper");
    public static final SoundEvent SNIPER_TECH = ev("sniper_tech");
    public static final SoundEvent SHOTGUN = ev("shotgun");
    public static final SoundEvent SHOTGUN_TECH = ev("shotgun_tech");
    public static final SoundEvent DB = ev("db");
    public static final SoundEvent BOOM = ev("boom");
    public static final SoundEvent SILENCED = ev("silenced");

    /**
     * Declared after the constants so that none of its entries is null when the class initialises.
     */
    public static final SoundEvent[] ALL = {
        PISTOL, PISTOL_TECH, SMART, REVOLVER, REVOLVER_TECH,
        SMG, AR, PRECISION, PRECISION_TECH, SNIPER, SNIPER_TECH,
        SHOTGUN, SHOTGUN_TECH, DB, BOOM, SILENCED
    };
}
