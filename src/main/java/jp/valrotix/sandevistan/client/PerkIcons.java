/*
 * Maps perk effect ids to cells of one 512x512 icon atlas and draws them tinted at any requested
 * size. The table is filled once when the class loads. has lets callers check for an icon ahead of
 * drawing; draw looks up the cell, turns the ARGB tint into the shader color, blits the cell
 * scaled and centred on a point, then resets the color.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Perk icons drawn from one shared atlas of 32x32 cells, 16 per row. */
public final class PerkIcons {
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/gui/perk_icons.png");
    /**
     * Keys are effect id strings and values are cell indices counted row by row, 16 to a row; many
     * ids share an index and so share one picture, e.g. painkiller, field_medic, parasite and
     * sublimation all use 33. Indices in this table run from 0 to 70, all within the first five
     * rows.
     */
    private static final Map<String, Integer> ICON_INDEX = new HashMap<>();

    static {
        // A key put twice keeps only its last value, since HashMap.put overwrites; any index above
        // 255 would point past the 16x16 cells of the 512x512 texture.
        ICON_INDEX.put("painkiller", 33);
        ICON_INDEX.put("fury_road", 67);
        ICON_INDEX.put("die_die_die", 56);
        ICON_INDEX.put("wrecking_ball", 30);
        ICON_INDEX.put("adrenaline_rush", 64);
        ICON_INDEX.put("spontaneous_obliteration", 58);
        ICON_INDEX.put("quake", 59);
        ICON_INDEX.put("rip_and_tear", 56);
        ICON_INDEX.put("onslaught", 39);
        ICON_INDEX.put("pain_to_gain", 47);
        ICON_INDEX.put("finisher_savage_sling", 23);
        ICON_INDEX.put("comeback_kid", 19);
        ICON_INDEX.put("dorph_head", 64);
        ICON_INDEX.put("army_of_one", 43);
        ICON_INDEX.put("speed_junkie", 52);
        ICON_INDEX.put("like_a_feather", 68);
        ICON_INDEX.put("dont_stop_me_now", 54);
        ICON_INDEX.put("bullet_ballet", 7);
        // Index 0 is the top-left cell at u 0, v 0, shared by breakthrough, chrome_constitution
        // and built_different, so redrawing that cell changes all three.
        ICON_INDEX.put("breakthrough", 0);
        ICON_INDEX.put("kinetic_absorption", 4);
        ICON_INDEX.put("clapback", 23);
        ICON_INDEX.put("fly_swatter", 31);
        ICON_INDEX.put("juggernaut", 43);
        ICON_INDEX.put("unstoppable_force", 1);
        ICON_INDEX.put("calm_mind", 34);
        ICON_INDEX.put("skullcracker", 58);
        ICON_INDEX.put("close_quarters_carnage", 8);
        ICON_INDEX.put("dread", 42);
        ICON_INDEX.put("rush_of_blood", 18);
        ICON_INDEX.put("aftershock", 62);
        ICON_INDEX.put("epicenter", 65);
        ICON_INDEX.put("bloodlust", 18);
        ICON_INDEX.put("ripple_effect", 57);
        ICON_INDEX.put("stuntjock", 9);
        ICON_INDEX.put("slippery", 16);
        ICON_INDEX.put("ready_rested_reloaded", 48);
        ICON_INDEX.put("dash", 16);
        ICON_INDEX.put("lead_and_steel", 36);
        ICON_INDEX.put("sharpshooter", 50);
        ICON_INDEX.put("air_dash", 35);
        // 70 is the highest index here: 70 % 16 = 6 and 70 / 16 = 4, so the cell starts at u 192,
        // v 128.
        ICON_INDEX.put("finisher_bladerunner", 70);
        ICON_INDEX.put("salt_in_the_wound", 14);
        ICON_INDEX.put("submachine_fun", 60);
        ICON_INDEX.put("tailwind", 68);
        ICON_INDEX.put("slaughterhouse", 36);
        ICON_INDEX.put("multitasker", 52);
        ICON_INDEX.put("muscle_memory", 48);
        ICON_INDEX.put("power_slide", 55);
        ICON_INDEX.put("parkour", 35);
        ICON_INDEX.put("tunnel_vision", 53);
        ICON_INDEX.put("spice_of_life", 13);
        ICON_INDEX.put("mind_over_matter", 6);
        ICON_INDEX.put("steady_grip", 31);
        ICON_INDEX.put("cant_touch_this", 28);
        ICON_INDEX.put("mean_streak", 4);
        ICON_INDEX.put("mad_dash", 61);
        ICON_INDEX.put("bullet_deflect", 54);
        ICON_INDEX.put("bullet_time", 12);
        ICON_INDEX.put("seeing_double", 13);
        ICON_INDEX.put("flash_and_thunderclap", 5);
        ICON_INDEX.put("spray_and_pray", 60);
        ICON_INDEX.put("shoot_to_chill", 50);
        ICON_INDEX.put("practice_makes_perfect", 65);
        ICON_INDEX.put("gundancer", 52);
        ICON_INDEX.put("aerial_acrobat", 68);
        ICON_INDEX.put("aerodynamic", 1);
        ICON_INDEX.put("air_kerenzikov", 34);
        ICON_INDEX.put("going_the_distance", 61);
        ICON_INDEX.put("opportunist", 21);
        ICON_INDEX.put("flash_of_steel", 36);
        ICON_INDEX.put("glutton_for_war", 3);
        ICON_INDEX.put("gearhead", 9);
        ICON_INDEX.put("health_freak", 64);
        ICON_INDEX.put("all_things_cyber", 11);
        ICON_INDEX.put("pyromania", 24);
        ICON_INDEX.put("license_to_chrome", 51);
        ICON_INDEX.put("bolt", 5);
        ICON_INDEX.put("ticking_time_bomb", 20);
        ICON_INDEX.put("edgerunner", 15);
        ICON_INDEX.put("chain_lightning", 5);
        ICON_INDEX.put("first_aid", 3);
        ICON_INDEX.put("transfusion", 18);
        ICON_INDEX.put("coming_in_hot", 29);
        ICON_INDEX.put("borrowed_time", 34);
        ICON_INDEX.put("field_medic", 33);
        ICON_INDEX.put("demolitions_surplus", 29);
        ICON_INDEX.put("chrome_constitution", 0);
        ICON_INDEX.put("renaissance_punk", 6);
        ICON_INDEX.put("lucky_day", 27);
        ICON_INDEX.put("driver_update", 11);
        ICON_INDEX.put("chipware_connoisseur", 21);
        ICON_INDEX.put("heat_shield", 54);
        ICON_INDEX.put("burn_this_city", 24);
        ICON_INDEX.put("flash_sale", 8);
        ICON_INDEX.put("friendlier_fire", 54);
        ICON_INDEX.put("cyborg", 17);
        ICON_INDEX.put("ambidextrous", 31);
        ICON_INDEX.put("built_different", 0);
        ICON_INDEX.put("extended_warranty", 12);
        ICON_INDEX.put("doomlauncher", 38);
        ICON_INDEX.put("lightning_storm", 5);
        ICON_INDEX.put("internal_clock", 12);
        ICON_INDEX.put("shock_value", 20);
        ICON_INDEX.put("in_charge", 4);
        ICON_INDEX.put("road_warrior", 9);
        ICON_INDEX.put("feline_footwork", 22);
        ICON_INDEX.put("killer_instinct", 37);
        ICON_INDEX.put("focus", 53);
        ICON_INDEX.put("scorpion_sting", 25);
        ICON_INDEX.put("deadeye", 32);
        ICON_INDEX.put("ninjutsu", 44);
        ICON_INDEX.put("juggler", 37);
        ICON_INDEX.put("nerves_of_tungsten_steel", 49);
        ICON_INDEX.put("run_n_gun", 45);
        ICON_INDEX.put("style_over_substance", 2);
        ICON_INDEX.put("blind_spot", 21);
        ICON_INDEX.put("small_target", 65);
        ICON_INDEX.put("unexposed", 54);
        ICON_INDEX.put("quick_getaway", 52);
        ICON_INDEX.put("gag_order", 42);
        ICON_INDEX.put("no_sweat", 18);
        ICON_INDEX.put("rinse_and_reload", 48);
        ICON_INDEX.put("pull", 29);
        ICON_INDEX.put("head_to_head", 32);
        ICON_INDEX.put("deep_breath", 34);
        ICON_INDEX.put("parasite", 33);
        ICON_INDEX.put("neurotoxin", 25);
        ICON_INDEX.put("accelerated_toxin_absorption", 25);
        ICON_INDEX.put("corrosion", 51);
        ICON_INDEX.put("california_reaper", 58);
        ICON_INDEX.put("high_noon", 49);
        ICON_INDEX.put("quick_draw", 45);
        ICON_INDEX.put("long_shot", 53);
        ICON_INDEX.put("shinobi_sprint", 22);
        ICON_INDEX.put("creeping_death", 28);
        ICON_INDEX.put("vanishing_act", 28);
        ICON_INDEX.put("serpentine", 62);
        ICON_INDEX.put("sleight_of_hand", 31);
        ICON_INDEX.put("finisher_act_of_mercy", 70);
        ICON_INDEX.put("pounce", 35);
        ICON_INDEX.put("pay_it_forward", 2);
        ICON_INDEX.put("eye_in_the_sky", 21);
        ICON_INDEX.put("optimization", 46);
        ICON_INDEX.put("carhacker", 9);
        ICON_INDEX.put("hack_queue", 63);
        ICON_INDEX.put("embedded_exploit", 11);
        ICON_INDEX.put("acquisition_specialist", 40);
        ICON_INDEX.put("queue_acceleration", 63);
        ICON_INDEX.put("overclock", 26);
        ICON_INDEX.put("target_lock_transfer", 40);
        ICON_INDEX.put("queue_mastery", 15);
        ICON_INDEX.put("spillover", 57);
        ICON_INDEX.put("smart_synergy", 65);
        ICON_INDEX.put("forcekill_cypher", 66);
        ICON_INDEX.put("warning_explosion_hazard", 8);
        ICON_INDEX.put("proximate_propagation", 57);
        ICON_INDEX.put("encryption", 40);
        ICON_INDEX.put("subordination", 31);
        ICON_INDEX.put("feedback_loop", 47);
        ICON_INDEX.put("data_recycler", 47);
        ICON_INDEX.put("counter_a_hack", 57);
        ICON_INDEX.put("copy_paste", 13);
        ICON_INDEX.put("shadowrunner", 28);
        ICON_INDEX.put("icepick", 37);
        ICON_INDEX.put("siphon", 69);
        ICON_INDEX.put("system_overwhelm", 6);
        ICON_INDEX.put("speculation", 46);
        ICON_INDEX.put("no_escape", 10);
        ICON_INDEX.put("precision_subroutines", 65);
        ICON_INDEX.put("recirculation", 47);
        ICON_INDEX.put("queue_prioritization", 1);
        ICON_INDEX.put("finisher_live_wire", 69);
        ICON_INDEX.put("queue_hack_root", 66);
        ICON_INDEX.put("sublimation", 33);
        ICON_INDEX.put("power_surge", 5);
        ICON_INDEX.put("race_against_mind", 6);
        ICON_INDEX.put("blood_daemon", 18);
        ICON_INDEX.put("terminal_velocity", 7);
        ICON_INDEX.put("targeting_prism", 40);
        ICON_INDEX.put("vulnerability_analytics", 32);
        ICON_INDEX.put("jailbreak", 41);
        ICON_INDEX.put("emergency_cloaking", 28);
        ICON_INDEX.put("machine_learning", 6);
        ICON_INDEX.put("spatial_mapping", 41);
        ICON_INDEX.put("limiter_removal", 23);
        ICON_INDEX.put("launch_capacity_override", 38);
        ICON_INDEX.put("data_tunneling", 69);
        ICON_INDEX.put("sensory_protocol", 21);
    }

