/*
 * Lists the grenade kinds, each with a registry and translation id, a damage value and an effect
 * radius. Only FRAG has nonzero damage, and utility() is true for every other kind.
 */
package jp.valrotix.sandevistan.gear;

/** Every grenade archetype + its effect tuning. */
public enum GrenadeType {
    FRAG("frag_grenade", 40f, 5.0),     // explosive damage
    SMOKE("smoke_grenade", 0f, 5.5),
    FLASH("flash_grenade", 0f, 7.0),
    RECON("recon_grenade", 0f, 20.0);

    public final String id;
    public final float damage;
    public final double radius;

    GrenadeType(String id, float damage, double radius) {
        this.id = id; this.damage = damage; this.radius = radius;
    }

    public boolean utility() { return this != FRAG; }
}
