/*
 * Each server-side player tick, the installed state of two cyberware types is mirrored onto
 * attribute modifiers: a flat attack bonus for one and a multiplicative max-health bonus for the
 * other. Each modifier is found by its fixed id, added when missing or holding the wrong amount,
 * and removed when the cyberware is absent.
 */
package jp.valrotix.sandevistan;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDamageEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

/** サイバーウェア導入状態に応じて攻撃力と最大体力の補正を付け外しする。 */
public final class ArmorAddonHooks {
    /**
     * Fixed ids let each tick find and replace exactly the modifier this class added, leaving
     * other modifiers on the same attribute alone.
     */
    private static final ResourceLocation GORILLA_ATTACK_ID =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "gorilla_arms_attack");
    private static final ResourceLocation EPIMORPHIC_MAX_HEALTH_ID =
        ResourceLocation.fromNamespaceAndPath("sandevistan", "epimorphic_skeleton_max_health");

    private ArmorAddonHooks() {
    }

    private static double amt(net.minecraft.world.entity.ai.attributes.AttributeModifier mod) {
        return mod.amount();
    }

    /**
     * Always returns true; client-side and non-player entities exit early with no changes.
     */
    public static boolean playerStats(PlayerTickEvent.Post post) {
        if (!(post.getEntity() instanceof ServerPlayer player)) {
            return true;
        }
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attribute != null) {
            AttributeModifier modifier = attribute.getModifier(GORILLA_ATTACK_ID);
            if (CyberwareData.installed(player, CyberwareData.Type.GORILLA_ARMS)) {
                // The tolerance absorbs floating-point mismatch, and any other amount is replaced
                // so the bonus stays exactly 99.
                if (modifier == null || Math.abs(amt(modifier) - 99.0D) > 1.0E-9D) {
                    if (modifier != null) {
                        attribute.removeModifier(GORILLA_ATTACK_ID);
                    }
                    // Transient modifiers are not saved with the player, so this check re-adds the
                    // bonus on the first tick after loading.
                    attribute.addTransientModifier(new AttributeModifier(GORILLA_ATTACK_ID, 99.0D, AttributeModifier.Operation.ADD_VALUE));
                }
            } else if (modifier != null) {
                attribute.removeModifier(GORILLA_ATTACK_ID);
            }
            AttributeInstance maxHealthAttribute = player.getAttribute(Attributes.MAX_HEALTH);
            // Max health is only handled when the attack attribute exists, because this block sits
            // inside that null check.
            if (maxHealthAttribute != null) {
                AttributeModifier maxHealthModifier = maxHealthAttribute.getModifier(EPIMORPHIC_MAX_HEALTH_ID);
                if (CyberwareData.installed(player, CyberwareData.Type.EPIMORPHIC_SKELETON)) {
                    if (maxHealthModifier == null || Math.abs(amt(maxHealthModifier) - 0.13D) > 1.0e-9D) {
                        if (maxHealthModifier != null) {
                            maxHealthAttribute.removeModifier(EPIMORPHIC_MAX_HEALTH_ID);
                        }
                        // ADD_MULTIPLIED_TOTAL scales the final value, so a max health of 20
                        // becomes 20 × 1.13 = 22.6.
                        maxHealthAttribute.addTransientModifier(new AttributeModifier(
                            EPIMORPHIC_MAX_HEALTH_ID,
                            0.13D,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                        ));
                    }
                } else if (maxHealthModifier != null) {
                    maxHealthAttribute.removeModifier(EPIMORPHIC_MAX_HEALTH_ID);
                    // Without this clamp, a player at 22.6 health would keep more than the
                    // restored maximum of 20.
                    if (player.getHealth() > player.getMaxHealth()) {
                        player.setHealth(player.getMaxHealth());
                    }
                }
            }
        }
        return true;
    }

    public static boolean overcap(LivingDamageEvent.Pre pre) {
        // Returns true only for server players; every other entity yields false.
        return pre.getEntity() instanceof ServerPlayer;
    }
}
