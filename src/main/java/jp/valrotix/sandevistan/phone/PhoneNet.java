/*
 * Carries the phone's traffic between client and server. The client sends an Action made of a code
 * and an int argument, and act runs it on the server thread; most codes finish with a Sync of the
 * story state so the phone redraws. It also runs remote camera viewing. Hacking or hopping to a
 * camera stores a time-limited Link in LINKS and sends a CamLink so the client shows the feed.
 * camView then picks one link into VIEW, and viewpoint rechecks that link on each read and drops
 * it once it expires, is too far or the camera is gone. Camera and car views are kept exclusive by
 * clearing one before entering the other.
 */
package jp.valrotix.sandevistan.phone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.nf.neoforge.network.registration.PayloadRegistrar;
import jp.valrotix.sandevistan.Gigs;
import jp.valrotix.sandevistan.city.CityGen;
import jp.valrotix.sandevistan.client.CamClient;
import jp.valrotix.sandevistan.client.PhoneClient;
import jp.valrotix.sandevistan.eddies.Eddies;
import jp.valrotix.sandevistan.extra.CameraBlock;
import jp.valrotix.sandevistan.extra.CarHack;
import jp.valrotix.sandevistan.extra.CarKeyItem;
import jp.valrotix.sandevistan.extra.Cars;
import jp.valrotix.sandevistan.extra.Lifepath;
import jp.valrotix.sandevistan.extra.RelicCapri;
import jp.valrotix.sandevistan.extra.Story;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 手機 ⇄ 伺服器的網路封包。按鈕回送 {@link Action}，由伺服器處理，
 * 多數動作處理後再回傳 {@link Sync} 重繪。
 */
public final class PhoneNet {

    /* 動作代碼 */
    public static final int SYNC = 0, ACCEPT = 1, ABANDON = 2, BUY = 3, CALL = 4, LOST = 5,
            TRAVEL = 6, TAP = 7, CAMHACK = 8, LIFEPATH = 9,
            GIG_ACCEPT = 10, GIG_DECLINE = 11, GIG_ABANDON = 12, NOTIFY = 13, LIFEPATH_OPEN = 14,
            CAMVIEW = 15, CAMHOP = 16, CARHACK = 17, CARVIEW = 18, CARDRIVE = 19, CARWRECK = 20,
            NEURO = 21;
    /**
     * Sentinel argument for CAMVIEW that means leave the camera view instead of entering one.
     */
    public static final int CAM_LEAVE = Integer.MIN_VALUE;

    private PhoneNet() {}

