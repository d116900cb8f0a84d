/*
 * Client-side quickhack scanning. While the scan key is held with a deck equipped, each client
 * tick casts a ray along the view to pick a target entity or block, moves the glow outline onto
 * it, and tells the server when scanning starts and stops. Server packets feed applySync (slots,
 * trace, cooldowns) and applyUpload (upload progress). Timestamps taken on receipt let the
 * remaining cooldown and upload time be counted down locally at 50 ms per tick. The mouse handlers
 * share the selected slot and target: the wheel cycles through filled slots, and a left press
 * sends an upload request. A GUI layer registered on the mod bus draws everything from this same
 * static state.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.InputEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterGuiLayersEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterKeyMappingsEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData;
import jp.valrotix.sandevistan.extra.CameraBlock;
import jp.valrotix.sandevistan.hack.ChipItem;
import jp.valrotix.sandevistan.hack.HackDef;
import jp.valrotix.sandevistan.hack.HackNetwork;
import jp.valrotix.sandevistan.hack.HackRegistry;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

/**
 * 視界ハッキング。長押しキーでクイックハックのパレットを開き、注視しているものに
 * 選んだクイックハックを当てる。
 *
 * <ul>
 *   <li>注視は視線のレイキャストで決める</li>
 *   <li>リストはサーバーから同期したスロット順。ホイールで選択し、クールダウン中/RAM不足の
 *       行は灰色</li>
 *   <li>注視中のエンティティはグロー(輪郭線)で照らす</li>
 *   <li>左クリックで選んだクイックハックを実行</li>
 * </ul>
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ScanClient {
    private ScanClient() {}

    /**
     * Defaults to the C key and is registered through ModBus.keys. tick and scanHeld poll isDown()
     * on it every frame rather than reacting to key events.
     */
    public static final KeyMapping SCAN = new KeyMapping("key.sandevistan.scan",
            InputConstants.Type.KEYSYM, InputConstants.KEY_C, "key.categories.sandevistan");

    private static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "hack_scan");
    /** 注視レイの最大距離 */
    static final double AIM_RANGE = 40.0;

    private static final int TINT = 0x2AFFD21A;   // 薄い黄色のオーバーレイ
    private static final int YELLOW = 0xFFFFD21A;
    private static final int GREY = 0xFF6B6B6B;
    private static final int ROW_H = 14;

    // ---- サーバー同期状態(HackSyncで更新) ----
    private static volatile List<String> slots = List.of();
    /**
     * Heat value from the server, drawn as a bar that is capped at 100.
     */
    private static volatile int trace;
    /** id → サーバー起算の残りtick。受信時刻で減算して現在残を出す */
    private static final Map<String, Integer> COOLDOWNS = new HashMap<>();
    /**
     * Wall-clock time in ms when the last HackSync arrived. The COOLDOWNS values are relative to
     * this moment.
     */
    private static long syncedAt;
    /** アップロード中のID(空=なし)と総tick/開始時刻 */
    private static String uploadId = "";
    private static int uploadTotal;
    /**
     * Back-dated by the ticks already done, so the time elapsed since it counts the whole upload.
     */
    private static long uploadStartMs;

    // ---- スキャン状態 ----
    private static boolean scanning;

    public static boolean isScanning() { return scanning; }
    /**
     * Index into slots, not into filled(). selectFilled moves it off empty slots.
     */
    private static int selected;
    /**
     * Refreshed every tick while scanning. It is null when the ray hits nothing or scanning has
     * ended.
     */
    private static Target target;
    /**
     * Id of the entity currently glowing; -1 means none.
     */
    private static int glowingId = -1;
    /** 完了の光フラッシュ(画面全体) */
    private static long flashUntilMs;

    public static List<String> slots() { return slots; }

    /**
     * Replaces all synced state at once. Because syncedAt is reset here, the cooldown countdown
     * restarts from the new values.
     */
    public static void applySync(HackNetwork.HackSync s) {
        slots = List.copyOf(s.slots());
        trace = s.trace();
        COOLDOWNS.clear();
        for (String cd : s.cooldowns()) {
            // Splits at the last colon, so "ping:40" maps ping to 40. Entries with no colon, a
            // leading colon or a non-numeric tail are dropped.
            int i = cd.lastIndexOf(':');
            if (i <= 0) continue;
            try { COOLDOWNS.put(cd.substring(0, i), Integer.parseInt(cd.substring(i + 1))); }
            catch (NumberFormatException ignored) {}
        }
        syncedAt = System.currentTimeMillis();
        // If the slot list shrank, the selection is pulled back inside it before being moved onto
        // a filled slot.
        if (selected >= slots.size()) selected = Math.max(0, slots.size() - 1);
        selectFilled();
    }

    /**
     * Example: total 100, left 60 puts the start 40×50 = 2000 ms in the past, so uploadLeft
     * reports 60 at once and then counts down. An empty hackId ends the upload.
     */
    public static void applyUpload(HackNetwork.UploadState u) {
        boolean was = !uploadId.isEmpty();
        uploadId = u.hackId();
        // At least 1, so the progress ratio in render never divides by zero.
        uploadTotal = Math.max(1, u.total());
        uploadStartMs = System.currentTimeMillis()
                - Math.max(0, u.total() - u.left()) * 50L;
        if (uploadId.isEmpty()) {
            uploadTotal = 0;
            // The flash fires only when an upload was actually running before this packet, not on
            // repeated "idle" packets.
            if (was) flashUntilMs = System.currentTimeMillis() + 450; // 完了の光る合図
        }
    }

    /** 充填済みスロットの番号一覧 */
    static List<Integer> filled() {
        List<Integer> out = new ArrayList<>();
        // Keeps slot order, so the wheel and the list both walk the filled slots in the server's
        // order.
        for (int i = 0; i < slots.size(); i++) if (!slots.get(i).isEmpty()) out.add(i);
        return out;
    }

    /** 選択中のスロットが空なら最初の充填済みスロットを選択 */
    static void selectFilled() {
        List<Integer> fs = filled();
        // With no filled slots the old index is left unchanged; hackAt then returns null for it.
        if (fs.isEmpty()) return;
        if (!fs.contains(selected)) selected = fs.get(0);
    }

    /** 残りtick(アップロード中) */
    static int uploadLeft() {
        if (uploadId.isEmpty() || uploadTotal <= 0) return 0;
        // One tick is counted as 50 ms. The result is clamped at 0 once the estimate passes the
        // total.
        long elapsed = (System.currentTimeMillis() - uploadStartMs) / 50;
        return (int) Math.max(0, uploadTotal - elapsed);
    }

    /** スロットのクイックハックIDとクラス番号(空ならnull) */
    static String[] entry(int slot) {
        if (slot < 0 || slot >= slots.size() || slots.get(slot).isEmpty()) return null;
        // A slot string has the form "id:class", so "ping:2" gives {"ping","2"}. When the class
        // part is missing it defaults to "0".
        String[] p = slots.get(slot).split(":");
        return new String[]{p[0], p.length > 1 ? p[1] : "0"};
    }

    /** 画面に出す実コスト。relic_capri装着時は0 */
    static int shownCost(HackDef d, int cls) {
        return "relic_capri".equals(DeckHud.deckId()) ? 0 : d.ramCost(cls);
    }

    static HackDef hackAt(int slot) {
        String[] e = entry(slot);
        return e == null ? null : HackRegistry.get(e[0]);
    }

    static int classAt(int slot) {
        String[] e = entry(slot);
        // The class parsed from the slot string is clamped by HackDef.clampClass before use.
        return e == null ? 0 : HackDef.clampClass(Integer.parseInt(e[1]));
    }

    static int cooldownLeft(String id) {
        Integer end = COOLDOWNS.get(id);
        if (end == null) return 0;
        // Example: synced at 100 ticks, 1.5 s later advanced is 30, so this returns 70. An id that
        // is not in the map has no cooldown.
        int advanced = (int) ((System.currentTimeMillis() - syncedAt) / 50);
        return Math.max(0, end - advanced);
    }

    /** 充填済み・アップロード中でない・CD無・RAM足の実行可否 */
    static boolean usable(int slot) {
        HackDef d = hackAt(slot);
        if (d == null || uploadLeft() > 0) return false;
        // Compares against the shown cost, so a zero-cost deck makes every hack affordable
        // regardless of RAM.
        return cooldownLeft(d.id()) == 0 && DeckHud.ram() >= shownCost(d, classAt(slot));
    }

    // ---- 注視判定 ----

    record Target(int entityId, BlockPos pos, Component name, float hp, float maxHp) {
        /**
         * An entityId of -1 marks a block target. Block targets carry a position and zero health;
         * entity targets carry BlockPos.ZERO.
         */
        boolean isEntity() { return entityId >= 0; }
    }

    /** 視線のレイキャスト。KIROSHI装着時はブロック遮蔽を無視して最大距離まで通す */
    private static Target aim(LocalPlayer player) {
        // The block hit shortens the entity search to the distance of the first wall, so entities
        // behind it are skipped unless KIROSHI resets the range to AIM_RANGE. An entity hit wins
        // over the block hit. The method returns null when neither is found.
        Minecraft mc = Minecraft.getInstance();
        // カメラ視点中はカメラエンティティの眼からレイを飛ばす
        Entity eye = CamClient.viewing() && mc.getCameraEntity() != null
                ? mc.getCameraEntity() : player;
        Vec3 eyePos = eye.getEyePosition(1f);
        Vec3 look = eye.getViewVector(1f);
        Vec3 end = eyePos.add(look.scale(AIM_RANGE));

        BlockHitResult b = mc.level.clip(new ClipContext(eyePos, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double range = b.getType() == HitResult.Type.MISS ? AIM_RANGE
                : b.getLocation().distanceTo(eyePos);
        // KIROSHI — ブロック遮蔽を無視してレンジまで通す
        boolean seeThrough = CyberwareData.clientInstalled(
                player, CyberwareData.Type.KIROSHI);
        if (seeThrough) range = AIM_RANGE;

        // 注視線上の最寄りの生き物(自分は対象外)
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(player, eyePos,
                eyePos.add(look.scale(range)),
                eye.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                e -> e instanceof LivingEntity le && le.isAlive() && e != player, range * range);
        // Only living, alive entities other than the player pass the filter, and the nearest one
        // within range squared is taken.
        if (eh != null && eh.getEntity() instanceof LivingEntity le) {
            return new Target(le.getId(), BlockPos.ZERO, le.getDisplayName(), le.getHealth(),
                    le.getMaxHealth());
        }
        // Falls back to the first solid block hit, even when KIROSHI let the entity search see
        // through it.
        if (b.getType() == HitResult.Type.BLOCK) {
            return new Target(-1, b.getBlockPos(),
                    mc.level.getBlockState(b.getBlockPos()).getBlock().getName(), 0f, 0f);
        }
        return null;
    }

    // ---- ティック処理 ----

    /** 対象のグロー(輪郭線)の付け外し */
    private static void setGlow(int id, boolean on) {
        Minecraft mc = Minecraft.getInstance();
        // A negative id is ignored, so the -1 "none" marker can be passed freely. Entities that
        // are no longer loaded are skipped.
        if (mc.level == null || id < 0) return;
        Entity e = mc.level.getEntity(id);
        if (e != null) e.setGlowingTag(on);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Opening any screen, releasing the key or removing the deck ends the scan on the next
        // tick.
        boolean on = p != null && mc.level != null && mc.screen == null
                && SCAN.isDown() && DeckHud.hasDeck();

        if (!on) {
            // Teardown runs only on the true→false transition. The glow is removed before its id
            // is cleared, so the outline does not stay on the entity.
            if (scanning) {
                setGlow(glowingId, false);
                glowingId = -1;
                target = null;
                scanning = false;
                // スキャン終了をサーバーへ通知
                PacketDistributor.sendToServer(new HackNetwork.ScanState(false));
            }
            return;
        }
        // The start packet and re-selection happen only on the false→true transition, not on every
        // tick.
        if (!scanning) {
            // スキャン開始をサーバーへ通知
            PacketDistributor.sendToServer(new HackNetwork.ScanState(true));
            selectFilled();
        }
        scanning = true;
        target = aim(p);

        // グローを注視対象に付け替え
        int want = target != null && target.isEntity() ? target.entityId() : -1;
        // The glow is only moved when the target changes, which avoids toggling the tag every
        // tick.
        if (want != glowingId) {
            setGlow(glowingId, false);
            setGlow(want, true);
            glowingId = want;
        }
    }

    // ---- 入力: 左クリックで実行 / スキャン中の攻撃抑止 ----

    private static boolean scanHeld() {
        Minecraft mc = Minecraft.getInstance();
        // Also true in the frame the key goes down, before tick has set scanning, so an early
        // click is still swallowed.
        return scanning || (mc.player != null && mc.screen == null
                && SCAN.isDown() && DeckHud.hasDeck());
    }

    /** 対象ブロックがカメラ系か */
    static boolean camera(net.minecraft.core.BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && pos != null
                && mc.level.getBlockState(pos).getBlock() instanceof CameraBlock;
    }

    /** スキャン中は攻撃キーを無効化 */
    @SubscribeEvent
    public static void noAttack(InputEvent.InteractionKeyMappingTriggered e) {
        if (e.isAttack() && scanHeld()) {
            e.setCanceled(true);
            e.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre e) {
        // While scanning, every left-button event is cancelled. Only action 1 (press) goes on to
        // fire a hack; releases are just swallowed.
        if (!scanHeld() || e.getButton() != 0) return;
        e.setCanceled(true); // 左クリックは通常の攻撃に回さない
        if (e.getAction() != 1) return;
        HackDef d = hackAt(selected);
        // The server receives only the slot index and the target; a mismatch between hack kind and
        // target sends nothing.
        if (d == null || target == null || !usable(selected)) return;
        if (target.isEntity() && d.targetsEntity()) {
            PacketDistributor.sendToServer(new HackNetwork.UploadRequest(target.entityId(),
                    BlockPos.ZERO, selected));
        } else if (!target.isEntity() && (d.targetsBlock() || camera(target.pos()))) {
            PacketDistributor.sendToServer(new HackNetwork.UploadRequest(-1, target.pos(), selected));
        }
    }

    /** ホイール = 選択(ハッキング中だけ奪う) */
    @SubscribeEvent
    public static void wheel(InputEvent.MouseScrollingEvent e) {
        // Only while scanning, so normal hotbar scrolling is untouched otherwise.
        if (!scanning || slots.isEmpty()) return;
        double s = e.getScrollDeltaY();
        if (s != 0) {
            List<Integer> fs = filled();
            if (!fs.isEmpty()) {
                // Scrolling up moves to the previous filled slot and wraps around. Example: filled
                // is [0,2,5] with 0 selected; i = 0-1 = -1, and floorMod(-1,3) = 2 selects slot 5.
                int i = Math.max(0, fs.indexOf(selected)) - (s > 0 ? 1 : -1);
                selected = fs.get(Math.floorMod(i, fs.size()));
            }
            // The event is cancelled only for a nonzero delta, so the hotbar does not scroll as
            // well.
            e.setCanceled(true);
        }
    }

    // ---- 描画 ----

    private static void render(GuiGraphics g, DeltaTracker dt) {
        // Drawn every frame. The flash and the upload edge gauge show even when not scanning; the
        // rest only while scanning.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        int w = g.guiWidth(), h = g.guiHeight();
        long now = System.currentTimeMillis();

        // 完了の光(450msで抜ける青のフラッシュ)
        if (now < flashUntilMs) {
            // Alpha fades linearly from 40 to 0 over the 450 ms flash.
            int a = (int) (40 * (flashUntilMs - now) / 450);
            g.fill(0, 0, w, h, (a << 24) | 0x40E0FF);
        }

        // アップロード中の画面縁ゲージ(外枠を細く青く脈動)
        if (uploadLeft() > 0) {
            // Alpha swings between 16 and 80 on a sine wave, one cycle about every 754 ms.
            int pulse = (int) (48 + 32 * Math.sin(now / 120.0));
            int c = (pulse << 24) | 0x3FE0FF;
            g.fill(0, 0, w, 1, c);
            g.fill(0, h - 1, w, h, c);
            g.fill(0, 0, 1, h, c);
            g.fill(w - 1, 0, w, h, c);
        }

        if (!scanning) return;

        // 視界オーバーレイ
        g.fill(0, 0, w, h, TINT);

        // 注視対象の情報(中央上)
        if (target != null) {
            int pw = 180, px = w / 2 - pw / 2, pt = 14;
            g.fill(px, pt, px + pw, pt + 30, 0xB0061014);
            g.fill(px, pt, px + pw, pt + 1, YELLOW);
            g.drawCenteredString(mc.font, target.name(), w / 2, pt + 5, YELLOW);
            if (target.isEntity() && target.maxHp() > 0) {
                int bw = pw - 16, by = pt + 19;
                // The health ratio is clamped to 0..1, so the bar never overflows its frame.
                float r = Math.max(0f, Math.min(1f, target.hp() / target.maxHp()));
                g.fill(px + 8, by, px + 8 + bw, by + 4, 0xFF2A2A2A);
                g.fill(px + 8, by, px + 8 + (int) (bw * r), by + 4, 0xFFFF4D4D);
                g.drawCenteredString(mc.font, String.format("%.0f / %.0f", target.hp(), target.maxHp()),
                        w / 2, by + 6, 0xFFFFFFFF);
            }
        } else {
            g.drawCenteredString(mc.font, Component.translatable(
                    "hud.sandevistan.scan.no_target"), w / 2, 19, YELLOW);
        }

        // リスト(右側) — 多いときはカーソル周辺の窓に絞る
        int rowsMax = Math.max(4, (h - 120) / ROW_H);
        int lx = w - 170, ty = h / 2 - 70;
        List<Integer> fl = filled();
        boolean scrUp = false, scrDn = false;
        if (fl.size() > rowsMax) {
            ty = 34;
            rowsMax = Math.max(4, (h - ty - 90) / ROW_H);
            int sel = Math.max(0, fl.indexOf(selected));
            int start = Math.max(0, Math.min(fl.size() - rowsMax, sel - rowsMax / 2));
            scrUp = start > 0;
            scrDn = start + rowsMax < fl.size();
            fl = new ArrayList<>(fl.subList(start, start + rowsMax));
        }
        // The panel is at least one row tall, so the "empty" message has room.
        g.fill(lx - 6, ty - 22, w - 6, ty + 26 + ROW_H * Math.max(1, fl.size()), 0xB0061014);
        g.drawString(mc.font, Component.translatable("hud.sandevistan.scan.title"), lx, ty - 16, YELLOW, false);
        if (fl.isEmpty())
            g.drawString(mc.font, Component.translatable("hud.sandevistan.scan.empty"), lx, ty, GREY, false);
        for (int j = 0; j < fl.size(); j++) {
            int slot = fl.get(j);
            int y = ty + j * ROW_H;
            HackDef d = hackAt(slot);
            boolean use = usable(slot);
            // The highlight is drawn before the null check, so a selected slot stays marked even
            // without a definition.
            if (slot == selected) g.fill(lx - 4, y - 2, w - 8, y + ROW_H - 3, 0x66FFD21A);
            if (d == null) continue;
            int col = use ? 0xFFFFFFFF : GREY;
            MutableComponent name = Component.translatable("quickhack.sandevistan." + d.id());
            // チップのアイコンを行頭に(アイコンの無いチップは出さない)
            if (ChipItem.iconOf(d.id()) > 0 || "neuro_shutdown".equals(d.id())) {
                g.blit(ResourceLocation.fromNamespaceAndPath("sandevistan",
                        "textures/item/chip/" + d.id() + ".png"), lx, y - 2, 16, 16,
                        0f, 0f, 32, 32, 32, 32);
            }
            g.drawString(mc.font, name.getString(), lx + 18, y, col, false);
            int cost = shownCost(d, classAt(slot));
            String rc = cost + " RAM";
            // Blue when the current RAM covers the cost, otherwise grey, whatever the cooldown.
            g.drawString(mc.font, rc, w - 12 - mc.font.width(rc), y,
                    DeckHud.ram() >= cost ? 0xFF3AB8FF : GREY, false);
        }
        // 窓からのはみ出しを伝える矢印(窓時のみ右端に)
        if (scrUp) g.drawString(mc.font, "▲", w - 18, ty - 16, YELLOW, false);
        if (scrDn) g.drawString(mc.font, "▼", w - 18,
                ty + fl.size() * ROW_H - 4, YELLOW, false);

        // トレース(スロット下)
        int qy = ty + Math.max(1, fl.size()) * ROW_H + 4;
        g.drawString(mc.font, Component.translatable("hud.sandevistan.scan.trace", trace),
                lx, qy, 0xFFFF6B6B, false);
        int tw = w - 12 - lx;
        g.fill(lx, qy + 10, lx + tw, qy + 13, 0xFF2A2A2A);
        // Example: a trace of 50 fills half the bar; values above 100 fill it completely.
        g.fill(lx, qy + 10, lx + (int) (tw * Math.min(100, trace) / 100f), qy + 13, 0xFFFF6B6B);

        // アップロード進捗(画面中央下)
        int left = uploadLeft();
        if (left > 0) {
            HackDef d = HackRegistry.get(uploadId);
            int bw = 120, bx = w / 2 - bw / 2, by = h / 2 + 20;
            // Progress fraction done; uploadTotal is at least 1 here because left > 0.
            float r = 1f - left / (float) uploadTotal;
            g.fill(bx - 1, by - 1, bx + bw + 1, by + 6, 0xFF000000);
            g.fill(bx, by, bx + (int) (bw * r), by + 5, YELLOW);
            g.drawCenteredString(mc.font, Component.translatable("hud.sandevistan.scan.uploading",
                    d == null ? uploadId : Component.translatable(
                            "quickhack.sandevistan." + d.id()).getString()),
                    w / 2, by - 11, YELLOW);
        }
        g.drawCenteredString(mc.font, Component.translatable("hud.sandevistan.scan.hint"),
                w / 2, h - 66, 0xFFBDE9FF);
    }

    /**
     * Key mappings and HUD layers must be registered on the mod bus, while the outer class listens
     * on the game bus.
     */
    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(SCAN);
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent e) {
            // Drawn above all other GUI layers, so the tint covers the whole HUD.
            e.registerAboveAll(LAYER, ScanClient::render);
        }
    }
}
