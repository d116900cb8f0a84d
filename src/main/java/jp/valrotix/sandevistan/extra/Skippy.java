/*
 * Checks each server player's main hand every ten ticks and compares it with a flag kept in the
 * player's persistent data, so greeting and put-away lines fire only when that state changes.
 * While the gun stays held, a stored game time decides when the next idle line is due. A kill by
 * the holder speaks at once and pushes that time back.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Skippy, the talking gun. Holding it, the gun talks to you — on greet, on
 * putting it away, once a while as you stand around, and when it kills. The
 * lines are translation keys "skippy.sandevistan.<category>.<n>".
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Skippy {

  /**
   * Number of lines per category; say draws an index from 0 to count minus one, so IDLE 24 gives
   * keys idle.0 to idle.23.
   */
  public static final int IDLE = 24;
  public static final int GREET = 5;
  public static final int KILL = 8;
  public static final int PUT = 4;
  public static final int SHOT = 6;

  static final String HELD = "sande_skippy_held";
  static final String NEXT = "sande_skippy_next";

  private Skippy() {}

  /**
   * Matches on the registry path alone, so an item whose path is skippy counts in any namespace.
   */
  public static boolean is(ItemStack s) {
    return !s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals("skippy");
  }

  static void say(ServerPlayer p, String cat, int n) {
    MutableComponent name = Component.translatable("skippy.sandevistan.name")
        .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
    p.sendSystemMessage(Component.empty().append(name)
        .append(Component.literal(": ").withStyle(ChatFormatting.AQUA))
        .append(Component.translatable("skippy.sandevistan." + cat + "." + p.getRandom().nextInt(n))
            .withStyle(ChatFormatting.WHITE)));
  }

  @SubscribeEvent
  public static void tick(PlayerTickEvent.Post e) {
    // tickCount % 10 == 4 runs the check once every ten ticks, spreading the work off the other
    // handlers' ticks.
    if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 4) return;
    CompoundTag t = p.getPersistentData();
    boolean held = is(p.getMainHandItem());
    boolean wasHeld = t.getBoolean(HELD);
    long now = p.level().getGameTime();
    if (held && !wasHeld) {
      t.putBoolean(HELD, true);
      say(p, "greet", GREET);
      // The first idle line comes 160 to 279 ticks after the greeting.
      t.putLong(NEXT, now + 160 + p.getRandom().nextInt(120));
    } else if (!held && wasHeld) {
      t.putBoolean(HELD, false);
      say(p, "put", PUT);
    } else if (held && now >= t.getLong(NEXT)) {
      say(p, "idle", IDLE);
      // Later idle lines come 200 to 419 ticks apart.
      t.putLong(NEXT, now + 200 + p.getRandom().nextInt(220));
    }
  }

  @SubscribeEvent
  public static void kill(LivingDeathEvent e) {
    if (!(e.getSource().getEntity() instanceof ServerPlayer p) || !is(p.getMainHandItem())) return;
    say(p, "kill", KILL);
    // Resets the idle timer to 160 to 279 ticks, so an idle line never follows a kill line sooner
    // than 160 ticks.
    p.getPersistentData().putLong(NEXT, p.level().getGameTime() + 160 + p.getRandom().nextInt(120));
  }
}
