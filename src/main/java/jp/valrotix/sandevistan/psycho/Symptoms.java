/*
 * Applies staged cyberpsychosis effects to players on the server, with all per-player state kept
 * in persistent NBT under the keys below. A once-per-second tick derives the stage from the
 * manager's progress, stores it, schedules whispers and stage-3 episodes as absolute game-time
 * deadlines, and pushes small Fx packets of (kind, value) to the client. The damage and heal
 * handlers read the same stage and episode deadline to scale amounts. Respawn clears any running
 * episode and sends kind 5 before the manager's own respawn handling.
 */
package jp.valrotix.sandevistan.psycho;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import jp.valrotix.sandevistan.CyberpsychosisManager;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.city.CivilianEntity;
import jp.valrotix.sandevistan.client.GravityWellClient;
import jp.valrotix.sandevistan.client.PsychoFxClient;
import jp.valrotix.sandevistan.extra.GravityWell;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.RegisterCommandsEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingHealEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;

/**
 * Cyberpsychosis symptoms by stage (0–24 / 25–49 / 50–74 / 75–99): whispers,
 * civilians backing away, damage and healing modifiers and stage-3 episodes.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Symptoms {
    private Symptoms() {}

    /**
     * The three timing keys store absolute game-time ticks; a missing key reads as 0, so the first
     * deadline check passes immediately.
     */
    static final String STAGE = "sandevistan.psy_stage", NEXT_WHISPER = "sandevistan.psy_whisper",
            NEXT_EPISODE = "sandevistan.psy_next_episode", EPISODE_END = "sandevistan.psy_episode_end";
    /**
     * WHISPERS bounds the whisper index sent with kind 1 (0 to 11); EPISODE_TICKS is 200 ticks,
     * ten seconds at 20 ticks per second.
     */
    public static final int WHISPERS = 12, EPISODE_TICKS = 200;

    public static int stage(float level) {
        // Each lower bound is inclusive: 75 gives 3, 74.9 gives 2, 24.99 gives 0.
        return level >= 75 ? 3 : level >= 50 ? 2 : level >= 25 ? 1 : 0;
    }

    public static int stage(ServerPlayer player) {
        return stage(CyberpsychosisManager.progress(player));
    }

    static boolean inEpisode(Player player) {
        // An episode is active only while its stored end tick is still ahead of the current game
        // time; with no key the end reads 0, so this is false.
        return player.getPersistentData().getLong(EPISODE_END) > player.level().getGameTime();
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Dropping the end tick ends any episode at once, so the heal penalty and damage modifiers
        // fall back to plain stage values.
        player.getPersistentData().remove(EPISODE_END);
        send(player, 5, 0);
        CyberpsychosisManager.afterRespawn(player);
    }

    /** Tells the client whether the player is inside a city, whenever that changes. */
    @SubscribeEvent
    public static void cityTick(PlayerTickEvent.Post event) {
        // Runs every 40 ticks at offset 7, so it does not share a tick with the symptom tick at
        // offset 3.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 40 != 7) return;
        boolean nowIn = player.level() instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD
                && CityGen.inCity(level, player.getBlockX(), player.getBlockZ());
        // For the first 100 ticks after tickCount restarts (ticks 7, 47 and 87), the flag is
        // resent even if unchanged so the client learns the current state.
        if (nowIn != player.getPersistentData().getBoolean("sandevistan.in_city") || player.tickCount < 100) {
            player.getPersistentData().putBoolean("sandevistan.in_city", nowIn);
            send(player, 4, nowIn ? 1 : 0);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()
                || player.tickCount % 20 != 3 || player.isCreative() || player.isSpectator()) return;
        CompoundTag data = player.getPersistentData();
        long now = player.level().getGameTime();
        int newStage = stage(player);
        int oldStage = data.getInt(STAGE);
        if (newStage != oldStage) {
            data.putInt(STAGE, newStage);
            // The grace applies only when the stage rises; reaching stage 3 means the earliest
            // episode starts 600 ticks later, while a drop keeps the old deadline.
            if (newStage > oldStage) data.putLong(NEXT_EPISODE, now + 20 * 30); // 30 s grace
            send(player, 0, newStage);
        }
        // Stage 0 gets no symptoms, though the stage-change packet above is still sent when
        // falling to 0.
        if (newStage == 0) return;
        RandomSource random = player.getRandom();

        // --- whispers ---
        if (now >= data.getLong(NEXT_WHISPER)) {
            // The gap is a base plus 0 to 599 random ticks; at stage 2 that is 900 to 1,499 ticks,
            // about 45 to 75 seconds.
            data.putLong(NEXT_WHISPER, now + (newStage == 3 ? 500 : newStage == 2 ? 900 : 1_500)
                    + random.nextInt(600));
            send(player, 1, random.nextInt(WHISPERS));
        }

        // --- stage 2+: nearby civilians back away from you ---
        if (newStage >= 2 && player.level() instanceof ServerLevel level) {
            double radius = newStage == 3 ? 12.0D : 7.0D;
            for (CivilianEntity civ : level.getEntitiesOfClass(CivilianEntity.class,
                    player.getBoundingBox().inflate(radius))) {
                if (civ.isNoAi()) continue;
                // Horizontal vector from the player to the civilian; Y is zeroed so height
                // difference does not affect the flee direction.
                Vec3 toward = civ.position().subtract(player.position()).multiply(1, 0, 1);
                // A civilian almost straight above or below has no horizontal direction, and
                // normalizing a near-zero vector would give no usable target.
                if (toward.lengthSqr() < 0.001) continue;
                // The target lies ten blocks further along the away direction, at the civilian's
                // own height.
                Vec3 to = civ.position().add(toward.normalize().scale(10));
                civ.getNavigation().moveTo(to.x, civ.getY(), to.z, 0.75D);
            }
        }

        // --- episodes (stage 3 only) ---
        if (newStage == 3 && !inEpisode(player) && now >= data.getLong(NEXT_EPISODE)) {
            data.putLong(EPISODE_END, now + EPISODE_TICKS);
            // Measured from episode start: 200 + 2,400 + 0..2,399 gives 2,600 to 4,999 ticks, so
            // two to four minutes pass between one episode's end and the next start.
            data.putLong(NEXT_EPISODE, now + EPISODE_TICKS + 2_400 + random.nextInt(2_400));
            // Strength and Speed at level I, not ambient, no particles, icon shown, lasting
            // exactly the episode.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, EPISODE_TICKS, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, EPISODE_TICKS, 0, false, false, true));
            send(player, 2, EPISODE_TICKS);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingIncomingDamageEvent event) {
        // Outgoing damage: the attacker is a server player, and self-inflicted damage is excluded.
        if (event.getSource().getEntity() instanceof ServerPlayer player && player != event.getEntity()) {
            int s = stage(player);
            // Stage 3 during an episode gives 1.2 + 0.2 = 1.4; stage 0 or 1 outside an episode
            // leaves the amount alone.
            float mult = s == 3 ? 1.2F : s == 2 ? 1.1F : 1.0F;
            if (inEpisode(player)) mult += 0.2F;
            if (mult != 1) event.setAmount(event.getAmount() * mult);
        }
        // Incoming damage also applies here, so player-versus-player hits compound: a stage-3
        // attacker in an episode hitting a stage-3 victim outside one turns 10 into 10 × 1.4 × 1.1
        // = 15.4.
        if (event.getEntity() instanceof ServerPlayer player && stage(player) == 3)
            event.setAmount(event.getAmount() * (inEpisode(player) ? 1.25F : 1.1F));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void heal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int s = stage(player);
        // Healing is cut at stages 2 and 3 except during an episode, when it stays full.
        if (s < 2 || inEpisode(player)) return;
        event.setAmount(event.getAmount() * (s == 3 ? 0.25F : 0.5F));
    }

    // --------------------------------------------------------------- commands

    /**
     * `/cyberpsychosis <0..99>` — sets the executing player's cyberpsychosis
     * meter to that value and re-syncs it. Requires permission level 2.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("cyberpsychosis").requires(p -> p.hasPermission(2))
                .then(Commands.argument("value", IntegerArgumentType.integer(0, 99)).executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // Writes the meter key directly as a float; validateAndSync is relied on to
                    // check it and push it to the client.
                    player.getPersistentData().putFloat("sandevistan.cyberpsychosis",
                            IntegerArgumentType.getInteger(ctx, "value"));
                    CyberpsychosisManager.validateAndSync(player);
                    return 1;
                })));
    }

    // ---------------------------------------------------------------- fx wire

    public record Fx(int kind, int value) implements CustomPacketPayload {
        /**
         * The payload id the client must register under the same namespace and path for packets to
         * be matched.
         */
        public static final CustomPacketPayload.Type<Fx> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "psycho_fx"));
        /**
         * Writes kind then value as variable-length ints and reads them back in that order into
         * the record constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fx> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Fx::kind, ByteBufCodecs.VAR_INT, Fx::value, Fx::new);
        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void send(ServerPlayer player, int kind, int value) {
        // Kinds sent in this class: 0 stage, 1 whisper index, 2 episode length, 4 city flag, 5 on
        // respawn.
        PacketDistributor.sendToPlayer(player, new Fx(kind, value));
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork moves the client handler onto the main client thread instead of the network
        // thread that decoded the packet.
        registrar.playToClient(Fx.TYPE, Fx.STREAM_CODEC,
                (fx, ctx) -> ctx.enqueueWork(() -> PsychoFxClient.receive(fx.kind(), fx.value())));
        // The gravity-well payload is registered here too, so it goes through this same registrar
        // call.
        registrar.playToClient(GravityWell.Fx.TYPE,
                GravityWell.Fx.STREAM_CODEC,
                (fx, ctx) -> ctx.enqueueWork(() -> GravityWellClient.receive(fx)));
    }
}
