/*
 * Turns Forge game-bus events into their NeoForge-style counterparts and posts them on the shared
 * NeoForge.GAME bus. Most handlers wrap the Forge event in a shim event built from it and post it,
 * guarded so a failing translation is only logged. Damage takes two steps: the attack handler asks
 * LivingIncomingDamageEvent listeners for a new amount and parks it in PENDING, and a
 * highest-priority hurt handler reads it back and applies it. Player clone, save and logout events
 * also drive Attachments copying and flushing. tickEntity wraps a single entity tick in pre and
 * post events.
 */
package jp.valrotix.nf.shim;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import jp.valrotix.nf.neoforge.attachment.Attachments;
import jp.valrotix.nf.neoforge.common.NeoForge;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingShieldBlockEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.event.tick.ServerTickEvent;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/** Forwards the events NeoForge mods subscribe to on the game bus. */
public final class Bridge {

    private static final ShimBus G = NeoForge.GAME;

    /**
     * Data carried from the attack event to the hurt event: the source object, used to match the
     * two events, plus the attack amount and the amount after incoming-damage listeners ran.
     */
    private record Pending(
            DamageSource source,
            float original, float amount) {}

    /**
     * Weak keys mean an entity whose attack never reached a hurt event does not stay reachable
     * through this map; every access locks the map because WeakHashMap is not thread-safe.
     */
    private static final Map<LivingEntity, Pending> PENDING =
            new WeakHashMap<>();

    private Bridge() {}

    /**
     * Listens at NORMAL priority with cancelled events still delivered, and catches every
     * Throwable so one broken translation is logged by event name instead of escaping into Forge's
     * dispatch.
     */
    private static <T extends Event>
            void on(IEventBus bus, Class<T> type,
            Consumer<T> handler) {
        bus.addListener(EventPriority.NORMAL, true, type, e -> {
            try {
                handler.accept(e);
            } catch (Throwable t) {
                ShimBus.LOG.error("bridge for {} failed",
                        type.getSimpleName(), t);
            }
        });
    }