    /** 註冊手機相關封包。 */
    public static void register(PayloadRegistrar registrar) {
        // Work is enqueued so the action runs on the server thread. It is ignored unless the
        // sender is a ServerPlayer.
        registrar.playToServer(Action.TYPE, Action.STREAM_CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp)
                        act(sp, payload.action(), payload.arg());
                }));

        registrar.playToClient(Sync.TYPE, Sync.STREAM_CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> PhoneClient.apply(payload.tag())));

        registrar.playToClient(CamLink.TYPE, CamLink.STREAM_CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> CamClient.link(payload.pos(), payload.facing(), payload.ticks())));
    }

    static void act(ServerPlayer sp, int action, int arg) {
        CompoundTag story = sp.getPersistentData();
        // Branches that return skip the closing Sync. Every other code reaches sync below,
        // including SYNC itself (handled by default) and any unknown code.
        switch (action) {
            case ACCEPT -> { if (!story.getBoolean("sandevistan.story_on")) Story.use(sp, false); }
            case ABANDON -> { if (story.getBoolean("sandevistan.story_on")) Story.use(sp, true); }
            case BUY -> buy(sp, arg);
            case CALL -> {
                // CALL works only for a valid model whose bit is set in the owned mask. For
                // example, arg 2 needs the bit 1L << 2 (value 4) in cars_owned; that model then
                // becomes current and is summoned.
                if (Cars.valid(arg) && (story.getLong("sandevistan.cars_owned") & (1L << arg)) != 0L) {
                    story.putInt("sandevistan.car_model", arg);
                    CarKeyItem.summon(sp, arg);
                }
            }
            case LOST -> Story.lostPhone(sp);
            case TRAVEL -> CityGen.fastTravel(sp, arg);
            case TAP -> { CityGen.tapTerminal(sp); return; }
            case CAMHACK -> { camHack(sp); return; }       // 黑進視線所指的鏡頭
            case LIFEPATH -> { Lifepath.pick(sp, arg); return; }
            case GIG_ACCEPT -> Gigs.acceptOffer(sp, arg);
            case GIG_DECLINE -> Gigs.declineOffer(sp, arg);
            case GIG_ABANDON -> Gigs.abandonGig(sp, arg);
            case NOTIFY -> {
                // 切換通知靜音，存在 persistentData。
                boolean off = !story.getBoolean("sande_notify_off");
                story.putBoolean("sande_notify_off", off);
                sp.displayClientMessage(Component.translatable(off
                        ? "phone.sandevistan.notify.off_msg"
                        : "phone.sandevistan.notify.on_msg")
                        .withStyle(off ? ChatFormatting.GRAY : ChatFormatting.GREEN), false);
            }
            case LIFEPATH_OPEN -> { Lifepath.reopen(sp); return; } // 重新打開生命路徑選單，不回傳 Sync
            case CAMVIEW -> { camView(sp, arg); return; }
            case CAMHOP -> { camHop(sp, arg); return; }
            case CARHACK -> { CarHack.hack(sp, arg); return; }
            // The camera view is cleared first so a player never holds a camera view and a car
            // view at once.
            case CARVIEW -> { VIEW.remove(sp.getUUID()); CarHack.view(sp, arg); return; }
            case CARDRIVE -> { CarHack.drive(sp, arg); return; }
            case CARWRECK -> { CarHack.wreck(sp); return; }
            case NEURO -> { RelicCapri.key(sp); return; }
            default -> {}
        }
        sync(sp);
    }

    /** 買車：遊牧者打七五折；扣款成功後登記擁有、設為目前車款並召喚。 */
    static void buy(ServerPlayer sp, int model) {
        CompoundTag story = sp.getPersistentData();
        // Invalid models and models already owned are ignored with no charge and no message.
        if (!Cars.valid(model) || (story.getLong("sandevistan.cars_owned") & (1L << model)) != 0L) return;
        // The nomad discount multiplies before dividing, using integer division. For example, a
        // price of 10001 becomes 30003 / 4 = 7500.
        long price = Lifepath.is(sp, "nomad") ? Cars.PRICE[model] * 3L / 4L : Cars.PRICE[model];
        // Ownership is recorded only after the spend succeeds, so a failed purchase changes no
        // state.
        if (!Eddies.spend(sp, price)) {
            sp.displayClientMessage(Component.translatable("phone.sandevistan.no_money")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        story.putLong("sandevistan.cars_owned", story.getLong("sandevistan.cars_owned") | (1L << model));
        story.putInt("sandevistan.car_model", model);
        sp.sendSystemMessage(Component.translatable("phone.sandevistan.bought",
                Component.translatable("car.sandevistan." + Cars.IDS[model]), price)
                .withStyle(ChatFormatting.GOLD));
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
                0.7F, 1.4F);
        CarKeyItem.summon(sp, model);
    }

    /** 黑進鏡頭後連線維持的 tick 數（60 秒）。 */
    private static final int HACK_LINK_TICKS = 20 * 60;

    static void camHack(ServerPlayer sp) {
        // The pick reaches up to 32 blocks along the look direction, ignoring fluids. Anything but
        // a hit on a camera block ends the action.
        var hit = sp.pick(32.0, 1.0F, false);
        if (!(hit instanceof BlockHitResult bhr)
                || hit.getType() != HitResult.Type.BLOCK) return;
        ServerLevel level = sp.serverLevel();
        BlockPos pos = bhr.getBlockPos();
        BlockState st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof CameraBlock)) return;
        // An active camera is quickhacked on the spot. An idle camera is linked for
        // HACK_LINK_TICKS instead.
        if (st.getValue(CameraBlock.ACTIVE)) {
            CameraBlock.quickhack(sp, level, pos, st); // 啟動中的鏡頭直接快速駭入
            return;
        }
        // 待機中的鏡頭：連線進去觀看
        camLink(sp, pos, st.getValue(CameraBlock.FACING), HACK_LINK_TICKS);
    }

    /* ---------- 攝影機遠端觀看 ---------- */

    record Link(BlockPos pos, Direction face, long until) {}

    /**
     * Per player, every linked camera is stored under its position's hashCode, which is the arg
     * the client later sends to camView. A new link to the same spot replaces the old one and its
     * expiry.
     */
    private static final Map<UUID, Map<Integer, Link>> LINKS = new HashMap<>();
    /**
     * The single link each player is currently viewing through, if any.
     */
    private static final Map<UUID, Link> VIEW = new HashMap<>();

    /**
     * 進入/離開攝影機視角。{@code arg} 為鏡頭位置的 hashCode（即 {@link #LINKS} 的鍵）；
     * 連線過期或距離超過 96 格則不進入。{@code CAM_LEAVE} 只拔掉視角。
     */
    static void camView(ServerPlayer sp, int arg) {
        // This runs for every arg, including CAM_LEAVE, before the camera view changes.
        CarHack.leave(sp); // 同一玩家一次只駕一個視角
        if (arg == CAM_LEAVE) {
            VIEW.remove(sp.getUUID());
        } else {
            Link l = LINKS.getOrDefault(sp.getUUID(), Map.of()).get(arg);
            // A stored link is used only while the game time is before its expiry and the camera
            // is within 96 blocks (squared distance up to 9216). Otherwise any current view is
            // cleared.
            if (l != null && sp.serverLevel().getGameTime() < l.until()
                    && !(l.pos().distSqr(sp.blockPosition()) > 96 * 96)) {
                VIEW.put(sp.getUUID(), l);
            } else {
                VIEW.remove(sp.getUUID());
            }
        }
    }

    /** 把相對玩家的偏移（各軸 -128..127）打包成一個 int，供 {@link #camHop} 使用。 */
    public static int packOffset(int dx, int dy, int dz) {
        // Each axis is offset by 128 and masked to 8 bits. For example, (-3, 1, 10) packs to
        // 125<<16 | 129<<8 | 138 = 8225162. Values outside -128..127 wrap around.
        return (((dx + 128) & 0xFF) << 16) | (((dy + 128) & 0xFF) << 8) | ((dz + 128) & 0xFF);
    }

    /** 從目前視點跳到 {@code arg}（{@link #packOffset}）所指、64 格內且視線可及的鏡頭。 */
    static void camHop(ServerPlayer sp, int arg) {
        Vec3 from = viewpoint(sp);
        if (from == null) return; // 目前沒有遠端視點就不能跳
        // This reverses packOffset relative to the player's own block position, not the current
        // viewpoint.
        BlockPos pos = sp.blockPosition().offset(
                ((arg >> 16) & 0xFF) - 128, ((arg >> 8) & 0xFF) - 128, (arg & 0xFF) - 128);
        ServerLevel level = sp.serverLevel();
        BlockState st = level.getBlockState(pos);
        // The target must be a camera block within 64 blocks of the current viewpoint.
        if (!(st.getBlock() instanceof CameraBlock) || Vec3.atCenterOf(pos).distanceToSqr(from) > 64 * 64) return;
        // 伺服器自行檢查視點到目標鏡頭之間的視線
        var clip = level.clip(new ClipContext(from, Vec3.atCenterOf(pos),
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, sp));
        // The hop is refused only when the ray hits some block other than the target. A clear ray
        // or a hit on the target lets it through.
        if (clip.getType() == HitResult.Type.BLOCK
                && !clip.getBlockPos().equals(pos)) return;
        Direction face = st.getValue(CameraBlock.FACING);

        if (st.getValue(CameraBlock.ACTIVE)) { // 啟動中的鏡頭先關閉，並排程之後的方塊 tick
            // Flag 3 updates neighbours and sends the change to clients. What happens on the tick
            // scheduled 1200 ticks later is up to CameraBlock.
            level.setBlock(pos, st.setValue(CameraBlock.ACTIVE, false), 3);
            level.scheduleTick(pos, st.getBlock(), 20 * 60);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, 14, 0.3, 0.3, 0.3, 0.2);
        }
        camLink(sp, pos, face, HACK_LINK_TICKS);
    }

    /**
     * 玩家目前的遠端視點：沒在看攝影機時交給 {@link CarHack#viewpoint}。
     * 連線過期、距離超過 96 格或鏡頭已拆時，砍掉視角並回 null。
     */
    public static Vec3 viewpoint(ServerPlayer sp) {
        Link l = VIEW.get(sp.getUUID());
        if (l == null) return CarHack.viewpoint(sp);
        // The link is checked on every read, so a view lapses lazily. The first call after expiry,
        // after moving more than 96 blocks away, or after the camera block is replaced removes the
        // view and returns null, not the car viewpoint.
        if (sp.serverLevel().getGameTime() >= l.until()
                || l.pos().distSqr(sp.blockPosition()) > 96 * 96
                || !(sp.serverLevel().getBlockState(l.pos()).getBlock() instanceof CameraBlock)) {
            VIEW.remove(sp.getUUID());
            return null;
        }
        return camEye(l.pos(), l.face());
    }

    /** 攝影機的視點：方塊中心沿朝向外推 0.7 格。 */
    public static Vec3 camEye(BlockPos pos, Direction face) {
        // Only X and Z are pushed out, so Y always stays at the block center. For example, a
        // north-facing camera at (10, 64, 20) gives (10.5, 64.5, 19.8).
        return new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.7,
                pos.getY() + 0.5, pos.getZ() + 0.5 + face.getStepZ() * 0.7);
    }

    /** 連上：記錄連線（有效 {@code ticks}），並通知 client 開始顯示畫面。 */
    public static void camLink(ServerPlayer sp, BlockPos pos, Direction facing, int ticks) {
        // Expiry is stored as absolute game time: linking at tick 5000 for 1200 ticks lasts until
        // tick 6200. The position is made immutable before it is stored.
        LINKS.computeIfAbsent(sp.getUUID(), u -> new HashMap<>())
                .put(pos.hashCode(), new Link(pos.immutable(), facing,
                        sp.serverLevel().getGameTime() + ticks));
        // The client gets the duration and the facing as its 2D data value rather than the enum.
        PacketDistributor.sendToPlayer(sp,
                new CamLink(pos, facing.get2DDataValue(), ticks));
    }

    /** 同步故事狀態到該玩家的手機。 */
    public static void sync(ServerPlayer sp) {
        PacketDistributor.sendToPlayer(sp, new Sync(Story.state(sp)));
    }

    /** 同步狀態並要求手機打開世界地圖。 */
    public static void openMap(ServerPlayer sp) {
        CompoundTag t = Story.state(sp);
        // This sends the same state as sync, plus an open_map flag in the tag.
        t.putBoolean("open_map", true);
        PacketDistributor.sendToPlayer(sp, new Sync(t));
    }

    /**
     * Client to server: an action code and its argument, both written as var-ints.
     */
    public record Action(int action, int arg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "phone_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Action::action,
                ByteBufCodecs.VAR_INT, Action::arg,
                Action::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 伺服器 → client：連結攝影機串流。 */
    public record CamLink(net.minecraft.core.BlockPos pos, int facing, int ticks)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CamLink> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("sandevistan", "cam_link"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CamLink> STREAM_CODEC = StreamCodec.composite(
                net.minecraft.core.BlockPos.STREAM_CODEC, CamLink::pos,
                ByteBufCodecs.VAR_INT, CamLink::facing,
                ByteBufCodecs.VAR_INT, CamLink::ticks,
                CamLink::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server to client: the story state as one compound tag, handed to PhoneClient.apply.
     */
    public record Sync(CompoundTag tag) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("sandevistan", "phone_sync"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.COMPOUND_TAG, Sync::tag,
                Sync::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
