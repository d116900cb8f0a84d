/*
 * Rewrites the tooltip lines of tiered weapons on the client. The low-priority tooltip handler
 * walks the tooltip list and swaps in whatever map returns for each line. map recurses through
 * sibling components and returns the same instance when nothing changed, so only altered lines are
 * replaced. Damage values are scaled by the stack's tier multiplier, either in the vanilla
 * attack-damage row or in free-form damage text matched by the two regexes through scale. The
 * tier-bonus line gets its percentage filled in, and a one-time reflective install call runs on
 * the first post-GUI render.
 */
package jp.valrotix.sandevistan.client;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.event.entity.player.ItemTooltipEvent;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Scales the damage numbers on tooltips of tiered weapons by the tier
 * multiplier and fills in the tier bonus percentage.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "sandevistan")
public final class TierTooltip {
    private TierTooltip() {
    }

    @SubscribeEvent
    public static void install(RenderGuiEvent.Post e) {
        // The flag is set before the reflective call, so the install is attempted only once even
        // when it throws; every Throwable is swallowed.
        if (installed)
            return;
        installed = true;
        try {
            Class.forName("jp.valrotix.nf.neoforge.event.entity.player.ItemTooltipEvent")
                    .getMethod("install").invoke(null);
        } catch (Throwable ignored) {
        }
    }

    private static boolean installed = false;

    @SubscribeEvent(priority = jp.valrotix.nf.bus.api.EventPriority.LOW)
    public static void tooltip(ItemTooltipEvent e) {
        ItemStack s = e.getItemStack();
        int t = jp.valrotix.sandevistan.extra.ExtraEvents.tier(s);
        // A negative tier or a failed weapon check leaves the whole tooltip untouched.
        if (t < 0 || !jp.valrotix.sandevistan.extra.ExtraEvents.weapon(s))
            return;
        float m = jp.valrotix.sandevistan.extra.ExtraEvents.tierMult(s);
        boolean katana = s.getItem() instanceof jp.valrotix.sandevistan.extra.KatanaItem;
        List<Component> l = e.getToolTip();
        for (int i = 0; i < l.size(); i++) {
            Component orig = l.get(i);
            Component mapped = map(orig, m, t, katana);
            // map hands back the very same instance for unchanged lines, so this reference
            // comparison leaves those entries in place.
            if (mapped != orig)
                l.set(i, mapped);
        }
    }

    // first number of an attack-damage line
    static final java.util.regex.Pattern NUM = java.util.regex.Pattern
            .compile("(\\d+(?:\\.\\d+)?)");

