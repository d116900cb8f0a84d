package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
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
import net.minecraftforge.common.ForgeConfigSpec;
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
import net.minecraftforge.fml.config.ModConfig;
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

    private PrintStream out;
    public final List<IEventBus> modBuses = new ArrayList<>();
    private final List<net.minecraftforge.fml.ModContainer> mods = new ArrayList<>();
    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public LocalPlayer clientPlayer;
    /** The open world's name (its save folder), and the worlds left so far with the player's data saved in each. */
    private String world;
    private final Map<String, Save> saves = new HashMap<>();

    /** A stopped world: the stand-in writes nothing to disk, so it keeps the server with its levels in memory. */
    private record Save(MinecraftServer server, CompoundTag player) {}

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
        host.join("world");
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
        // Forge loads the client and common configs the mods registered once they are constructed.
        loadConfigs("config", ModConfig.Type.CLIENT, ModConfig.Type.COMMON);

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
        mods.add(context.getContainer());
        try {
            mod.accept(context);
            out.println("constructed " + modId);
        } catch (RuntimeException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            out.println("Boot could not construct " + modId + ": " + cause);
        }
    }

    /** Forge's config loading: each mod's configs of these types, read from {@code dir/<file>} when it is there. */
    private void loadConfigs(String dir, ModConfig.Type... types) {
        for (net.minecraftforge.fml.ModContainer mod : mods) {
            for (ModConfig config : mod.getConfigs()) {
                if (List.of(types).contains(config.getType()) && config.getSpec() instanceof ForgeConfigSpec spec) {
                    int read = spec.load(java.nio.file.Path.of(dir, config.getFileName()));
                    if (read > 0) out.println("config " + dir + "/" + config.getFileName() + ": " + read + " values read");
                }
            }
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
        // The game's own player renderers, one per arm width, which the mods add layers to.
        dispatcher.getSkinMap().put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        dispatcher.getSkinMap().put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        postMod(new EntityRenderersEvent.AddLayers(dispatcher.renderers, dispatcher.getSkinMap(), context, mc.getEntityModels()));
    }

    private void postMod(Event event) {
        for (IEventBus bus : modBuses) {
            bus.post(event);
        }
    }

    /**
     * The game's part on opening the world {@code name}: its server (a new one with one level, its
     * data and commands, or the one it was left with), and the player logged in with the data saved
     * in it, or fresh.
     */
    private void join(String name) {
        if (server != null) {
            out.println("in world " + world + ": leave first");
            return;
        }
        Save save = saves.get(name);
        world = name;
        if (save != null) {
            server = save.server();
            level = server.overworld();
        } else {
            startServer(name);
        }

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        server.setSingleplayerProfile(profile);
        player = new ServerPlayer(server, level, profile);
        if (save != null) player.load(save.player());
        player.connection = new ServerGamePacketListenerImpl(server, player);
        level.addFreshEntity(player);
        server.getPlayerList().placeNewPlayer(player);

        Connection connection = new Connection();
        connection.serverPlayer = player;
        Minecraft mc = Minecraft.getInstance();
        mc.connection = new ClientPacketListener(connection);
        mc.level = new ClientLevel(Level.OVERWORLD);
        clientPlayer = new LocalPlayer(mc.level, profile, mc.connection);
        mc.level.addEntity(clientPlayer);
        mc.player = clientPlayer;
        mc.singleplayerServer = server;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        out.println("world " + name + (save != null ? " opened" : " created") + "; Player logged in");
    }

    /**
     * Quitting to the title, as the game does: the player logs out and is saved into the world, the
     * client's level goes, the server stops, and the title screen's client ticks on.
     */
    private void leave() {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        saves.put(world, new Save(server, player.saveWithoutId(new CompoundTag())));
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        server.getPlayerList().getPlayers().remove(player);
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        mc.level = null;
        mc.player = null;
        mc.connection = null;
        mc.singleplayerServer = null;
        mc.hitResult = null;
        server = null;
        level = null;
        player = null;
        clientPlayer = null;
        tick(1);
        out.println("left world " + world);
    }

    /** A new world's server: one level, its data and commands, its save folder named {@code name}. */
    private void startServer(String name) {
        server = new MinecraftServer();
        server.setWorldPath(java.nio.file.Path.of(name));
        // A new world's server configs: Forge copies them from defaultconfigs/ into the world and loads them.
        loadConfigs("defaultconfigs", ModConfig.Type.SERVER);
        level = new ServerLevel(server, Level.OVERWORLD, 0L);
        server.addLevel(level);
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener listener : reload.getListeners()) {
            listener.reload(server.getResourceManager());
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.INTEGRATED, null));
    }

    /** Runs one action, prints what came back and returns it. */
    public String run(String line) {
        PrintStream printer = out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        out = new PrintStream(text, true, StandardCharsets.UTF_8);
        try {
            act(line);
        } finally {
            out = printer;
        }
        String result = text.toString(StandardCharsets.UTF_8);
        printer.print(result);
        return result;
    }

    private void act(String line) {
        String[] w = line.split("\\s+");
        ServerPlayer actor = player;
        int seen = player == null ? 0 : player.inbox.size();
        int packets = player == null ? 0 : player.connection.sent.size();
        LocalPlayer client = clientPlayer;
        int shown = client == null ? 0 : client.inbox.size();
        Screen screen = Minecraft.getInstance().screen;
        try {
            if (line.startsWith("/")) {
                CommandSourceStack source = new CommandSourceStack(server, level, player.position(), player, 4);
                int result = server.getCommands().performPrefixedCommand(source, line.substring(1));
                source.feedback.forEach(c -> out.println(c.getString()));
                out.println("result " + result);
            } else {
                verb(w);
            }
        } catch (Exception e) {
            out.println("failed: " + e);
        }
        if (player == null) return;     // at the title, after leaving a world
        syncClient();
        if (player != actor) {
            seen = 0;   // a respawn or a join: the new player's messages and packets so far
            packets = 0;
        }
        for (String message : player.inbox.subList(seen, player.inbox.size())) {
            out.println("> " + message);
        }
        // What the client shows by itself.
        for (String message : clientPlayer.inbox.subList(clientPlayer == client ? shown : 0, clientPlayer.inbox.size())) {
            out.println("> " + message);
        }
        for (Packet<?> packet : player.connection.sent.subList(packets, player.connection.sent.size())) {
            if (packet instanceof ClientboundSetTitleTextPacket title) out.println("[title] " + title.text().getString());
            if (packet instanceof ClientboundSetSubtitleTextPacket sub) out.println("[subtitle] " + sub.text().getString());
        }
        Screen now = Minecraft.getInstance().screen;
        if (now != screen) out.println("screen: " + (now == null ? "closed" : now.getClass().getSimpleName()));
    }

    private void verb(String[] w) {
        switch (w[0]) {
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "give" -> {
                ItemStack stack = stack(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
                player.getInventory().add(stack);
                out.println("gave " + w[1]);
            }
            case "hold" -> player.setItemInHand(InteractionHand.MAIN_HAND, stack(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1));
            case "wear" -> player.setItemSlot(EquipmentSlot.valueOf(w[1].toUpperCase()), stack(w[2], 1));
            case "use" -> use();
            case "release" -> player.releaseUsingItem();
            case "village" -> level.markVillage(new BlockPos(Integer.parseInt(w[1]), 0, Integer.parseInt(w[2])));
            case "useon" -> useOn(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])),
                    w.length > 4 ? Direction.valueOf(w[4].toUpperCase()) : Direction.UP);
            case "interact" -> interact(entity(w[1]));
            case "attack" -> attack(entity(w[1]));
            case "leave" -> leave();
            case "join" -> join(w[1]);
            case "key" -> {
                // "key NAME down" presses and keeps it held, "key NAME up" lets it go.
                boolean up = w.length > 2 && w[2].equals("up");
                if (!up) KeyMapping.press(w[1]);
                if (w.length > 2) KeyMapping.ALL.get(w[1]).setDown(!up);
                tick(1);
            }
            case "mouse" -> {
                // "mouse left|right|middle": a press, as the game's mouse handler reports it: Forge's
                // MouseButton.Pre (GLFW button 0/1/2, action 1 = press); unless it is canceled, the
                // game handles the press and Forge posts MouseButton.Post.
                // In the world, the mapping bound to the button is clicked and held through the tick,
                // then let go.
                int button = switch (w[1]) { case "left" -> 0; case "right" -> 1; case "middle" -> 2;
                    default -> throw new IllegalArgumentException("button " + w[1]); };
                var key = com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(button);
                boolean inWorld = Minecraft.getInstance().screen == null;
                if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.MouseButton.Pre(button, 1, 0))) {
                    out.println("mouse: taken");
                    inWorld = false;
                } else {
                    if (inWorld) {
                        KeyMapping.click(key);
                        KeyMapping.set(key, true);
                    }
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.MouseButton.Post(button, 1, 0));
                }
                tick(1);
                if (inWorld) KeyMapping.set(key, false);
            }
            case "spawn" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id(w[1]));
                Entity entity = type.create(level);
                entity.moveTo(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0.0F, 0.0F);
                if (entity instanceof Mob mob) {
                    mob.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), MobSpawnType.COMMAND, null);
                }
                level.addFreshEntity(entity);
                out.println("spawned " + entity.getId());
            }
            case "entities" -> {
                for (Entity e : level.getAllEntities()) {
                    out.printf("%d %s %.1f %.1f %.1f%s%n", e.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()),
                            e.getX(), e.getY(), e.getZ(), e instanceof LivingEntity l ? " health " + l.getHealth() : "");
                }
            }
            case "block" -> out.println(level.getBlockState(pos(w, 1)));
            case "fill" -> {
                // Terrain the game would have generated: a box of one block (e.g. a floor police can stand on).
                BlockState state = BuiltInRegistries.BLOCK.get(id(w[7])).defaultBlockState();
                int n = 0;
                for (BlockPos p : BlockPos.betweenClosed(pos(w, 1), pos(w, 4))) {
                    if (level.setBlock(p, state, 3)) n++;
                }
                out.println("filled " + n);
            }
            case "break" -> breakBlock(pos(w, 1));
            case "tp" -> {
                player.teleportTo(level, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), player.getYRot(), player.getXRot());
                out.printf("at %.1f %.1f %.1f%n", player.getX(), player.getY(), player.getZ());
            }
            case "count" -> {
                int n = 0;
                for (BlockPos p : BlockPos.betweenClosed(pos(w, 1), pos(w, 4))) {
                    if (!level.getBlockState(p).isAir()) n++;
                }
                out.println("blocks " + n);
            }
            case "slot" -> {
                player.containerMenu.clicked(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 0, ClickType.PICKUP, player);
                player.containerMenu.broadcastChanges();
            }
            case "close" -> player.closeContainer();
            case "respawn" -> respawn();
            case "screen" -> {
                Screen screen = Minecraft.getInstance().screen;
                out.println(screen == null ? "no screen" : "screen " + screen.getClass().getSimpleName());
                if (screen != null) {
                    for (int i = 0; i < screen.renderables.size(); i++) {
                        out.println(i + " " + (screen.renderables.get(i) instanceof AbstractWidget widget
                                ? widget.getMessage().getString() + (widget.active ? "" : " (inactive)")
                                : screen.renderables.get(i).getClass().getSimpleName()));
                    }
                }
            }
            case "click" -> {
                Screen screen = Minecraft.getInstance().screen;
                // The game draws the screen each frame, so what it lays out while drawing is there.
                screen.render(new GuiGraphics(), 0, 0, 0.0F);
                // Without a widget number, a click in the middle of the screen; "click X Y [BUTTON]":
                // a click at that point (button 0 left, 1 right), for screens that draw their own buttons.
                double[] at = w.length < 2 ? new double[] {screen.width / 2.0, screen.height / 2.0}
                        : w.length > 2 ? new double[] {Double.parseDouble(w[1]), Double.parseDouble(w[2])}
                        : screen.renderables.get(Integer.parseInt(w[1])) instanceof AbstractWidget widget
                        ? new double[] {widget.getX() + 1, widget.getY() + 1} : null;
                if (at != null) {
                    // The cursor moves there first, and the frame drawn then lights up what is under it.
                    screen.render(new GuiGraphics(), (int) at[0], (int) at[1], 0.0F);
                    screen.mouseClicked(at[0], at[1], w.length > 3 ? Integer.parseInt(w[3]) : 0);
                }
            }
            case "hud" -> {
                // One frame as the game draws it: its HUD's text is printed.
                Minecraft mc = Minecraft.getInstance();
                GuiGraphics.drawnText.clear();
                mc.gameRenderer.render(mc.getTimer(), true);
                GuiGraphics.drawnText.forEach(out::println);
            }
            default -> out.println("unknown action: " + w[0]);
        }
    }

    private void interact(Entity target) {
        if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target))) {
            out.println("interact: " + target.interact(player, InteractionHand.MAIN_HAND));
        }
    }

    private void attack(Entity target) {
        if (!MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target))) player.attack(target);
        if (target instanceof LivingEntity living) out.println("health " + living.getHealth());
    }

    /**
     * The game's handling of the attack, use and pick-block presses in the world, with the main
     * hand: Forge's {@code InteractionKeyMappingTriggered} first; a press that nothing took attacks
     * the entity looked at, or uses the item on the entity or block looked at, or in the air.
     */
    private void handleKeybinds(Minecraft mc) {
        while (mc.options.keyAttack.consumeClick()) {
            if (!triggered(0, mc.options.keyAttack) && mc.hitResult instanceof EntityHitResult hit) attack(hit.getEntity());
        }
        while (mc.options.keyUse.consumeClick()) {
            if (triggered(1, mc.options.keyUse)) continue;
            if (mc.hitResult instanceof EntityHitResult hit) interact(hit.getEntity());
            else if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) useOn(hit.getBlockPos(), hit.getDirection());
            else use();
        }
        while (mc.options.keyPickItem.consumeClick()) triggered(2, mc.options.keyPickItem);
    }

    /** Posts Forge's event for the press; true when a listener took it (canceled it). */
    private static boolean triggered(int button, KeyMapping key) {
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered(
                button, key, InteractionHand.MAIN_HAND));
    }

    /** Item use, on the client and then on the server, as a right-click in the air does. */
    private void use() {
        Minecraft mc = Minecraft.getInstance();
        mc.player.getMainHandItem().use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND))) return;
        InteractionResultHolder<ItemStack> result = player.getMainHandItem().use(level, player, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        out.println("use: " + result.getResult());
    }

    /**
     * The player breaking a block, as the game does: a block that can't be mined outside creative
     * (destroy time below 0) stays; else Forge's break event is posted, and unless it is canceled
     * the block is destroyed.
     */
    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            out.println("break: air");
        } else if (!player.isCreative() && state.getDestroySpeed(level, pos) < 0) {
            out.println("break: unbreakable");
        } else if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) {
            out.println("break: canceled");
        } else {
            level.destroyBlock(pos, !player.isCreative(), player);
            out.println("break: broken");
        }
    }

    /** A right-click on a block's face: the block's own use, else the held item's use on it. */
    private void useOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        InteractionResult result = level.getBlockState(pos).useWithoutItem(level, player, hit);
        if (!result.consumesAction() && !player.getMainHandItem().isEmpty()) {
            result = player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
        out.println("useon: " + result);
    }

    /**
     * The respawn screen's button, as the game's player list does it: a new player is made from the
     * old one (Forge's clone event), takes its place in the level, the player list and the
     * connection, and Forge's respawn event is posted.
     */
    private void respawn() {
        ServerPlayer old = player;
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile());
        fresh.connection = new ServerGamePacketListenerImpl(server, fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, old.isDeadOrDying()));
        old.remove(Entity.RemovalReason.DISCARDED);
        server.getPlayerList().getPlayers().replaceAll(p -> p == old ? fresh : p);
        level.addFreshEntity(fresh);
        Minecraft.getInstance().connection.getConnection().serverPlayer = fresh;
        player = fresh;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        out.println("respawned " + fresh.getId());
    }

    /** What the game's sync packets do: the client's player mirrors the server's. */
    private void syncClient() {
        clientPlayer.setPos(player.getX(), player.getY(), player.getZ());
        if (clientPlayer.getVehicle() != player.getVehicle()) clientPlayer.rideOnClient(player.getVehicle());
        clientPlayer.setYRot(player.getYRot());
        clientPlayer.setXRot(player.getXRot());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            clientPlayer.getInventory().setItem(i, player.getInventory().getItem(i).copy());
        }
        // The game's attribute sync: the client's armor carries the server's modifiers.
        var armor = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
        var mirror = clientPlayer.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
        mirror.getModifiers().forEach(mirror::removeModifier);
        armor.getModifiers().forEach(mirror::addTransientModifier);
    }

    private Entity entity(String ref) {
        Entity e = level.getEntity(Integer.parseInt(ref));
        if (e == null) throw new IllegalArgumentException("no entity " + ref);
        return e;
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(id(id)), count);
    }

    private static ResourceLocation id(String id) {
        return id.contains(":") ? ResourceLocation.parse(id) : ResourceLocation.fromNamespaceAndPath("sandevistan", id);
    }

    private static BlockPos pos(String[] w, int i) {
        return new BlockPos(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2]));
    }

    /** Runs the server and the client for {@code n} ticks, posting Forge's tick events around them. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (server != null) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Pre(server));
                for (ServerLevel l : server.getAllLevels()) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent.Pre(l));
                    l.tick();
                    MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent.Post(l));
                }
                server.tickServer();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(server));
                syncClient();
            }
            // The client's tick: what the player looks at, the screen or the world's presses, then
            // its level (its clock and its own player).
            Minecraft mc = Minecraft.getInstance();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Pre());
            if (mc.level != null) mc.gameRenderer.pick(1.0F);
            if (mc.screen != null) mc.screen.tick();
            else if (mc.level != null) handleKeybinds(mc);
            if (mc.level != null) mc.level.tick();
            mc.particleEngine.tick();
            mc.getSoundManager().tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
        }
    }
}