    static void register(IEventBus bus) {
        // LivingIncomingDamageEvent を出し、変更された額を LivingHurtEvent で反映する。
        on(bus, LivingAttackEvent.class, e -> {
            LivingEntity le = e.getEntity();
            // Client-side copies, entities already dying and attacks the entity is immune to never
            // raise LivingIncomingDamageEvent.
            if (le.level().isClientSide || le.isDeadOrDying()
                    || le.isInvulnerableTo(e.getSource())) {
                return;
            }
            // Without listeners the event is never built, and nothing is recorded for the hurt
            // step.
            if (!G.hasListeners(LivingIncomingDamageEvent.class)) {
                return;
            }
            LivingIncomingDamageEvent inc = G.post(
                    new LivingIncomingDamageEvent(e, le,
                            e.getSource(), e.getAmount()));
            if (inc.isCanceled()) {
                return;
            }
            // Listeners that lower the amount to zero or below cancel the Forge attack, but only
            // when the attack carried damage; an attack of 0 with a result of 0 goes on.
            if (inc.getAmount() <= 0.0F && e.getAmount() > 0.0F) {
                e.setCanceled(true);
                return;
            }
            // Equal amounts record nothing, so the hurt handler finds no entry and leaves the
            // amount alone.
            if (inc.getAmount() != e.getAmount()) {
                synchronized (PENDING) {
                    PENDING.put(le, new Pending(
                            e.getSource(), e.getAmount(), inc.getAmount()));
                }
            }
        });
        // HIGHEST priority applies the incoming-damage change before other hurt listeners adjust
        // the amount; cancelled hurt events are not delivered, so their entry is not taken here.
        bus.addListener(EventPriority.HIGHEST, false,
                LivingHurtEvent.class, e -> {
            Pending p;
            synchronized (PENDING) {
                p = PENDING.remove(e.getEntity());
            }
            // The entry is removed before the check, so a hurt event with a different source
            // object discards it rather than leaving it for a later hit.
            if (p == null || p.source() != e.getSource()) {
                return;
            }
            // 元の額に対する変更の比率を現在の額に掛ける。
            if (p.original() > 0.0F) {
                e.setAmount(e.getAmount()
                        * (p.amount() / p.original()));
            } else {
                e.setAmount(p.amount());
            }
        });
        on(bus, LivingDamageEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        living.LivingDamageEvent.Pre(e)));
        on(bus, LivingDeathEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        living.LivingDeathEvent(e)));
        on(bus, LivingDropsEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        living.LivingDropsEvent(e)));
        on(bus, LivingFallEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        living.LivingFallEvent(e)));
        on(bus, LivingHealEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        living.LivingHealEvent(e)));
        on(bus, LivingChangeTargetEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        living.LivingChangeTargetEvent(e)));
        on(bus, ShieldBlockEvent.class, e ->
                G.post(new LivingShieldBlockEvent(e)));
        on(bus, LivingEvent.LivingJumpEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.living.
                        LivingEvent.LivingJumpEvent(e)));
        on(bus, LivingEvent.LivingVisibilityEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.living.
                        LivingEvent.LivingVisibilityEvent(e)));
        on(bus, MobSpawnEvent.SpawnPlacementCheck.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        living.MobSpawnEvent
                        .SpawnPlacementCheck(e)));
        on(bus, EntityJoinLevelEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        EntityJoinLevelEvent(e)));
        on(bus, EntityLeaveLevelEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        EntityLeaveLevelEvent(e)));
        on(bus, ProjectileImpactEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        ProjectileImpactEvent(e)));
        on(bus, AttackEntityEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.AttackEntityEvent(e)));
        on(bus, PlayerEvent.BreakSpeed.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerEvent.BreakSpeed(e)));
        on(bus, PlayerEvent.HarvestCheck.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerEvent.HarvestCheck(e)));
        on(bus, PlayerEvent.Clone.class, e -> {
            // Attachments are copied to the new player before Clone is posted, so NeoForge
            // listeners already see the carried-over data.
            Attachments.copy(e.getOriginal(), e.getEntity(),
                    e.isWasDeath());
            G.post(new jp.valrotix.nf.neoforge.event.entity.
                    player.PlayerEvent.Clone(e));
        });
        on(bus, PlayerEvent.SaveToFile.class, e ->
                Attachments.flush(e.getEntity()));
        on(bus, PlayerEvent.StartTracking.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerEvent.StartTracking(e)));
        on(bus, PlayerEvent.ItemCraftedEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerEvent.ItemCraftedEvent(e)));
        on(bus, PlayerEvent.PlayerLoggedInEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerEvent.PlayerLoggedInEvent(e)));
        on(bus, PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            // Logout is posted first and the player's attachments are flushed afterwards, so
            // changes made by logout listeners are included.
            G.post(new jp.valrotix.nf.neoforge.event.entity.
                    player.PlayerEvent.PlayerLoggedOutEvent(e));
            Attachments.flush(e.getEntity());
        });
        on(bus, PlayerEvent.PlayerRespawnEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerEvent.PlayerRespawnEvent(e)));
        on(bus, PlayerEvent.PlayerChangedDimensionEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerEvent.PlayerChangedDimensionEvent(e)));
        on(bus, PlayerInteractEvent.EntityInteract.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerInteractEvent.EntityInteract(e)));
        on(bus, PlayerInteractEvent.RightClickItem.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerInteractEvent.RightClickItem(e)));
        on(bus, PlayerInteractEvent.LeftClickEmpty.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerInteractEvent.LeftClickEmpty(e)));
        on(bus, PlayerInteractEvent.LeftClickBlock.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.entity.
                        player.PlayerInteractEvent.LeftClickBlock(e)));
        on(bus, BlockEvent.BreakEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.level.
                        BlockEvent.BreakEvent(e)));
        on(bus, ExplosionEvent.Detonate.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.level.
                        ExplosionEvent.Detonate(e)));
        // Forge exposes the ticking player only as a field, so it is passed to the shim tick
        // events alongside the Forge event.
        on(bus, TickEvent.PlayerTickEvent.Pre.class, e ->
                G.post(new PlayerTickEvent.Pre(e, e.player)));
        on(bus, TickEvent.PlayerTickEvent.Post.class, e ->
                G.post(new PlayerTickEvent.Post(e, e.player)));
        on(bus, TickEvent.ServerTickEvent.Pre.class, e ->
                G.post(new ServerTickEvent.Pre(e.getServer())));
        on(bus, TickEvent.ServerTickEvent.Post.class, e ->
                G.post(new ServerTickEvent.Post(e.getServer())));
        on(bus, TickEvent.LevelTickEvent.Pre.class, e ->
                G.post(new LevelTickEvent.Pre(e.level)));
        on(bus, TickEvent.LevelTickEvent.Post.class, e ->
                G.post(new LevelTickEvent.Post(e.level)));
        on(bus, RegisterCommandsEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.
                        RegisterCommandsEvent(e)));
        on(bus, AddReloadListenerEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.
                        AddReloadListenerEvent(e)));
        on(bus, OnDatapackSyncEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.
                        OnDatapackSyncEvent(e)));
        on(bus, LootTableLoadEvent.class, e ->
                G.post(new jp.valrotix.nf.neoforge.event.
                        LootTableLoadEvent(e)));
    }

    /** EntityTickEvent を出し、キャンセルされなければ tick する。 */
    public static void tickEntity(Entity entity) {
        // Pre and Post events are built only when the game bus has listeners for them; a cancelled
        // Pre skips both entity.tick() and the Post event.
        if (G.hasListeners(EntityTickEvent.Pre.class)
                && G.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            return;
        }
        entity.tick();
        if (G.hasListeners(EntityTickEvent.Post.class)) {
            G.post(new EntityTickEvent.Post(entity));
        }
    }
}
