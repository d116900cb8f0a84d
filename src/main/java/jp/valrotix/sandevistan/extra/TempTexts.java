package jp.valrotix.sandevistan.extra;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;

/**
 * Temporary text displays: a text display whose text mentions a
 * {@code sandevistan.} key is discarded {@link #LIFE} ticks after it joins
 * the level. One that already carries a birth stamp (loaded again from
 * disk) is not let back in.
 */

@EventBusSubscriber(modid = "sandevistan")
public final class TempTexts {

    /**
     * The stamp lives in persistent data, which is saved with the entity, so a reloaded display
     * still carries it.
     */
    private static final String BORN = "sandevistan.temp_text_born";
    /**
     * 400 ticks is 20 seconds.
     */
    private static final long LIFE = 20 * 20;
    /**
     * Weak keys let entries for collected entities disappear. An entity counts once however often
     * it joins.
     */
    private static final Map<Entity, Long> LIVE = new WeakHashMap<>();

    private TempTexts() {}

    static boolean ours(Entity entity) {
        if (!(entity instanceof Display.TextDisplay)) {
            return false;
        }
        try {
            CompoundTag tag = new CompoundTag();
            // A full save is the way the text is read here. Any failure means the display is not
            // treated as temporary.
            entity.saveWithoutId(tag);
            return tag.getString("text").contains("sandevistan.");
        } catch (RuntimeException e) {
            // If the entity cannot be saved, leave it alone.
            return false;
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (!(entity instanceof Display.TextDisplay display) || !ours(display)) {
            return;
        }
        CompoundTag data = display.getPersistentData();
        // Already stamped: this display outlived its session, drop it.
        if (data.contains(BORN)) {
            event.setCanceled(true);
            return;
        }
        // The display is stamped on its first join, so any later join finds the stamp and is
        // cancelled.
        data.putLong(BORN, level.getGameTime());
        LIVE.put(display, level.getGameTime() + LIFE);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Expiry is checked once a second, so a display can outlive LIFE by up to about 20 ticks.
        if (LIVE.isEmpty() || !(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 0) {
            return;
        }
        LIVE.entrySet().removeIf(entry -> {
            Entity entity = entry.getKey();
            if (entity.isRemoved()) {
                return true;
            }
            // Each level only discards its own displays. Entries in other levels wait for their
            // own level's tick.
            if (entity.level() == level && level.getGameTime() > entry.getValue()) {
                entity.discard();
                return true;
            }
            return false;
        });
    }
}
