/*
 * Keeps the client-side cyberware meters (Sandevistan charge, optical camo, berserk, stamina,
 * medical charges and some cooldowns) in static fields and draws them on the HUD after each GUI
 * render. Most queries and the render handler call updateMeters first. It advances tick-based
 * meters by how far player.tickCount has moved since lastChargeTick, and advances the Sandevistan
 * and medical timers by System.nanoTime, counting 50 ms as one tick. Server sync methods overwrite
 * the local values. While the Sandevistan is active, transient movement and attack speed modifiers
 * sit on the local player, and they are stripped when it ends or is cleared.
 */
package jp.valrotix.sandevistan.client;

import java.lang.reflect.Field;
import java.util.Locale;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RenderGuiEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.cyberdeck.DeckItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;

@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class SandevistanHud {
    /**
     * Maxima and per-tick recharge rates are counted in ticks of charge. For example, berserk
     * refills from 0 to 220 at 0.45833334 per tick in 480 ticks.
     */
    private static final float SAN_MAX = 160.0F, SAN_RECHARGE_PER_TICK = 0.24F, CAMO_MAX = 140.0F;
    private static final float CAMO_RECHARGE_PER_TICK = 0.14F, BERSERK_MAX = 220.0F, BERSERK_RECHARGE_PER_TICK = 0.45833334F;
    // ベルセルク起動に必要な最大チャージの割合
    private static final float CORE_REUSE_FRACTION = 0.0125F;
    /**
     * Every meter starts full. lastSandMaximum holds the maximum that sandCharge was last scaled
     * against, so updateSandMaximum can rescale the charge when the installed core changes.
     */
    private static float sandCharge = SAN_MAX, sandActiveRemaining = SAN_MAX, lastSandMaximum = SAN_MAX, camoCharge = CAMO_MAX,
            berserkCharge = BERSERK_MAX, pendingAxolotlSandCharge;
    private static boolean sandCooldown;
    /**
     * Both cooldowns count down in updateMeters by elapsed ticks. A kereznikovCooldown above 50
     * makes stamina costs free, just like berserk does.
     */
    private static int spareHeartCooldown, kereznikovCooldown;
    /**
     * sandExpiredLocally is set by clearSandevistan. While it is set, server syncs cannot
     * reactivate the Sandevistan and updateMeters strips the speed modifiers on every call. Only a
     * sync reporting inactive clears it.
     */
    private static boolean sandActive, sandExpiredLocally, camoActive, berserkActive;
    private static int medicalCharges = 2;
    private static float medicalCooldownTicks;
    /**
     * Zero means no medical sync has arrived yet, so the cooldown is not decayed in real time
     * until one does.
     */
    private static long lastMedicalSyncNanos;
    /**
     * -1 means there is no tick baseline, so the first updateMeters only records the current tick
     * and advances nothing.
     */
    private static int lastChargeTick = -1;
    private static long lastSandSyncNanos;
    private static final float STAMINA_MAX = 100.0F;
    private static float stamina = STAMINA_MAX;
    private static int staminaVisibleTicks, staminaRecoveryTicks;
    /**
     * The start value lies far enough in the past that stamina recovery is allowed from the first
     * tick.
     */
    private static int staminaSpentTick = -1000; // スタミナを最後に消費したティック

    /**
     * This is all-or-nothing: with stamina 10 and cost 12 it returns false and stamina stays 10.
     * During berserk or a long Kereznikov cooldown it returns true and charges nothing. A
     * successful spend shows the bar for 60 render frames and restarts the recovery delay.
     */
    public static boolean trySpendStamina(float cost) {
        if (berserkActive || kereznikovCooldown > 50) return true;
        if (stamina < cost) return false;
        stamina -= cost;
        staminaVisibleTicks = 60;
        markSpent();
        return true;
    }

    /**
     * Records the player's tickCount so updateMeters can wait 14 ticks before recovering stamina.
     * Without a player the previous tick is kept.
     */
    private static void markSpent() {
        var mc = Minecraft.getInstance();
        if (mc.player != null)
            staminaSpentTick = mc.player.tickCount;
    }

    public static float stamina() {
        return stamina;
    }

    /**
     * Unlike trySpendStamina this drains as much as there is, clamping at 0. The negated test also
     * rejects NaN as well as zero and negatives. Berserk and a long Kereznikov cooldown exempt the
     * player here too.
     */
    public static void drainStamina(float amount) {
        if (!(amount > 0.0F) || berserkActive || kereznikovCooldown > 50)
            return;
        stamina = Math.max(0.0F, stamina - amount);
        staminaVisibleTicks = 60;
        markSpent();
    }

    /**
     * Negative amounts are routed to drainStamina, so they follow its exemptions. Positive amounts
     * cap at 100 and keep the bar visible for at least 30 frames without shortening a longer
     * display.
     */
    public static void grantStamina(float amount) {
        if (amount < 0.0F) {
            drainStamina(-amount);
            return;
        }
        stamina = Math.min(STAMINA_MAX, stamina + amount);
        staminaVisibleTicks = Math.max(staminaVisibleTicks, 30);
    }

    // サーバーから同期される医療チャージの最大数
    private static int medicalMax = 2;

    public static int medicalMax() {
        return medicalMax;
    }

    /**
     * Negative tick counts are stored as 0.
     */
    public static void setSpareHeartCooldown(int ticks) {
        spareHeartCooldown = Math.max(0, ticks);
    }

    public static void setKereznikovCooldown(int ticks) {
        kereznikovCooldown = Math.max(0, ticks);
    }

    /**
     * The packed value carries the maximum above the low byte and the current charges in the low
     * byte. For example, 0x302 gives a maximum of 3 with 2 charges. If the upper part is not
     * positive the maximum falls back to 2, and charges are clamped to 0..maximum. The cooldown is
     * divided by 50, so 6000 becomes 120, and the sync time is stamped for real-time decay.
     */
    public static void setServerMedicalState(int packed, int cooldownTicks) {
        medicalMax = packed >> 8 > 0 ? packed >> 8 : 2;
        medicalCharges = Math.max(0, Math.min(medicalMax, packed & 0xff));
        medicalCooldownTicks = Math.max(0.0F, cooldownTicks / 50.0F);
        lastMedicalSyncNanos = System.nanoTime();
    }

    private SandevistanHud() {
    }

    /**
     * Activation needs at least 20% of the current maximum, which is 32 of the default 160. The
     * whole current charge becomes the active duration. The sync timestamp is reset first so the
     * real-time drain starts from now.
     */
    public static void beginSandevistan(LocalPlayer player) {
        updateMeters(player);
        if (sandCharge >= sandMaximum(player) * 0.2F) {
            sandActiveRemaining = sandCharge;
            sandActive = true;
            sandExpiredLocally = false;
            lastSandSyncNanos = System.nanoTime();
            applyImmediatePlayerCompensation(player);
            AfterimageRenderer.begin(player);
        }
    }

    /**
     * sandCharge is clamped to 0..maximum and becomes 0 without a player. An active report is
     * accepted only for a living player that was not cleared locally. Anything else tears down the
     * modifiers, the afterimages and the state. Afterimages start only on the rising edge, so
     * repeated active syncs do not restart them.
     */
    public static void setServerSandevistan(LocalPlayer player, boolean active, int remainingTicks, int chargeTicks) {
        boolean wasActive = sandActive;
        sandCharge = player == null ? 0 : Math.min(sandMaximum(player), Math.max(0, chargeTicks / 50.0F));
        lastSandSyncNanos = System.nanoTime();
        if (active && player != null && player.isAlive() && !sandExpiredLocally) {
            sandActiveRemaining = Math.max(0, remainingTicks / 50.0F);
            sandActive = true;
            sandCooldown = false;
            applyImmediatePlayerCompensation(player);
            if (!wasActive) {
                AfterimageRenderer.begin(player);
            }
        } else {
            pendingAxolotlSandCharge = 0.0F;
            sandActive = false;
            sandCooldown = false;
            if (!active) {
                sandExpiredLocally = false;
            }
            if (player != null) {
                removeImmediatePlayerCompensation(player);
            }
            AfterimageRenderer.clear();
        }
    }

    /**
     * While the Sandevistan is active, block breaking speed is scaled by the same multiplier as
     * movement, so mining keeps pace with the compensated speed.
     */
    @SubscribeEvent
    public static void immediateMiningCompensation(PlayerEvent.BreakSpeed event) {
        if (event.getEntity() instanceof LocalPlayer player && sandActive)
            event.setNewSpeed((float) (event.getNewSpeed() * clientMovementMultiplier(player)));
    }

    /**
     * ADD_MULTIPLIED_TOTAL with multiplier − 1 scales the final attribute by the multiplier. For
     * example, the SANDEVISTAN multiplier of 3.4 adds +2.4, giving 3.4× speed.
     */
    private static void applyImmediatePlayerCompensation(LocalPlayer player) {
        double multiplier = clientMovementMultiplier(player);
        addClient(player.getAttribute(Attributes.MOVEMENT_SPEED), "new_time_move", multiplier - 1.0);
        addClient(player.getAttribute(Attributes.ATTACK_SPEED), "new_time_attack", multiplier - 1.0);
    }

    /**
     * Removes six modifier ids under the sandevistan namespace, including the jump and step-height
     * ids, so one call resets every compensation this namespace may carry.
     */
    private static void removeImmediatePlayerCompensation(LocalPlayer player) {
        removeClient(player.getAttribute(Attributes.MOVEMENT_SPEED), "new_time_move");
        removeClient(player.getAttribute(Attributes.ATTACK_SPEED), "new_time_attack");
        removeClient(player.getAttribute(Attributes.JUMP_STRENGTH), "new_time_jump");
        removeClient(player.getAttribute(Attributes.JUMP_STRENGTH), "apogee_jump_strength");
        removeClient(player.getAttribute(Attributes.STEP_HEIGHT), "new_time_step_height");
        removeClient(player.getAttribute(Attributes.STEP_HEIGHT), "apogee_step_height");
    }

    // 値が変わった場合のみ一時的な修飾子を付け直す
    private static void addClient(AttributeInstance instance, String id, double amount) {
        if (instance == null)
            return;
        // The namespace and id must match removeClient's, or the modifier could never be removed.
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("sandevistan", id);
        AttributeModifier existing = instance.getModifier(key);
        // The tolerance keeps repeated calls with the same multiplier from removing and re-adding
        // the modifier every time.
        if (existing == null || Math.abs(existing.amount() - amount) > 1.0e-9) {
            if (existing != null)
                instance.removeModifier(key);
            instance.addTransientModifier(new AttributeModifier(key, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void removeClient(AttributeInstance instance, String id) {
        if (instance != null)
            instance.removeModifier(ResourceLocation.fromNamespaceAndPath("sandevistan", id));
    }

    /**
     * The remaining time is rounded up, so 3.2 ticks reports 4. The result is 0 whenever the
     * Sandevistan is not active.
     */
    public static int sandevistanTicksRemaining(LocalPlayer player) {
        updateMeters(player);
        return sandActive ? Math.max(0, (int) Math.ceil(sandActiveRemaining)) : 0;
    }

    /**
     * Zeroes the meters and marks the Sandevistan as locally expired. This makes a later server
     * sync that still says active be ignored until the server reports inactive.
     */
    public static void clearSandevistan() {
        sandCharge = 0;
        sandActiveRemaining = 0;
        pendingAxolotlSandCharge = 0;
        sandActive = false;
        sandExpiredLocally = true;
        sandCooldown = false;
        var player = Minecraft.getInstance().player;
        if (player != null)
            removeImmediatePlayerCompensation(player);
        AfterimageRenderer.clear();
    }

    public static boolean isSandevistanActive(LocalPlayer player) {
        updateMeters(player);
        return player != null && player.isAlive() && sandActive;
    }

    /**
     * Camo starts only with at least one tick of charge.
     */
    public static void beginCamo(LocalPlayer player) {
        updateMeters(player);
        if (camoCharge >= 1.0F)
            camoActive = true;
    }

    public static void clearCamo() {
        camoActive = false;
    }

    /**
     * Besides the flag, this also requires a living player and at least 1 charge. A meter that
     * just ran dry therefore reads inactive.
     */
    public static boolean isCamoActive(LocalPlayer player) {
        updateMeters(player);
        return player != null && player.isAlive() && camoActive && camoCharge >= 1.0F;
    }

    public static boolean isCamoOnCooldown(LocalPlayer player) {
        updateMeters(player);
        return camoCharge < 1.0F;
    }

    /**
     * The threshold is maximum × 0.0125: 2.75 for the default 220 and 3 for the 240 maximum.
     */
    public static void beginBerserk(LocalPlayer player) {
        updateMeters(player);
        if (berserkCharge >= berserkMaximum(player) * CORE_REUSE_FRACTION)
            berserkActive = true;
    }

    public static void clearBerserk() {
        berserkActive = false;
    }

    /**
     * The server charge is only adopted when active, and it is raised to at least 1 so
     * isBerserkActive passes. An inactive report keeps the local charge so it can keep recharging.
     */
    public static void setServerBerserk(boolean active, int charge) {
        berserkActive = active;
        if (active)
            berserkCharge = Math.max(1.0F, charge);
    }

    public static boolean isBerserkActive(LocalPlayer player) {
        updateMeters(player);
        return player != null && player.isAlive() && berserkActive && berserkCharge >= 1.0F;
    }

    /**
     * Only kills credited to the local player count, and killing itself is excluded. The bonus is
     * max(1, 10%): a charge of 50 gains 5 and a charge of 5 gains 1. This handler does not cap the
     * result.
     */
    @SubscribeEvent
    public static void onEnemyDefeated(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof LocalPlayer player) || event.getEntity() == player)
            return;
        // サンデヴィスタン作動中の撃破でチャージを加算する
        if (sandActive && (CyberwareData.clientInstalled(player, CyberwareData.Type.SANDEVISTAN)
                || CyberwareData.clientInstalled(player, CyberwareData.Type.DEBUG_SANDEVISTAN)))
            sandCharge += Math.max(1.0F, sandCharge * 0.1F);
    }

    /**
     * Only the flags are cleared. Charges, timers and attribute modifiers are left as they are.
     */
    public static void clearActiveVisuals() {
        sandActive = camoActive = berserkActive = false;
    }

    /**
     * With no player, all per-player client state is reset and lastChargeTick goes back to -1, so
     * the next player starts from a fresh tick baseline. A dead player only loses the active
     * flags.
     */
    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null) {
            clearActiveVisuals();
            CyberpsychosisClientState.reset();
            SpareHeartClientState.clear(mc);
            lastChargeTick = -1;
            return;
        }
        if (!player.isAlive()) {
            clearActiveVisuals();
            return;
        }
        SpareHeartClientState.tick(mc);

        updateMeters(player);
        var graphics = event.getGuiGraphics();
        // staminaVisibleTicks counts render frames here, not game ticks. Each frame the bar is
        // drawn uses one.
        if (staminaVisibleTicks > 0) {
            staminaVisibleTicks--;
            int x = graphics.guiWidth() - 112, y = 34;
            graphics.fill(x, y, x + 100, y + 7, 0xAA071015);
            // The inner fill is 98 px at full stamina, so 50 stamina draws 49 px.
            graphics.fill(x + 1, y + 1, x + 1 + Math.round(98f * stamina / STAMINA_MAX), y + 6, 0xFF45DDF2);
            graphics.drawString(mc.font, "STAMINA " + Math.round(stamina) + "/100", x, y - 10, 0xFF8DF5FF, true);
        }
        if (!mc.options.hideGui)
            renderCyberwareSlots(graphics, mc, player);
        CyberpsychosisClientState.render(graphics, mc, player);
        // This call runs updateMeters again. Within the same game tick the tick-based meters do
        // not advance twice, because the tick difference is 0.
        if (!isBerserkActive(player))
            return;
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        graphics.fill(0, 0, width, height, 0x26B00000); // ベルセルク中の赤いオーバーレイと枠
        // The side bars are at least 18 px wide or width/12, and the top and bottom bars are at
        // least 14 px tall or height/10. At 480×270 that gives 40 px sides and 27 px bars.
        int margin = Math.max(18, width / 12), frameHeight = Math.max(14, height / 10);
        graphics.fill(0, 0, margin, height, 0x55A80000);
        graphics.fill(width - margin, 0, width, height, 0x55A80000);
        graphics.fill(margin, 0, width - margin, frameHeight, 0x44D00000);
        graphics.fill(margin, height - frameHeight, width - margin, height, 0x44D00000);
        graphics.fill(margin, frameHeight, margin + 2, height - frameHeight, 0x66FF2020);
        graphics.fill(width - margin - 2, frameHeight, width - margin, height - frameHeight, 0x66FF2020);
    }

    /**
     * Text and bar turn red when used exceeds capacity and show the overflow, for example "H 12/10
     * +2". They turn amber at 80% or more, so 8 of 10 is amber. With zero capacity the bar is full
     * if anything is used and empty otherwise.
     */
    private static void renderHumanity(GuiGraphics graphics, Minecraft mc, LocalPlayer player) {
        int used = CyberwareData.clientHumanityUsed(player);
        int capacity = CyberwareData.humanityCapacity(player);
        int overload = Math.max(0, used - capacity);
        String text = overload > 0 ? "H " + used + "/" + capacity + "  +" + overload : "H " + used + "/" + capacity;
        int x = 7, y = 7, width = Math.max(70, mc.font.width(text) + 8);
        graphics.fill(x - 3, y - 3, x + width + 1, y + 12, 0x66071015);
        graphics.drawString(mc.font, text, x, y - 1, overload > 0 ? 0xFFFF4B5E : 0xFFBCECF5, true);
        int barWidth = width - 8;
        graphics.fill(x, y + 9, x + barWidth, y + 11, 0xAA243038);
        int fill = capacity <= 0 ? (used > 0 ? barWidth : 0)
                : Math.min(barWidth, Math.round(barWidth * ((float) used / capacity)));
        int color = overload > 0 ? 0xFFFF334C : capacity > 0 && used >= capacity * 0.8f ? 0xFFFFC247 : 0xFF20DDB5;
        if (fill > 0)
            graphics.fill(x, y + 9, x + fill, y + 11, color);
    }

    /**
     * Counts both medical consumables across the main inventory, returns without drawing when
     * there are none, and shows at most 2 of 2.
     */
    private static void renderMedicalStatus(GuiGraphics graphics, Minecraft mc, LocalPlayer player) {
        var bounce = SandevistanMod.BOUNCE_BACK_MK3.get();
        var maxdoc = SandevistanMod.MAXDOC_MK5.get();
        int consumables = 0;
        for (var stack : player.getInventory().items)
            if (stack.is(bounce) || stack.is(maxdoc))
                consumables += stack.getCount();
        if (consumables <= 0)
            return;
        String regen = "MED " + Math.min(2, consumables) + "/2   +1 / 30s";
        int regenX = 7, regenY = 24;
        graphics.fill(regenX - 3, regenY - 3, regenX + mc.font.width(regen) + 4, regenY + 9, 0x66071015);
        graphics.drawString(mc.font, regen, regenX, regenY - 1, 0xFFBCECF5, true);
    }

    /**
     * Draws three 16 px slots 21 px apart from left to right: medical, skin and core. Each is
     * labelled with its key name cut to three characters and centred over the slot.
     */
    private static void renderCyberwareSlots(GuiGraphics graphics, Minecraft mc, LocalPlayer player) {
        var skin = installedSkin(player);
        var medical = selectedMedical(player);
        var core = selectedCore(player);
        int x = 7, y = graphics.guiHeight() - 29;
        String[] labels = SandevistanClient.slotKeys();
        for (int i = 0; i < 3; i++) {
            String label = labels[i].length() > 3 ? labels[i].substring(0, 3) : labels[i];
            graphics.drawString(mc.font, label, x + i * 21 + 8 - mc.font.width(label) / 2, y - 13, 0xFFE6E6F0, true);
        }
        // The medical strip fills as the cooldown runs out over 1200 ticks, so 600 remaining shows
        // half. It counts as active only with charges left and no cooldown.
        renderCyberwareSlot(graphics, mc, x, y, medical,
                medical == null ? 0F : 1F - Math.min(1F, medicalCooldownTicks / 1200F), medical != null && medicalCharges > 0 && medicalCooldownTicks <= 0);
        // Only optical camo shows a real meter. Any other skin shows a full strip.
        renderCyberwareSlot(graphics, mc, x + 21, y, skin,
                skin == SandevistanMod.OPTICAL_CAMO.get() ? camoCharge / CAMO_MAX : 1F,
                skin != null && (skin != SandevistanMod.OPTICAL_CAMO.get() || camoActive || camoCharge >= 1F));
        // The core slot reads the berserk meter for berserk cores and the Sandevistan meter
        // otherwise, using the same activation thresholds as beginBerserk and beginSandevistan.
        float coreCharge = isBerserkCore(core) ? berserkCharge / berserkMaximum(player) : sandCharge / sandMaximum(player);
        boolean coreActive = core != null && (isBerserkCore(core)
                ? berserkActive || berserkCharge >= berserkMaximum(player) * CORE_REUSE_FRACTION
                : sandActive || sandCharge >= sandMaximum(player) * 0.2F);
        // コアがない場合はデッキのRAMをコアスロットに表示する
        if (core == null && DeckHud.hasDeck()) {
            var dref = DeckItems.itemFor(DeckHud.deckId());
            if (dref != null) {
                int max = deckMaxRam();
                coreCharge = max > 0 ? DeckHud.ram() / max : 1F;
                coreActive = true;
                core = dref;
            }
        }
        renderCyberwareSlot(graphics, mc, x + 42, y, core, coreCharge, coreActive);
    }

    private static Field deckMaxField;

    private static int deckMaxRam() {
        // DeckHud.maxRamをリフレクションで読む。失敗時は0
        try {
            // The Field is looked up once and cached. getInt(null) reads it as a static field.
            if (deckMaxField == null) {
                deckMaxField = DeckHud.class.getDeclaredField("maxRam");
                deckMaxField.setAccessible(true);
            }
            return deckMaxField.getInt(null);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static Item installedSkin(LocalPlayer player) {
        return CyberwareData.clientInstalled(player, CyberwareData.Type.OPTICAL_CAMO) ? SandevistanMod.OPTICAL_CAMO.get() : null;
    }

    /**
     * The first match wins: an installed blood pump, then MaxDoc in the inventory, then Bounce
     * Back.
     */
    private static Item selectedMedical(LocalPlayer player) {
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.BLOOD_PUMP))
            return SandevistanMod.BLOOD_PUMP.get();
        Item maxdoc = SandevistanMod.MAXDOC_MK5.get();
        for (var stack : player.getInventory().items)
            if (stack.is(maxdoc))
                return maxdoc;
        Item basic = SandevistanMod.BOUNCE_BACK_MK3.get();
        for (var stack : player.getInventory().items)
            if (stack.is(basic))
                return basic;
        return null;
    }

    /**
     * The first match wins, so any berserk core outranks every Sandevistan core. The order must
     * agree with sandMaximum and clientMovementMultiplier.
     */
    private static Item selectedCore(LocalPlayer player) {
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.ZETA_TECH_BERSERK))
            return SandevistanMod.ZETA_TECH_BERSERK.get();
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.MOORE_TECH_BERSERK))
            return SandevistanMod.MOORE_TECH_BERSERK.get();
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.BERSERK))
            return SandevistanMod.BERSERK_MK5.get();
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.DEBUG_SANDEVISTAN))
            return CyberwareData.Type.DEBUG_SANDEVISTAN.item();
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.DAVID_SANDEVISTAN))
            return SandevistanMod.DAVID_APOGEE_SANDEVISTAN.get();
        if (CyberwareData.clientInstalled(player, Enum.valueOf(CyberwareData.Type.class, "DYNALAR_SANDEVISTAN")))
            return SandevistanMod.DYNALAR_SANDEVISTAN.get();
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.SANDEVISTAN))
            return SandevistanMod.APOGEE_SANDEVISTAN.get();
        return null;
    }

    private static boolean isBerserkCore(Item core) {
        return core == SandevistanMod.BERSERK_MK5.get()
                || core == SandevistanMod.MOORE_TECH_BERSERK.get()
                || core == SandevistanMod.ZETA_TECH_BERSERK.get();
    }

    /**
     * BERSERK raises the maximum to 240. Every other case uses 220.
     */
    private static float berserkMaximum(LocalPlayer player) {
        return CyberwareData.clientInstalled(player, CyberwareData.Type.BERSERK) ? 240F : BERSERK_MAX;
    }

    /**
     * BERSERK refills 240 in 260 ticks (12/13 per tick), ZETA_TECH_BERSERK refills 220 in 280
     * ticks (11/14), and the default rate refills 220 in 480 ticks.
     */
    private static float berserkRechargePerTick(LocalPlayer player) {
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.BERSERK))
            return 12F / 13F;
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.ZETA_TECH_BERSERK))
            return 11F / 14F;
        return BERSERK_RECHARGE_PER_TICK;
    }

    private static void renderCyberwareSlot(GuiGraphics graphics, Minecraft mc, int x, int y, Item item, float fraction,
            boolean active) {
        graphics.fill(x - 3, y - 3, x + 19, y + 20, 0xA0000000);
        // The border is grey for an empty slot, blue when active and orange when not. The strip
        // reuses the border colour.
        int border = item == null ? 0xFF3C3C3C : active ? 0xFF4444FF : 0xFFFF6633;
        graphics.fill(x - 2, y - 2, x + 18, y + 18, border);
        graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF202020);
        if (item == null)
            return;
        graphics.renderItem(new ItemStack(item), x, y);
        // The fraction is clamped to 0..1 before sizing the strip, so 0.5 draws 8 of 16 px. Below
        // 0.2 the strip is always orange.
        float charge = Math.max(0F, Math.min(1F, fraction));
        int fillWidth = Math.round(16F * charge);
        graphics.fill(x, y + 15, x + 16, y + 17, 0xFF111111);
        graphics.fill(x, y + 15, x + fillWidth, y + 17, charge >= 0.2F ? border : 0xFFFF6633);
    }

    /**
     * A null player leaves every meter untouched. Rescaling runs first, so charges are compared
     * against the current maximum.
     */
    private static void updateMeters(LocalPlayer player) {
        if (player == null)
            return;
        updateSandMaximum(player);
        int tick = player.tickCount;
        // A tickCount lower than the baseline, for example after a respawn restarts it, is treated
        // like no baseline and only re-records the tick.
        if (lastChargeTick >= 0 && tick >= lastChargeTick) {
            int ticks = tick - lastChargeTick;
            if (ticks > 0) {
                lastChargeTick = tick;
                spareHeartCooldown = Math.max(0, spareHeartCooldown - ticks);
                kereznikovCooldown = Math.max(0, kereznikovCooldown - ticks);
                // 消費から14ティック経過後、2ティックごとにスタミナを回復する
                if (stamina < STAMINA_MAX && (tick - staminaSpentTick >= 14 || tick < staminaSpentTick)) {
                    staminaRecoveryTicks += ticks;
                    while (staminaRecoveryTicks >= 2) {
                        stamina = Math.min(STAMINA_MAX, stamina + (CyberwareData.clientInstalled(player, CyberwareData.Type.ARTIFICIAL_LUNG)
                                ? 6.25F : 5.0F)
                                * PerkClient.regenMult());
                        staminaRecoveryTicks -= 2;
                    }
                    staminaVisibleTicks = Math.max(staminaVisibleTicks, 20);
                } else
                    staminaRecoveryTicks = 0;
                // Active camo drains 1 per tick, so a full 140 lasts 140 ticks. Dropping below 1
                // zeroes the charge and ends camo. It recharges at 0.14 per tick, or 1000 ticks
                // from empty.
                if (camoActive) {
                    camoCharge = Math.max(0, camoCharge - ticks);
                    if (camoCharge < 1F) {
                        camoCharge = 0;
                        camoActive = false;
                    }
                } else
                    camoCharge = Math.min(CAMO_MAX, camoCharge + ticks * CAMO_RECHARGE_PER_TICK);
                // Berserk follows the same pattern: it drains 1 per tick while active and ends
                // below 1, then recharges toward its current maximum.
                if (berserkActive) {
                    berserkCharge = Math.max(0, berserkCharge - ticks);
                    if (berserkCharge < 1F) {
                        berserkCharge = 0;
                        berserkActive = false;
                    }
                } else
                    berserkCharge = Math.min(berserkMaximum(player), berserkCharge + ticks * berserkRechargePerTick(player));
            }
        } else
            lastChargeTick = tick;
        // 医療クールダウンを前回の同期からの実時間で減らす
        if (medicalCooldownTicks > 0 && lastMedicalSyncNanos != 0L) {
            long now = System.nanoTime();
            // 50,000,000 ns is 50 ms, counted as one tick.
            medicalCooldownTicks = Math.max(0, medicalCooldownTicks - (now - lastMedicalSyncNanos) / 50_000_000F);
            lastMedicalSyncNanos = now;
        }
        // サンデヴィスタンの残り時間を実時間で減らす
        if (sandActive && lastSandSyncNanos != 0L) {
            long now = System.nanoTime();
            // Charge and remaining duration both drop by the real elapsed ticks. Once the
            // remaining duration reaches 0 the charge is zeroed too, while sandActive itself stays
            // set until a server sync or a clear.
            float elapsed = Math.max(0F, (now - lastSandSyncNanos) / 50_000_000F);
            if (elapsed > 0F) {
                sandCharge = Math.max(0F, sandCharge - elapsed);
                sandActiveRemaining = Math.max(0F, sandActiveRemaining - elapsed);
                lastSandSyncNanos = now;
                if (sandActiveRemaining <= 0F) {
                    sandCharge = 0F;
                    sandActiveRemaining = 0F;
                }
            }
        }
        // While locally expired, the modifiers are stripped on every update.
        if (sandExpiredLocally)
            removeImmediatePlayerCompensation(player);
    }

    /**
     * The first match wins: 12000 for the debug core, 400 and 180 for the higher tiers, otherwise
     * 160.
     */
    private static float sandMaximum(LocalPlayer player) {
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.DEBUG_SANDEVISTAN))
            return 12000.0F;
        if (CyberwareData.clientInstalled(player, CyberwareData.Type.DAVID_SANDEVISTAN))
            return 400F;
        if (CyberwareData.clientInstalled(player, Enum.valueOf(CyberwareData.Type.class, "DYNALAR_SANDEVISTAN")))
            return 180F;
        return SAN_MAX;
    }

    private static double clientTimeScale(LocalPlayer player) {
        return 0.5;
    }

    /**
     * Dividing by the 0.5 time scale doubles the base, giving 3.8, 3.4, or 2.0 with no matching
     * core.
     */
    private static double clientMovementMultiplier(LocalPlayer player) {
        double base = CyberwareData.clientInstalled(player, CyberwareData.Type.DAVID_SANDEVISTAN) ? 1.9
                : CyberwareData.clientInstalled(player, CyberwareData.Type.SANDEVISTAN)
                        || CyberwareData.clientInstalled(player, CyberwareData.Type.DEBUG_SANDEVISTAN)
                        ? 1.7
                        : 1.0;
        double scale = clientTimeScale(player);
        return base / scale;
    }

    private static float sandevistanMinimumCharge(LocalPlayer player) {
        return 2F;
    }

    /**
     * Changes of 0.01 or less are ignored. Otherwise the charge keeps its fraction: 80 of 160
     * becomes 200 of 400, and it is capped at the new maximum.
     */
    private static void updateSandMaximum(LocalPlayer player) {
        float maximum = sandMaximum(player);
        if (Math.abs(maximum - lastSandMaximum) <= 0.01F)
            return;
        sandCharge = Math.min(maximum, sandCharge / lastSandMaximum * maximum);
        lastSandMaximum = maximum;
    }

    private static String stateText(boolean active) {
        return active ? "ON" : "REC";
    }

    /**
     * Ticks are shown as seconds at 20 per second, so 100 of 160 becomes "5.0s/8s".
     */
    private static String chargeText(float charge, float maximum) {
        return String.format(Locale.ROOT, "%.1fs/%.0fs", charge / 20.0F, maximum / 20.0F);
    }
}
