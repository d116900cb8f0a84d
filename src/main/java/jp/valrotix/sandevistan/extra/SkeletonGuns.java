package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.sandevistan.CyberSkeletonEntity;
import jp.valrotix.sandevistan.GunLogic;
import jp.valrotix.sandevistan.NekomataItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Common side of the Skeleton Gunfighter: a player clicking a cyber skeleton
 * with a gun, bow or nekomata hands it over. No UI — the skeleton keeps up to
 * six on its back.
 *
 * <p>Priority is HIGH; empty hands and iron ingots are left to other handlers.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class SkeletonGuns {

  /**
   * Holds only static helpers and event handlers; never instantiated.
   */
  private SkeletonGuns() {}

  /** Would this stack do anything on a skeleton's back? */
  public static boolean gun(ItemStack stack) {
    if (stack.isEmpty()) return false;
    if (GunLogic.spec(stack) != null || stack.getItem() instanceof NekomataItem
        || stack.getItem() instanceof BowItem || stack.getItem() instanceof CrossbowItem)
      return true;
    // TaCZ items count when their path names a gun type.
    ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
    // Outside the "tacz" namespace, only the checks above can qualify a stack.
    if (!id.getNamespace().equals("tacz")) return false;
    String p = id.getPath();
    // Substring match: any TaCZ path containing one of these words anywhere counts.
    return p.contains("gun") || p.contains("rifle") || p.contains("pistol") || p.contains("smg")
        || p.contains("shotgun") || p.contains("sniper") || p.contains("rpg");
  }

  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void interact(PlayerInteractEvent.EntityInteract e) {
    if (!(e.getTarget() instanceof CyberSkeletonEntity sk)) return;
    // Clicks from the skeleton's own rider are ignored.
    if (sk.hasPassenger(e.getEntity())) return;
    // Empty hands and iron ingots are left to other handlers.
    ItemStack held = e.getEntity().getItemInHand(e.getHand());
    if (held.isEmpty() || held.is(Items.IRON_INGOT)) return;
    // A broken skeleton takes neither guns nor riders.
    if (sk.isBroken()) return;
    // Cancelled on both sides before the client return, so neither side runs the vanilla
    // interaction; the result is SUCCESS on the client and CONSUME on the server.
    e.setCanceled(true);
    e.setCancellationResult(InteractionResult.sidedSuccess(e.getLevel().isClientSide));
    if (e.getLevel().isClientSide) return;

    if (gun(held)) {
      // A negative slot means all six are taken; the held stack is left untouched then.
      int slot = sk.mountGun(held);
      if (slot < 0) {
        e.getEntity().displayClientMessage(Component.translatable("message.sandevistan.cyber_skeleton_guns_full"), true);
        return;
      }
      // Creative players keep their item.
      if (!e.getEntity().getAbilities().instabuild) held.shrink(1);
      sk.playSound(SoundEvents.ARMOR_EQUIP_IRON.value(), 1.2f, 0.7f);
      // Slots 0–2 are reported as the right side, 3–5 as the left; the count is shown out of 6.
      e.getEntity().displayClientMessage(Component.translatable(
          slot < 3 ? "message.sandevistan.cyber_skeleton_gun_right" : "message.sandevistan.cyber_skeleton_gun_left",
          sk.gunCount(), CyberSkeletonEntity.GUN_SLOTS), true);
      return;
    }
    // Any other item in the main hand mounts the skeleton.
    if (!sk.isVehicle() && e.getHand() == InteractionHand.MAIN_HAND) e.getEntity().startRiding(sk);
  }
}
