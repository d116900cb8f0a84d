package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RenderHandEvent;
import jp.valrotix.nf.neoforge.client.event.ViewportEvent;
import jp.valrotix.sandevistan.PoliceCarEntity;
import jp.valrotix.sandevistan.extra.CameraBlock;
import jp.valrotix.sandevistan.phone.PhoneNet;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;

import org.lwjgl.glfw.GLFW;

/**
 * Multi-camera manager. Holding the activate key while aiming at a linked camera (a camera
 * block or a police car) swaps the view onto it; a short tap passes the key through to the
 * game. While viewing, the use key jumps to the aimed camera or steps to the next one, and the
 * mouse orbits the view around the camera's base heading.
 */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class CamClient {

    /** A linked camera: a camera block facing {@code face}, or — car >= 0 — a police car. */
    record Cam(BlockPos pos, net.minecraft.core.Direction face, long until, int car) {
        boolean isCar() { return car >= 0; }
        boolean same(Cam o) {
            // Car cams match on car id alone; block cams match on position alone, ignoring the
            // facing. For example, two links of car 5 at different positions are the same cam, and
            // a car cam never equals a block cam.
            return o != null && car >= 0 ? car == o.car : o != null && o.car < 0 && pos.equals(o.pos);
        }
    }

    static final List<Cam> CAMS = new ArrayList<>();
    static int idx;                         // index of the cam currently viewed
    static int held;                        // ticks the key has been held; negative = wait for release
    static ArmorStand eye;                  // client-only camera entity while viewing
    static Cam cur;                         // the cam currently viewed

    /** The activate key mapping, looked up by name. */
    static KeyMapping key;

    // Free-orbit look: the player's own rotation saved on entry, the look offset relative to the
    // camera's base heading, and the last player rotation used to compute mouse deltas.
    static float baseYaw, basePitch, lookYaw, lookPitch, lastPYaw, lastPPitch;
    static boolean locked;          // the view stays open without holding the key (use key or sneak leaves)
    static boolean pendingLock;     // a pick was sent: lock once the picked cam appears
    static BlockPos pickPos;        // camera block of the pending pick, or null
    static int pickCar = -1;        // car id of the pending pick, or -1
    static long pickAt;             // game time the pending pick was sent
    static boolean keyWasDown;      // whether the activate key was down last tick

    /** Server→client: (re)register a camera for {@code ticks} ticks. A negative {@code code}
     *  encodes a car id ({@code -1 - code}); otherwise it is the camera block's facing. */
    public static void link(BlockPos pos, int code, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        // With no level the entry expires at 0, so live() drops it on its first run.
        long until = mc.level != null ? mc.level.getGameTime() + ticks : 0;
        // Car ids are sent as negative codes: code -1 is car 0 and code -6 is car 5. Codes 0 and
        // up are 2D facing values.
        Cam c = code < 0
                ? new Cam(pos, net.minecraft.core.Direction.NORTH, until, -1 - code)
                : new Cam(pos, net.minecraft.core.Direction.from2DDataValue(code), until, -1);
        CAMS.removeIf(x -> x.same(c)); // re-linking refreshes in place
        CAMS.add(c);
        // adopt our own jump or pick once its server-synced cam actually appears
        boolean mine = (c.isCar() ? c.car == pendingCar : pos.equals(pendingJump)) && eye != null;
        boolean picked = pendingLock && (c.isCar() ? c.car == pickCar : pos.equals(pickPos))
                && mc.level != null && mc.level.getGameTime() - pickAt <= ARRIVE_WINDOW;
        if (mine || picked) {
            arrived = c; arrivedJump = mine;
            arrivedAt = mc.level != null ? mc.level.getGameTime() : 0;
            pendingJump = null; pendingCar = -1;
            // A jump match leaves pendingLock set, so a pending pick can still lock a later cam.
            if (!mine) pendingLock = false;
            enterArrived(mc);
        }
    }

    /** Ticks to keep a take-over waiting for its cam to become live before giving up. */
    private static final long ARRIVE_WINDOW = 40;
    /** A take-over waiting for its cam to become live. */
    static Cam arrived;
    /** Which waiting take-over: true = jump within the open view; false = lock a fresh view. */
    static boolean arrivedJump;
    static long arrivedAt;

    /** Materialise the armed take-over once its cam is live. Called from link() and every tick,
     *  since the cam may not pass live() yet at the moment it links. */
    static void enterArrived(Minecraft mc) {
        if (arrived == null || mc.level == null || mc.player == null) return;
        // the cam never showed up in time: drop the take-over
        if (mc.level.getGameTime() - arrivedAt > ARRIVE_WINDOW) { arrived = null; return; }
        List<Cam> live = live(mc);
        Cam c = find(live, arrived);
        if (c == null) return; // not live yet — leave it armed
        arrived = null;
        idx = live.indexOf(c);
        if (arrivedJump) {
            // the view is already open: snap to the fresh cam
            if (eye == null) return;
            place(mc, c);
            announce(mc, live);
            mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.6f);
            return;
        }
        // entering from the world: remember the player's facing so it can be restored on exit
        locked = true; // stays open until the key is pressed or the player sneaks
        // The eye may already exist. In that case the facing saved when the view first opened is
        // kept.
        if (eye == null) {
            eye = new ArmorStand(net.minecraft.world.entity.EntityType.ARMOR_STAND, mc.level);
            eye.setInvisible(true);
            baseYaw = lastPYaw = mc.player.getYRot();
            basePitch = lastPPitch = mc.player.getXRot();
        }
        place(mc, c);
        mc.setCameraEntity(eye);
        announce(mc, live);
    }

    static void announce(Minecraft mc, List<Cam> live) {
        if (cur != null && cur.isCar()) {
            mc.player.displayClientMessage(
                    Component.translatable("message.sandevistan.car_view"), true);
            return;
        }
        mc.player.displayClientMessage(
                Component.translatable(locked ? "message.sandevistan.camera_view_locked"
                        : "message.sandevistan.camera_view", idx + 1, live.size()), true);
    }

    /** The police car behind this cam, or null when it is not a car cam, not in the client
     *  world, dead or crushed. */
    static PoliceCarEntity carOf(Minecraft mc, Cam c) {
        if (c == null || !c.isCar() || mc.level == null) return null;
        return mc.level.getEntity(c.car) instanceof PoliceCarEntity p && p.isAlive() && !p.crushed()
                ? p : null;
    }

    /** The nearest live police car whose slightly inflated hitbox the segment a→b hits before
     *  any wall, skipping {@code ignoreId} and the car the player rides. */
    static PoliceCarEntity carOnLine(Minecraft mc, Vec3 a, Vec3 b, int ignoreId) {
        BlockHitResult wall = mc.level.clip(new ClipContext(a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // Adding 0.5 to the squared wall distance lets a car touching the wall still count. For
        // example, a wall at distance 10 allows hits up to a squared distance of 100.5.
        double wallSq = wall.getType() == HitResult.Type.MISS
                ? a.distanceToSqr(b) : a.distanceToSqr(wall.getLocation()) + 0.5;
        PoliceCarEntity best = null;
        // Starting the best distance at the wall distance rejects every car behind the wall.
        double bestSq = wallSq;
        for (PoliceCarEntity car : mc.level.getEntitiesOfClass(PoliceCarEntity.class,
                new AABB(a, b).inflate(2.0))) {
            if (car.getId() == ignoreId || !car.isAlive() || car.crushed()
                    || car == mc.player.getVehicle()) continue;
            var h = car.getBoundingBox().inflate(0.15).clip(a, b);
            if (h.isPresent() && a.distanceToSqr(h.get()) < bestSq) {
                bestSq = a.distanceToSqr(h.get());
                best = car;
            }
        }
        return best;
    }

    static PoliceCarEntity aimedCar(Minecraft mc, net.minecraft.world.entity.Entity eyeLike, double reach) {
        Vec3 a = eyeLike.getEyePosition(1f);
        Vec3 b = a.add(eyeLike.getViewVector(1f).scale(reach));
        // When looking from the eye on a car, skip that car so the ray doesn't hit the car the eye
        // sits on.
        return carOnLine(mc, a, b, cur != null && cur.isCar() && eyeLike == eye ? cur.car : -1);
    }

    /** While scanning from the player's own view: a use-click on a camera block or an aimed
     *  police car asks the server to link it, and the view locks onto it once it arrives. */
    static void scanClick(Minecraft mc) {
        if (eye != null || !ScanClient.isScanning() || mc.screen != null) return;
        var hit = mc.hitResult;
        if (hit instanceof net.minecraft.world.phys.BlockHitResult bh
                && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && mc.level.getBlockState(bh.getBlockPos()).getBlock() instanceof jp.valrotix.sandevistan.extra.CameraBlock) {
            boolean pressed = false;
            while (mc.options.keyUse.consumeClick()) pressed = true;
            // Use clicks are consumed only when aiming at a camera block. Several queued clicks
            // count as one request.
            if (!pressed) return;
            pendingLock = true;
            pickPos = bh.getBlockPos().immutable(); pickCar = -1; pickAt = mc.level.getGameTime();
            PhoneClient.send(8, 0);
            return;
        }
        PoliceCarEntity car = aimedCar(mc, mc.player, 40.0);
        if (car == null) return;
        boolean pressed = false;
        while (mc.options.keyUse.consumeClick()) pressed = true;
        if (!pressed) return;
        pendingLock = true; // the view engages once the car links back
        pickPos = null; pickCar = car.getId(); pickAt = mc.level.getGameTime();
        PhoneClient.send(17, car.getId());
    }

    /** The listed cam the entity is looking at: an aimed car first, else an aimed camera block
     *  (other than the one currently viewed through). Null = nothing aimed. */
    static Cam aimedCam(Minecraft mc, net.minecraft.world.entity.Entity eyeLike, List<Cam> live) {
        Vec3 a = eyeLike.getEyePosition(1f);
        Vec3 b = a.add(eyeLike.getViewVector(1f).scale(64));
        PoliceCarEntity car = aimedCar(mc, eyeLike, 64);
        if (car != null)
            for (Cam c : live) if (c.car == car.getId()) return c;
        net.minecraft.world.phys.BlockHitResult bh = mc.level.clip(new ClipContext(a, b,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        if (bh.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return null;
        for (Cam c : live)
            if (!c.isCar() && c.pos.equals(bh.getBlockPos()) && !(cur != null && eyeLike == eye && c.same(cur))) return c;
        return null;
    }

    /** Tell the server which camera is being viewed (or none). Cars are sent by entity id,
     *  blocks by position hash. */
    static void tellServer(Cam c) {
        if (c != null && c.isCar())
            PhoneClient.send(18, c.car);
        else
            PhoneClient.send(15, c == null ? Integer.MIN_VALUE : c.pos.hashCode());
    }

    /** Camera block requested by a jump, adopted once it links. */
    static net.minecraft.core.BlockPos pendingJump;
    /** Car requested by a jump, adopted once its cam links. */
    static int pendingCar = -1;
    /** Scripted drive input (0..8, forward/strafe packed base 3); -1 = read the keyboard. */
    public static int scripted = -1;
    /** The cam aimed at when the key press started. */
    static Cam pick;

    /** A camera block the eye is aiming at that is not the current cam, or null. */
    static BlockPos aimedCameraBlock(Minecraft mc) {
        Vec3 a = eye.getEyePosition(1f);
        Vec3 b = a.add(eye.getViewVector(1f).scale(64));
        BlockHitResult bh = mc.level.clip(new ClipContext(a, b,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        // This needs cur set, which the tick guarantees before calling it.
        if (bh.getType() == HitResult.Type.BLOCK && (cur.isCar() || !bh.getBlockPos().equals(cur.pos)))
            return mc.level.getBlockState(bh.getBlockPos()).getBlock() instanceof CameraBlock
                    ? bh.getBlockPos().immutable() : null;
        return null;
    }

    static Cam find(List<Cam> live, Cam c) {
        for (Cam x : live) if (x.same(c)) return x;
        return null;
    }

    /** Raw key state straight from GLFW, independent of the key mapping's held flag. */
    static boolean raw(Minecraft mc, KeyMapping km) {
        com.mojang.blaze3d.platform.InputConstants.Key k = km.getKey();
        long win = mc.getWindow().getWindow();
        if (k.getType() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE)
            return GLFW.glfwGetMouseButton(win, k.getValue()) == GLFW.GLFW_PRESS;
        // A negative key code is never passed to GLFW, so such a key reads as up.
        return k.getType() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM
                && k.getValue() >= 0 && InputConstants.isKeyDown(win, k.getValue());
    }

    /** Car view: send the movement keys as the car's drive input, then clear them so the player
     *  doesn't move. An attack click sends the car action. */
    static void driveCar(Minecraft mc) {
        var gs = mc.options;
        // This reads GLFW rather than isDown(), because driveCar forces these mappings up every
        // tick and their own flags would read false.
        int f = (raw(mc, gs.keyUp) ? 1 : 0) - (raw(mc, gs.keyDown) ? 1 : 0);
        int s = (raw(mc, gs.keyLeft) ? 1 : 0) - (raw(mc, gs.keyRight) ? 1 : 0);
        // Scripted input unpacks as forward = value / 3 - 1 and strafe = value % 3 - 1. For
        // example, 7 gives forward 1 and strafe 0.
        if (scripted >= 0) { f = scripted / 3 - 1; s = scripted % 3 - 1; }
        // With a screen open, the car is sent the neutral input.
        if (mc.screen != null) { f = 0; s = 0; }
        // This packs into 0..8, and 4 means no input. For example, forward 1 with strafe -1 sends
        // 6.
        PhoneClient.send(19, (f + 1) * 3 + (s + 1));
        // clear the travel keys so the player body stays still
        gs.keyUp.setDown(false);
        gs.keyDown.setDown(false);
        gs.keyLeft.setDown(false);
        gs.keyRight.setDown(false);
        gs.keyJump.setDown(false);
        gs.keySprint.setDown(false);
        boolean click = false;
        while (gs.keyAttack.consumeClick()) click = true;
        if (click) {
            PhoneClient.send(20, 0);
            mc.player.playSound(SoundEvents.BEACON_DEACTIVATE, 0.6f, 1.8f);
        }
    }

    /** Point the eye at the cam's base heading plus the look offset; {@code snap} also resets the
     *  previous rotation so the renderer doesn't interpolate the change. */
    static void aim(Cam c, boolean snap) {
        float yaw = baseYaw(c, 1f) + lookYaw;
        float oldY = eye.getYRot(), oldX = eye.getXRot();
        eye.setYRot(yaw); eye.setYHeadRot(yaw); eye.setXRot(lookPitch);
        eye.yRotO = snap ? yaw : oldY; eye.yHeadRotO = snap ? yaw : oldY; eye.xRotO = snap ? lookPitch : oldX;
    }

    /** Move the eye onto the given cam and reset the look offset. Block cams place the eye just
     *  in front of the block's face. */
    static void place(Minecraft mc, Cam c) {
        boolean carWasOn= cur != null && cur.isCar();
        cur = c;
        // leaving a car for a camera block: release the held movement keys
        if (carWasOn && !c.isCar()) KeyMapping.setAll();
        if (c.isCar()) {
            followCar(mc, 1f, true);
            lookYaw = 0; lookPitch = 12; aim(c, true);
            tellServer(c);
            return;
        }
        // The eye sits 0.7 blocks from the block centre along its facing, which is 0.2 blocks in
        // front of the face.
        double x = c.pos.getX() + 0.5 + c.face.getStepX() * 0.7;
        double z = c.pos.getZ() + 0.5 + c.face.getStepZ() * 0.7;
        // The eye height is subtracted so the eye itself sits at the block's centre height.
        eye.moveTo(x, c.pos.getY() + 0.5 - eye.getEyeHeight(), z, c.face.toYRot(), 28f);
        // The old position is set so the renderer doesn't sweep in from the previous spot.
        eye.xo = eye.getX(); eye.yo = eye.getY(); eye.zo = eye.getZ();
        lookYaw = 0; lookPitch = 28; aim(c, true);
        tellServer(c);
    }

    /** Put the eye just above the viewed police car's roof, interpolated by {@code pt}. */
    static void followCar(Minecraft mc, float pt, boolean snap) {
        PoliceCarEntity car = carOf(mc, cur);
        if (car == null || eye == null) return;
        double x = Mth.lerp(pt, car.xo, car.getX());
        // This puts the eye 0.35 blocks above the car's hitbox top.
        double y = Mth.lerp(pt, car.yo, car.getY()) + car.getBbHeight() + 0.35 - eye.getEyeHeight();
        double z = Mth.lerp(pt, car.zo, car.getZ());
        // position only — the orientation comes from the free orbit
        eye.setPos(x, y, z);
        eye.xo = eye.xOld = x;
        eye.yo = eye.yOld = y;
        eye.zo = eye.zOld = z;
    }

    static float baseYaw(Cam c, float pt) {
        if (c.isCar()) {
            PoliceCarEntity car = carOf(Minecraft.getInstance(), c);
            // A car that is gone gives a base heading of 0.
            return car == null ? 0f : Mth.rotLerp(pt, car.yRotO, car.getYRot());
        }
        return c.face.toYRot();
    }

    /** Cams that are unexpired and within 96 blocks; car cams also need a live car. Expired
     *  entries are dropped from {@link #CAMS}. */
    static java.util.List<Cam> live(Minecraft mc) {
        long now = mc.level.getGameTime();
        // Expired entries are removed from CAMS itself, not just left out of the result.
        CAMS.removeIf(x -> now >= x.until);
        java.util.List<Cam> out = new java.util.ArrayList<>();
        for (Cam x : CAMS) {
            if (x.isCar()) {
                PoliceCarEntity car = carOf(mc, x);
                // Both checks compare squared distances against 96 × 96 = 9216.
                if (car != null && car.distanceToSqr(mc.player) < 96 * 96) out.add(x);
                continue;
            }
            if (mc.player.blockPosition().distSqr(x.pos) < 96 * 96) out.add(x);
        }
        return out;
    }

    static void stopView(Minecraft mc) {
        if (eye == null) return;
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
            // Setting both the current and old rotation restores the saved facing without an
            // interpolated sweep.
            mc.player.setYRot(baseYaw); mc.player.setXRot(basePitch);
            mc.player.yRotO = baseYaw; mc.player.xRotO = basePitch;
        }
        boolean wasCar = cur != null && cur.isCar();
        eye = null; cur = null;
        tellServer(null);
        if (wasCar) KeyMapping.setAll(); // leaving a car view: release the held movement keys
    }

    private CamClient() {}

    // -- Client events -----------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world clears everything. The camera entity is not switched back here.
        if (mc.level == null || mc.player == null) { CAMS.clear(); eye = null; return; }
        scanClick(mc);
        if (key == null)
            for (KeyMapping k : mc.options.keyMappings)
                if ("key.sandevistan.activate".equals(k.getName())) key = k;
        if (key != null) {
            boolean d = key.isDown();
            // key kept held with no cams and no view: drop the queued clicks
            if (keyWasDown && d && eye == null && CAMS.isEmpty())
                while (key.consumeClick()) { }
            keyWasDown = d;
        }
        enterArrived(mc); // a take-over may be waiting for its cam
        List<Cam> live = live(mc);
        if (live.isEmpty()) { stopView(mc); held = 0; locked = false; return; }
        if (key == null) {
            for (KeyMapping k : mc.options.keyMappings)
                if ("key.sandevistan.activate".equals(k.getName())) key = k;
            if (key == null) return;
        }
        // before a press starts, remember which cam the player is aiming at
        if (eye == null && !locked && held == 0) {
            pick = aimedCam(mc, mc.player, live);
            // This returns before the key's clicks are consumed, so the game still receives them.
            if (pick == null) return; // nothing aimed at — leave the key to the game
        }
        // a locked view closes on a key press or sneaking
        int shClick = 0; while (key.consumeClick()) shClick = 1;
        if (locked && (shClick == 1 || mc.options.keyShift.isDown())) {
            // held = -1000 makes the tick wait for a release, so the same press cannot reopen the
            // view.
            locked = false; stopView(mc); held = -1000; return;
        }
        // A locked view stays active with the key up. A held view needs the key down and no screen
        // open.
        boolean active = (locked && eye != null) || (key.isDown() && mc.screen == null);
        // a short tap released before the view opened: give the click back to the game
        if (!active && held > 0 && held < 6 && eye == null)
            KeyMapping.click(key.getKey());
        // held<0: wait until the key is released. Otherwise count consecutive ticks the key is down.
        if (held < 0 && !key.isDown()) held = 0;
        if (held >= 0) held = active ? held + 1 : 0;
        // held long enough: open the view on the aimed cam
        if (held >= 6 && eye == null) {
            eye = new ArmorStand(net.minecraft.world.entity.EntityType.ARMOR_STAND, mc.level);
            eye.setInvisible(true);
            baseYaw = lastPYaw = mc.player.getYRot();
            basePitch = lastPPitch = mc.player.getXRot();
            Cam pc = pick != null ? find(live, pick) : null;
            // If the aimed cam left the list during the hold, the open is abandoned and the tick
            // waits for a release.
            if (pc == null) { eye = null; held = -1000; return; }
            idx = live.indexOf(pc);
            place(mc, pc);
            mc.setCameraEntity(eye);
            announce(mc, live);
        }
        if (eye == null) return;
        if (!active) { stopView(mc); return; }
        // the viewed cam is gone: close the view and wait for the key to be released
        if (cur == null || find(live, cur) == null) { locked = false; stopView(mc); held = -1000; return; }
        // use key: switch to the aimed cam, request an aimed camera block or car, or step to
        // the next cam in the list
        int clicks = 0; while (mc.options.keyUse.consumeClick()) clicks = 1;
        if (clicks == 1) {
            Cam nx = aimedCam(mc, eye, live);
            // The order of preference is a listed cam, then an unlisted camera block, then a car,
            // then the next cam in the list.
            net.minecraft.core.BlockPos camBlock = nx == null ? aimedCameraBlock(mc) : null;
            PoliceCarEntity vehicle = nx == null && camBlock == null ? aimedCar(mc, eye, 40) : null;
            if (nx == null && camBlock != null) {
                // the server takes the block as an offset from the player's position
                pendingJump = camBlock;
                net.minecraft.core.BlockPos ofs = camBlock.subtract(mc.player.blockPosition());
                PhoneClient.send(16, PhoneNet.packOffset(ofs.getX(), ofs.getY(), ofs.getZ()));
            } else if (vehicle != null) {
                pendingCar = vehicle.getId();
                PhoneClient.send(17, vehicle.getId());
            } else if (nx == null && live.size() > 1) {
                // cur was confirmed present above, so its index is valid. With a single cam,
                // nothing happens.
                nx = live.get((live.indexOf(find(live, cur)) + 1) % live.size()); // nothing aimed → next
            }
            if (nx != null) {
                idx = live.indexOf(nx);
                place(mc, nx);
                announce(mc, live);
                mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.6f);
            }
        }
        if (cur.isCar()) {
            driveCar(mc);
            followCar(mc, 1f, false);
        }
        // swallow attack clicks while viewing
        while (mc.options.keyAttack.consumeClick()) { }
        // turn the player's rotation change into the look offset, then restore the player's rotation
        float cdy = Mth.wrapDegrees(mc.player.getYRot() - lastPYaw);
        float cdp = mc.player.getXRot() - lastPPitch;
        lookYaw = Mth.clamp(lookYaw + cdy, -85f, 85f);
        lookPitch = Mth.clamp(lookPitch + cdp, -40f, 80f);
        // Resetting the player to the saved facing each tick means the next delta measures only
        // new mouse motion.
        mc.player.setYRot(baseYaw); mc.player.setXRot(basePitch);
        lastPYaw = baseYaw; lastPPitch = basePitch;
        aim(cur, false);
    }

    /** Per-frame camera angles while viewing: orbit by {@link #lookYaw}/{@link #lookPitch}
     *  around the cam's base heading, following the car when viewing from one. */
    @SubscribeEvent
    public static void frame(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (eye == null || mc.player == null || cur == null) return;
        // This relies on lastPYaw and lastPPitch equalling the saved base rotation, which entry
        // and the tick handler keep true. The per-frame delta is therefore measured against that
        // base.
        float cdy = Mth.wrapDegrees(mc.player.getYRot() - lastPYaw);
        float cdp = mc.player.getXRot() - lastPPitch;
        lookYaw = Mth.clamp(lookYaw + cdy, -85f, 85f);
        lookPitch = Mth.clamp(lookPitch + cdp, -40f, 80f);
        mc.player.setYRot(baseYaw); mc.player.setXRot(basePitch);
        // Old rotations are reset too, so the player's interpolated rotation doesn't drift between
        // frames.
        mc.player.yRotO = baseYaw; mc.player.xRotO = basePitch;
        float pt = (float) event.getPartialTick();
        // Snapping here keeps the eye exactly on the car's interpolated position for this frame,
        // without a second interpolation.
        if (cur.isCar()) followCar(mc, pt, true);
        float yaw = baseYaw(cur, pt) + lookYaw;
        eye.setYRot(yaw); eye.yRotO = yaw; eye.setYHeadRot(yaw); eye.yHeadRotO = yaw;
        eye.setXRot(lookPitch); eye.xRotO = lookPitch;
        event.setYaw(yaw); event.setPitch(lookPitch);
    }

    /** Hide the player's hands while viewing through a camera. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        if (eye != null) event.setCanceled(true);
    }

    /** True while the camera is swapped onto the client eye. */
    public static boolean viewing() { return eye != null; }
}