    static Component map(Component c, float m, int t, boolean katana) {
        if (c.getContents() instanceof TranslatableContents tc) {
            String key = tc.getKey();
            if ("tooltip.sandevistan.tier_bonus".equals(key)) {
                // The tier index is clamped to 0..4 before the lookup; if that entry were 1.25,
                // the argument would be round(0.25 * 100) = 25.
                int p = Math.round((jp.valrotix.sandevistan.extra.ExtraEvents.TIER_MULT[Math.max(0,
                        Math.min(4, t))] - 1f) * 100f);
                return net.minecraft.network.chat.Component
                        .translatable(key, p).setStyle(c.getStyle());
            }
            // own tier, katana and melee lines are left as they are
            if (key.startsWith("tooltip.sandevistan.tier.")
                    || key.equals("tooltip.sandevistan.katana_dmg")
                    || key.equals("tooltip.sandevistan.melee.stats"))
                return c;
        }
        // damage rows: tiered weapons in vanilla format (translatable attribute +
        // numeric literal). scale ONLY the number; formatting stays vanilla-exact.
        String ad = net.minecraft.client.resources.language.I18n
                .get("attribute.name.generic.attack_damage");
        String lit = c.getString();
        // Katana stacks and a multiplier of exactly 1 are skipped, and an empty localized name is
        // rejected since contains would then match any line. The line is flattened into one
        // literal: "7 Attack Damage" at m = 1.5 has 7 replaced by 10.5 through the vanilla
        // attribute format.
        if (!katana && m != 1f && !ad.isEmpty() && lit.contains(ad)) {
            java.util.regex.Matcher nm = NUM.matcher(lit);
            if (nm.find()) {
                double v = Double.parseDouble(nm.group(1));
                String scaled = ItemAttributeModifiers.ATTRIBUTE_MODIFIER_FORMAT
                        .format(v * m);
                net.minecraft.network.chat.Style style = c.getStyle();
                // Flattening into a literal drops the siblings, so when the root has no colour of
                // its own the last sibling's style is kept instead.
                if (style.getColor() == null && !c.getSiblings().isEmpty())
                    style = c.getSiblings().get(c.getSiblings().size() - 1).getStyle();
                return net.minecraft.network.chat.Component
                        .literal(lit.substring(0, nm.start(1)) + scaled
                                + lit.substring(nm.end(1)))
                        .setStyle(style);
            }
        }
        // custom/user-made damage text (e.g. "必殺1234ダメージ" / "Damage: 5")
        if (!katana && m != 1f) {
            String plain = c.getString();
            // DMG then DMG2 are applied in turn: "100ダメージ" at m = 1.5 becomes "150ダメージ", and
            // "Damage: 5" becomes "Damage: 8" since round(7.5) = 8.
            String scaled0 = scale(scale(plain, DMG, m), DMG2, m);
            if (!scaled0.equals(plain)) {
                Style style0 = c.getStyle();
                if (style0.getColor() == null && !c.getSiblings().isEmpty())
                    style0 = c.getSiblings().get(0).getStyle();
                return net.minecraft.network.chat.Component.literal(scaled0)
                        .setStyle(style0);
            }
        }
        if (c.getSiblings().isEmpty())
            return c;
        // Siblings are mapped recursively; the component is rebuilt with its own contents and
        // style only if some child changed, otherwise the original instance is returned.
        boolean ch = false;
        List<Component> kids = new ArrayList<>();
        for (Component k : c.getSiblings()) {
            Component mk = map(k, m, t, katana);
            ch |= mk != k;
            kids.add(mk);
        }
        if (!ch)
            return c;
        MutableComponent r = MutableComponent.create(c.getContents())
                .setStyle(c.getStyle());
        for (Component k : kids)
            r.append(k);
        return r;
    }

    // a number followed by a damage word ("100ダメージ", "5 dmg")
    static final java.util.regex.Pattern DMG = java.util.regex.Pattern.compile(
            "(\\d+)(\\s?(?:ダメージ|dmg|damage|Damage|伤害|傷害))");

    // or a leading damage word ("Damage: N" / "威力 N") followed by the number
    static final java.util.regex.Pattern DMG2 = java.util.regex.Pattern.compile(
            "((?:ダメージ|Damage|damage|伤害|傷害|威力)\\s?[:：]?\\s?)(\\d+)");

    static String scale(String s,
            java.util.regex.Pattern p, float m) {
        java.util.regex.Matcher mt = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (mt.find()) {
            // DMG keeps the number in group 1 and DMG2 in group 2, so the group is picked by
            // comparing the pattern reference.
            String nStr = p == DMG2 ? mt.group(2) : mt.group(1);
            int n;
            try {
                n = Integer.parseInt(nStr);
            } catch (NumberFormatException ex) {
                // A digit run too long for an int skips this match without replacing it; a later
                // appendReplacement or appendTail copies its text unchanged.
                continue;
            }
            String v = String.valueOf(Math.round(n * m));
            String rep = p == DMG2 ? mt.group(1) + v : v + mt.group(2);
            // quoteReplacement stops characters such as $ or \ in the rebuilt text from being read
            // as group references.
            mt.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(rep));
        }
        mt.appendTail(sb);
        return sb.toString();
    }
}
