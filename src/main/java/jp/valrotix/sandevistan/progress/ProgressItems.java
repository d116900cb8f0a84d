/*
 * Defines the respec shard item and the single-use terminal block with its item, registers them,
 * and adds them to the mod's creative tab. Both items act only on the server side and change the
 * player's progress data through ProgressAttachments.update: the shard applies
 * ProgressData::respec, while the terminal adds a configured number of Relic points and then flips
 * its USED state so it cannot pay out again. A drop handler adds terminal items to the loot of
 * certain entities killed by a player.
 */
package jp.valrotix.sandevistan.progress;

import com.mojang.serialization.MapCodec;

import java.util.List;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;
import jp.valrotix.sandevistan.Loc;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.config.SandeConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/** リスペック・シャードとミリテック・データ端末 */
public final class ProgressItems {
    /**
     * TERMINAL_ID names both the block and its item; the two live in separate registries, so
     * sharing the id does not clash.
     */
    public static final ResourceLocation RESPEC_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "respec_shard");
    public static final ResourceLocation TERMINAL_ID = ResourceLocation.fromNamespaceAndPath("sandevistan", "militech_data_terminal");

    /**
     * These stay null until the RegisterEvent handler runs, which is why the drop handler checks
     * TERMINAL_ITEM before using it.
     */
    public static Item RESPEC_SHARD;
    public static Block TERMINAL;
    public static Item TERMINAL_ITEM;

    private ProgressItems() {}

    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterEvent e) {
            e.register(Registries.BLOCK, h -> {
                // Light depends on state: an unused terminal gives light level 7 and a used one
                // gives 0, so reading it visibly darkens the block.
                TERMINAL = new TerminalBlock(BlockBehaviour.Properties.of()
                        .strength(3.0F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops()
                        .lightLevel(s -> s.getValue(TerminalBlock.USED) ? 0 : 7));
                h.register(TERMINAL_ID, TERMINAL);
            });
            e.register(Registries.ITEM, h -> {
                // Shards stack to 16, and each use removes one outside creative mode.
                RESPEC_SHARD = new RespecShardItem(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC));
                h.register(RESPEC_ID, RESPEC_SHARD);
                // TERMINAL must already be assigned by the block callback at this point, because
                // the BlockItem is built around it.
                TERMINAL_ITEM = new BlockItem(TERMINAL, new Item.Properties().rarity(Rarity.RARE));
                h.register(TERMINAL_ID, TERMINAL_ITEM);
            });
        }

        @SubscribeEvent
        public static void tab(BuildCreativeModeTabContentsEvent e) {
            // Only the mod's own tab receives these entries; every other tab is left untouched.
            if (e.getTabKey().equals(SandevistanMod.TAB.getKey())) {
                e.accept(RESPEC_SHARD);
                e.accept(TERMINAL_ITEM);
            }
        }
    }

    /** 使うと能力値とパークをリセットし、ポイントを全て返却する */
    public static final class RespecShardItem extends Item {
        public RespecShardItem(Properties props) { super(props); }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // The respec and its message run only on the server; the client still returns the
            // sided success result so the hand swings at once.
            if (player instanceof ServerPlayer sp) {
                ProgressAttachments.update(sp, ProgressData::respec);
                // Creative players (instabuild) keep the shard, so they can respec without limit.
                if (!sp.getAbilities().instabuild) stack.shrink(1);
                sp.displayClientMessage(Loc.c("能力値とパークをリセットしました（ポイントは全て返却）")
                        .withStyle(ChatFormatting.AQUA), false);
                // With a null player argument the sound is also sent to the user, not just to
                // others nearby.
                level.playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 1.3F);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("tooltip.sandevistan.respec_shard").withStyle(ChatFormatting.GRAY));
        }
    }

    /** ミリテック・データ端末：一度だけ使用でき、設定値分の Relic ポイントを付与する */
    public static final class TerminalBlock extends HorizontalDirectionalBlock {
        /**
         * USED is a one-way latch: this code only ever sets it from false to true, and it also
         * drives the light level.
         */
        public static final BooleanProperty USED = BooleanProperty.create("used");
        public static final MapCodec<TerminalBlock> CODEC = simpleCodec(TerminalBlock::new);

        public TerminalBlock(BlockBehaviour.Properties props) {
            super(props);
            // The default faces north with USED false; placement overrides the facing.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(USED, false));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, USED);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            // The front is turned to face the placer: a player looking north gets a block whose
            // FACING is south.
            return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // An already-read terminal grants nothing but still reports success on both sides, so
            // the click is consumed instead of falling through.
            if (state.getValue(USED)) {
                if (!level.isClientSide) {
                    // The true flag shows this notice on the action bar rather than in chat.
                    player.displayClientMessage(Loc.c("このターミナルのデータは読み取り済み")
                            .withStyle(ChatFormatting.GRAY), true);
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            // Points, the state change and the effects happen only on the server.
            if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
                // The config value is read on every use, so a changed setting applies to terminals
                // read after the change.
                int relic = SandeConfig.i(SandeConfig.RELIC_PER_TERMINAL);
                ProgressAttachments.update(sp, d -> d.addRelicPoints(relic));
                // Marking the block as used right after granting points is what stops a second
                // reward; UPDATE_ALL sends the new state to clients, so the light also drops to 0.
                level.setBlock(pos, state.setValue(USED, true), Block.UPDATE_ALL);
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, 20, 0.3, 0.3, 0.3, 0.2);
                level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.7F, 1.6F);
                sp.displayClientMessage(Loc.c("ミリテックのデータを解析：Relicポイント+" + relic)
                        .withStyle(ChatFormatting.LIGHT_PURPLE), false);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    /** アダム・スマッシャー／ヨリノブは端末を確定ドロップ、アラサカ兵は低確率でドロップ（プレイヤーが倒した場合のみ） */
    @EventBusSubscriber(modid = "sandevistan")
    public static final class Drops {
        private static final ResourceLocation ADAM = ResourceLocation.fromNamespaceAndPath("sandevistan", "adam_smasher");
        private static final ResourceLocation YORINOBU =
                ResourceLocation.fromNamespaceAndPath("arasakatower", "yorinobu");

        private Drops() {}

        @SubscribeEvent
        public static void drops(LivingDropsEvent e) {
            LivingEntity entity = e.getEntity();
            // getEntity is the entity responsible for the damage, so a kill by a player's
            // projectile also counts; non-player kills and drops before registration are ignored.
            if (!(e.getSource().getEntity() instanceof Player) || TERMINAL_ITEM == null) return;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            boolean guaranteed = ADAM.equals(id) || YORINOBU.equals(id);
            // Any arasakatower entity whose path starts with "arasaka_" gets a roll: nextFloat is
            // in [0, 1), so under 0.04 means about 4 in 100 kills.
            boolean lucky = "arasakatower".equals(id.getNamespace()) && id.getPath().startsWith("arasaka_")
                    && entity.getRandom().nextFloat() < 0.04F;
            if (guaranteed || lucky) {
                // The terminal item is spawned half a block above the entity's feet and joins the
                // normal drops list.
                e.getDrops().add(new ItemEntity(entity.level(), entity.getX(), entity.getY() + 0.5, entity.getZ(),
                        new ItemStack(TERMINAL_ITEM)));
            }
        }
    }
}
