package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import jp.valrotix.nf.boot.ArasakaTowerForge;
import jp.valrotix.nf.boot.SandevistanForge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

/**
 * The host example (stand-in for Forge's loader and the game's start, not the real thing). It
 * constructs the two Forge {@code @Mod} classes as Forge does, posts the loading events on their
 * mod buses in Forge's order, starts a server with one level and one player (client side too, as
 * in single player), and then runs the player's actions, one a line, printing what comes back.
 */
public final class Host {
    private static Host shared;

    public final PrintStream out;
    public final List<IEventBus> modBuses = new ArrayList<>();
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public LocalPlayer clientPlayer;

    private Host(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Host host = start(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.isBlank()) {
                host.run(line.trim());
            }
        }
    }

    /** One started program per JVM: the tests share it. */
    public static synchronized Host shared() {
        if (shared == null) {
            shared = start(System.out);
        }
        return shared;
    }

    public static Host start(PrintStream out) {
        Host host = new Host(out);
        host.load();
        host.startServer();
        return host;
    }

    /** Forge's part: construct the mods, then post the mod-bus loading events in order. */
    private void load() {
        FMLEnvironment.dist = Dist.CLIENT;
        // The game's own content registers when its holder classes load, before any mod.
        for (String holder : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.sounds.SoundEvents",
                "net.minecraft.core.particles.ParticleTypes")) {
            try {
                Class.forName(holder);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        construct("sandevistan", SandevistanForge::new);
        construct("arasakatower", ArasakaTowerForge::new);

        // Blocks before items, as Forge does; then the other registries in their order.
        List<Registry<?>> registries = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM));
        for (Registry<?> r : BuiltInRegistries.REGISTRY) {
            if (!registries.contains(r)) {
                registries.add(r);
            }
        }
        for (Registry<?> r : registries) {
            postMod(new RegisterEvent(r.key(), r));
        }
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> created = new HashMap<>();
        postMod(new EntityAttributeCreationEvent(created));
        created.forEach(DefaultAttributes::put);
        List<EntityType<? extends LivingEntity>> living = new ArrayList<>(created.keySet());
        living.add(EntityType.PLAYER);
        EntityAttributeModificationEvent modified = new EntityAttributeModificationEvent(living);
        postMod(modified);
        modified.getAdded().forEach((type, added) -> {
            AttributeSupplier.Builder builder = new AttributeSupplier.Builder(DefaultAttributes.getSupplier(type));
            added.forEach(builder::add);
            DefaultAttributes.put(type, builder.build());
        });
        postMod(new SpawnPlacementRegisterEvent());
        postMod(new FMLCommonSetupEvent());
        postMod(new EntityRenderersEvent.RegisterLayerDefinitions());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        postMod(renderers);
        buildRenderers(renderers.providers);
        postMod(new RegisterKeyMappingsEvent());
        postMod(new RegisterParticleProvidersEvent());
        postMod(new RegisterColorHandlersEvent.Item());
        postMod(new FMLClientSetupEvent());
        CreativeModeTab.modBusPoster = this::postMod;
        int tabItems = 0;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, true, null));
            tabItems += tab.getDisplayItems().size();
        }
        out.printf("registered: %d items, %d blocks, %d entity types, %d sounds, %d menus, %d effects, %d particles,"
                        + " %d tabs listing %d items, %d renderers%n",
                BuiltInRegistries.ITEM.size(), BuiltInRegistries.BLOCK.size(), BuiltInRegistries.ENTITY_TYPE.size(),
                BuiltInRegistries.SOUND_EVENT.size(), BuiltInRegistries.MENU.size(), BuiltInRegistries.MOB_EFFECT.size(),
                BuiltInRegistries.PARTICLE_TYPE.size(), BuiltInRegistries.CREATIVE_MODE_TAB.size(), tabItems,
                Minecraft.getInstance().getEntityRenderDispatcher().renderers.size());
    }

    private void construct(String modId, Consumer<FMLJavaModLoadingContext> mod) {
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        modBuses.add(context.getModEventBus());
        try {
            mod.accept(context);
            out.println("constructed " + modId);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            out.println("Boot could not construct " + modId + ": " + cause);
        }
    }

    /** Builds each registered renderer from its provider, then lets the mods add their layers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void buildRenderers(Map<EntityType<?>, EntityRendererProvider<?>> providers) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher, mc.getItemRenderer(),
                mc.getBlockRenderer(), dispatcher.getItemInHandRenderer(), mc.getResourceManager(), mc.getEntityModels(), mc.font);
        providers.forEach((type, provider) -> {
            try {
                dispatcher.renderers.put(type, ((EntityRendererProvider) provider).create(context));
            } catch (RuntimeException e) {
                out.println("renderer for " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " failed: " + e);
            }
        });
        postMod(new EntityRenderersEvent.AddLayers(dispatcher.renderers, dispatcher.getSkinMap(), context, mc.getEntityModels()));
    }

    private void postMod(Event event) {
        for (IEventBus bus : modBuses) {
            bus.post(event);
        }
    }

    /** The game's part: a server with one level, its data and commands, and one player logged in. */
    private void startServer() {
        server = new MinecraftServer();
        level = new ServerLevel(server, Level.OVERWORLD, 0L);
        server.addLevel(level);
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        List<PreparableReloadListener> listeners = new ArrayList<>(List.of(server.getAdvancements()));
        listeners.addAll(reload.getListeners());
        for (PreparableReloadListener listener : listeners) {
            listener.reload(server.getResourceManager());
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.INTEGRATED, null));

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, level, profile);
        player.connection = new ServerGamePacketListenerImpl(server, player);
        level.addFreshEntity(player);
        server.getPlayerList().placeNewPlayer(player);

        Connection connection = new Connection();
        connection.serverPlayer = player;
        Minecraft mc = Minecraft.getInstance();
        mc.connection = new ClientPacketListener(connection);
        mc.level = new ClientLevel(Level.OVERWORLD);
        clientPlayer = new LocalPlayer(mc.level, profile, mc.connection);
        mc.player = clientPlayer;
        mc.singleplayerServer = server;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.println("server started; Player logged in");
    }

    /** Runs one action and prints what came back. */
    public void run(String line) {
        String[] w = line.split("\\s+");
        int seen = player.inbox.size();
        try {
            if (line.startsWith("/")) {
                CommandSourceStack source = new CommandSourceStack(server, level, player.position(), player, 4);
                int result = server.getCommands().performPrefixedCommand(source, line.substring(1));
                source.feedback.forEach(c -> out.println(c.getString()));
                out.println("result " + result);
            } else if (w[0].equals("tick")) {
                tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            } else {
                out.println("unknown action: " + w[0]);
            }
        } catch (Exception e) {
            out.println("failed: " + e);
        }
        for (String message : player.inbox.subList(seen, player.inbox.size())) {
            out.println("> " + message);
        }
    }

    /** Runs the server and the client for {@code n} ticks, posting Forge's tick events around them. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Pre(server));
            for (ServerLevel l : server.getAllLevels()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent.Pre(l));
                l.tick();
                MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent.Post(l));
            }
            server.tickServer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Pre());
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
        }
    }
}