    private PerkIcons() {}

    /**
     * True only for ids present in the table, with exact case, which is exactly when draw will
     * produce an icon.
     */
    public static boolean has(String effectId) {
        return ICON_INDEX.containsKey(effectId);
    }

    public static void draw(GuiGraphics g, String effectId, int x, int y, int size, int color) {
        Integer idx = ICON_INDEX.get(effectId);
        // Unknown ids return before any render state is touched, so blending and color are left as
        // they were.
        if (idx == null) {
            return;
        }
        // The color is ARGB. The unsigned shift keeps the top byte positive: 0x80FF8000 gives a =
        // 128/255 ≈ 0.50 instead of a negative value. setColor(r, green, blue, a) receives red,
        // green, blue, alpha in order.
        float a = (color >>> 24) / 255.0f;
        // The signed shift is harmless here because the mask keeps only the low byte.
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float green = ((color >> 8) & 0xFF) / 255.0f;
        float blue = (color & 0xFF) / 255.0f;
        // Blending lets the tint's alpha and the atlas's transparent pixels show through; it stays
        // enabled after the method returns, so later drawing inherits it.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.setColor(r, green, blue, a);
        // Cell origin from the index: idx 33 is column 1, row 2, giving u 32, v 64.
        int cellU = (idx % 16) * 32;
        int cellV = (idx / 16) * 32;
        // Draws the 32x32 source cell stretched to size by size, centred on (x, y); size 20 at
        // (100, 50) puts the top-left corner at (90, 40), and for odd sizes the extra pixel falls
        // right and below because size / 2 rounds down.
        g.blit(ATLAS, x - size / 2, y - size / 2, size, size, cellU, cellV, 32, 32, 512, 512);
        // Resetting to opaque white keeps this icon's tint from carrying over to later GuiGraphics
        // drawing.
        g.setColor(1f, 1f, 1f, 1f);
    }
}
