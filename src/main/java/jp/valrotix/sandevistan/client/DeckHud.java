package jp.valrotix.sandevistan.client;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RegisterGuiLayersEvent;
import jp.valrotix.sandevistan.cyberdeck.DeckDef;
import jp.valrotix.sandevistan.cyberdeck.DeckNetwork;
import jp.valrotix.sandevistan.cyberdeck.DeckRegistry;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

/** RAM counter next to the hotbar, drawn as a row of blocks.
 *  State arrives via {@link DeckNetwork.StateSync}; RAM regenerates client-side between syncs. */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DeckHud {

    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("sandevistan", "cyberdeck_ram");

    private static final int BLOCK_W = 4;
    private static final int BLOCK_H = 5;
    /** RAM blocks rendered per row — deck capacities above this are clamped for display. */
    private static final int BLOCKS_PER_ROW = 20;
    private static final int RAM_BLUE = 0xFF3AB8FF;
    private static final int RAM_DIM = 0xFF13304A;

    /**
     * An empty id means no deck: ram() returns 0 and render draws nothing.
     */
    private static volatile String deckId = "";
    private static volatile float ram;
    private static volatile int maxRam;
    private static volatile float regenPerSecond;
    private static volatile long syncedAt;

    private DeckHud() {}

    public static String deckId() {
        return deckId;
    }

    public static boolean hasDeck() {
        return !deckId.isEmpty();
    }

    /** Cached RAM extrapolated by the deck's regen since the last sync. */
    public static float ram() {
        if (deckId.isEmpty()) return 0;
        // Elapsed milliseconds since the last sync times the per-second regen; e.g. 2 RAM/s and
        // 1500 ms gives +3.
        float regened = regenPerSecond * (System.currentTimeMillis() - syncedAt) / 1000f;
        // Capped so extrapolation never shows more than the deck's capacity.
        return Math.min(maxRam, ram + regened);
    }

    public static void apply(DeckNetwork.StateSync sync) {
        deckId = sync.deckId();
        ram = sync.ram();
        maxRam = sync.maxRam();
        DeckDef def = DeckRegistry.get(sync.deckId());
        // An id missing from the registry gets zero regen, so RAM stays at the synced value until
        // the next sync.
        regenPerSecond = def == null ? 0 : (float) def.ramRegen();
        // Baseline for the extrapolation in ram(); each sync restarts it.
        syncedAt = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void layers(RegisterGuiLayersEvent event) {
        // Drawn above all other layers.
        event.registerAboveAll(ID, DeckHud::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // The maxRam <= 0 check also keeps the division below from using zero.
        if (mc.player == null || mc.options.hideGui || deckId.isEmpty() || maxRam <= 0) return;

        float cached = ram();
        // Between 1 and 20 blocks; e.g. maxRam 50 gives 20 blocks of 2.5 RAM each, so 37 RAM
        // lights floor(14.8) = 14.
        int blocks = Math.max(1, Math.min(BLOCKS_PER_ROW, maxRam));
        // Round DOWN: a block is lit only when at least its share (maxRam/blocks) is covered.
        int filled = (int) Math.floor(cached * blocks / maxRam);

        int screenW = g.guiWidth();
        int screenH = g.guiHeight();
        int barY = screenH - 52; // right of the hotbar

        int right = screenW / 2 + 102;

        // The cast truncates, so the text shows whole units only.
        g.drawString(mc.font, Component.literal("RAM " + (int) cached + "/" + maxRam),
                right, barY - 10,
                0xFFBDE9FF, true);

        for (int i = 0; i < blocks; i++) {
            // One-pixel gap per block; 20 blocks span 99 pixels from the right anchor.
            int bx = right + i * (BLOCK_W + 1);
            g.fill(bx, barY, bx + BLOCK_W, barY + BLOCK_H, i < filled ? RAM_BLUE : RAM_DIM);
        }
    }
}
