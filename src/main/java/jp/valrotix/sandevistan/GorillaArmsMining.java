/*
 * Lets a player with gorilla arms installed and an empty main hand harvest and mine blocks as if
 * holding a diamond pickaxe, axe or shovel. Both event handlers first check hasBareGorillaArms.
 * They then test the target block state against the three shared diamond stacks: one handler
 * widens the harvest check, the other scales the break speed.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * ゴリラアーム（通常/熱/毒）装着中、素手に限りダイヤ工具相当で掘れる。
 */
@EventBusSubscriber(modid = "sandevistan")
public final class GorillaArmsMining {
    /**
     * Probe stacks that are only queried for drop correctness and destroy speed; they are never
     * given to a player.
     */
    private static final ItemStack DIAMOND_PICKAXE = new ItemStack(Items.DIAMOND_PICKAXE);
    private static final ItemStack DIAMOND_AXE = new ItemStack(Items.DIAMOND_AXE);
    private static final ItemStack DIAMOND_SHOVEL = new ItemStack(Items.DIAMOND_SHOVEL);

    private GorillaArmsMining() {}

    /** ダイヤ工具でドロップできるブロックは「正しい工具」扱いにする */
    @SubscribeEvent
    public static void diamondToolHarvest(PlayerEvent.HarvestCheck event) {
        // Only turns a false harvest result into true; it never revokes a harvest that is already
        // allowed.
        if (!hasBareGorillaArms(event) || event.canHarvest()) {
            return;
        }
        BlockState state = event.getTargetBlock();
        if (DIAMOND_PICKAXE.isCorrectToolForDrops(state)
                || DIAMOND_AXE.isCorrectToolForDrops(state)
                || DIAMOND_SHOVEL.isCorrectToolForDrops(state)) {
            event.setCanHarvest(true);
        }
    }

    /** ダイヤ工具相当の採掘速度（工具が効くブロックのみ） */
    @SubscribeEvent
    public static void diamondToolBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!hasBareGorillaArms(event)) {
            return;
        }
        float diamond = Math.max(DIAMOND_PICKAXE.getDestroySpeed(event.getState()),
                Math.max(DIAMOND_AXE.getDestroySpeed(event.getState()),
                        DIAMOND_SHOVEL.getDestroySpeed(event.getState())));
        // A best speed above 1.0 means at least one diamond tool is effective on this block.
        // Multiplying keeps any earlier change to newSpeed: for example, newSpeed 1.0 and a best
        // tool speed of 8.0 give 8.0.
        if (diamond > 1.0F) {
            event.setNewSpeed(event.getNewSpeed() * diamond);
        }
    }

    private static boolean hasBareGorillaArms(PlayerEvent event) {
        Player player = event.getEntity();
        // Any item in the main hand, tool or not, turns off both bonuses.
        if (!player.getMainHandItem().isEmpty()) {
            return false;
        }
        // The client reads its own install flags for the three arm variants, while the server asks
        // GorillaArmsAbility.
        if (player.level().isClientSide) {
            return CyberwareData.clientInstalled(player, CyberwareData.Type.GORILLA_ARMS)
                    || CyberwareData.clientInstalled(player, CyberwareData.Type.THERMAL_GORILLA_ARMS)
                    || CyberwareData.clientInstalled(player, CyberwareData.Type.TOXIC_GORILLA_ARMS);
        }
        return GorillaArmsAbility.isEquipped(player);
    }
}
