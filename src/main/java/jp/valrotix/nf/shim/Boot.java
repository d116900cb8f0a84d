/*
 * Builds a NeoForge-style mod on top of Forge's Java mod loading context, one call per mod. The
 * first call also installs the game-bus bridges, once for the whole game. Every call then wraps
 * the Forge mod bus in a ShimBus, records a ModContainer in ModList, and bridges mod-bus events
 * into it. Next it creates the mod's entry class by reflection and registers static event
 * subscribers read from a bundled list, which is parsed once and cached. Finally it posts
 * FMLConstructModEvent on the shim bus, so that event comes after the constructor has run and the
 * subscribers are in place.
 */
package jp.valrotix.nf.shim;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.fml.ModContainer;
import jp.valrotix.nf.fml.ModList;
import jp.valrotix.nf.fml.event.lifecycle.FMLConstructModEvent;
import jp.valrotix.nf.neoforge.common.NeoForge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/** Constructs a NeoForge mod and registers its event subscribers. */
public final class Boot {

    public static final Logger LOG = ShimBus.LOG;
    /**
     * Set on the first construct call so Bridge and BridgeClient listeners go onto the Forge game
     * bus once, however many mods are constructed; it is only touched inside the synchronized
     * construct.
     */
    private static boolean gameBridged;
    /**
     * Null until subscribers() first runs; after that it holds the parsed rows, or an empty list
     * when the resource is missing or unreadable, and is never reread.
     */
    private static List<String[]> cachedSubscribers;

    private Boot() {}

    public static synchronized void construct(
            String modId, FMLJavaModLoadingContext ctx, String constructor) {
        ShimNetwork.init();
        if (!gameBridged) {
            gameBridged = true;
            Bridge.register(MinecraftForge.EVENT_BUS);
            if (FMLEnvironment.dist == Dist.CLIENT) {
                BridgeClient.register(
                        MinecraftForge.EVENT_BUS);
            }
        }

        IEventBus modBus = ctx.getModEventBus();
        ShimBus bus = new ShimBus(modId, modBus);
        ModContainer container = new ModContainer(modId, ctx.getContainer(),
                bus);
        ModList.add(container);
        ModBridge.register(modBus, bus);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ModBridgeClient.register(modBus, bus);
        }

        try {
            // The mod class is loaded and initialised through this class's loader, so its static
            // initialisers run before any constructor is tried.
            Class<?> cls = Class.forName(
                    constructor, true, Boot.class.getClassLoader());
            Object instance = null;
            // The first declared constructor whose parameters can all be supplied is used, and the
            // rest are ignored; a no-argument constructor also qualifies because the inner loop
            // never clears ok, while any unknown parameter type rejects the constructor. For
            // example, (IEventBus, Dist) gets {bus, FMLEnvironment.dist}.
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                Object[] args = new Object[params.length];
                boolean ok = true;
                for (int i = 0; i < params.length; i++) {
                    // This compares against the shim's own IEventBus, not the imported Forge
                    // IEventBus, so mods receive the ShimBus rather than the raw Forge mod bus.
                    if (params[i] == jp.valrotix.nf.bus.api.IEventBus.class) {
                        args[i] = bus;
                    } else if (params[i] == ModContainer.class) {
                        args[i] = container;
                    } else if (params[i] == Dist.class) {
                        args[i] = FMLEnvironment.dist;
                    } else {
                        ok = false;
                    }
                }
                if (ok) {
                    c.setAccessible(true);
                    instance = c.newInstance(args);
                    break;
                }
            }
            if (instance == null) {
                throw new IllegalStateException(
                        "no usable constructor in " + constructor);
            }
        } catch (ReflectiveOperationException ex) {
            // Taking the cause unwraps the InvocationTargetException from newInstance, so the
            // exception thrown by the mod's own constructor is what gets reported; the
            // IllegalStateException above is not reflective and passes through unwrapped.
            throw new RuntimeException(
                    "Failed to construct " + constructor,
                    ex.getCause() != null ? ex.getCause() : ex);
        }

        // Each row is modId;className;bus;sides: only rows for this mod whose sides field contains
        // the current dist name are used, and because the check is a substring test, a field such
        // as CLIENT,DEDICATED_SERVER matches on both sides.
        for (String[] row : subscribers()) {
            if (!row[0].equals(modId)
                    || !row[3].contains(FMLEnvironment.dist == Dist.CLIENT
                            ? "CLIENT" : "DEDICATED_SERVER")) {
                continue;
            }
            try {
                // A subscriber whose class fails to load or register is logged and skipped, so the
                // remaining subscribers still register; the bus field MOD selects this mod's bus
                // and any other value the game bus.
                Class<?> cls = Class.forName(
                        row[1], true, Boot.class.getClassLoader());
                ("MOD".equals(row[2]) ? bus : NeoForge.GAME)
                        .registerStatics(cls);
            } catch (Throwable t) {
                LOG.error("Failed to register event subscriber {}", row[1], t);
            }
        }

        // モッドバスに構築イベントを送る
        bus.post(new FMLConstructModEvent());
    }

    /**
     * Reads the subscriber list shared by all mods; blank lines and lines starting with # are
     * dropped after trimming.
     */
    private static synchronized List<String[]> subscribers() {
        if (cachedSubscribers != null) {
            return cachedSubscribers;
        }
        List<String[]> out = new ArrayList<>();
        try (InputStream in = Boot.class.getResourceAsStream(
                "/META-INF/nfshim/subscribers.txt")) {
            if (in != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        in, StandardCharsets.UTF_8));
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        // The limit of -1 keeps trailing empty fields, so a;b;; splits into four
                        // elements rather than two.
                        out.add(line.split(";", -1));
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Could not read the subscriber list", ex);
        }
        cachedSubscribers = out;
        return out;
    }
}
