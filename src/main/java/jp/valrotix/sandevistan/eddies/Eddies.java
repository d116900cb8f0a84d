/*
 * Keeps each player's Eddies balance as a long in the player's persistent data and reacts to game
 * events around it. Balance changes go through set, which clamps the value to 0..MAX and pushes it
 * to the client; add and spend build on it. The clone handler copies the value onto the new player
 * object, and the login and respawn handlers resend it. Killing a non-player entity pays a bounty.
 * Gold ingots dropped by this mod's enemies become doubled Eddies items, through the recent-death
 * list shared by noteDeath and goldItemJoin and through the drops handler.
 */
package jp.valrotix.sandevistan.eddies;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.EntityJoinLevelEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDropsEvent;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerEvent;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.hack.HackEffects;
import jp.valrotix.sandevistan.psycho.Sasquatch;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** €Ed エディ。残高(永続・死亡/リスポーン保持)の管理と、敵討伐ボーナス。 */
@EventBusSubscriber(modid = "sandevistan")
public final class Eddies {

    /** プレイヤー persistent data のキー。 */
    public static final String KEY = "sandevistan.eddies";
    public static final long MAX = 999_999_999_999L;

    private Eddies() {}

    public static long balance(Player player) {
        return player.getPersistentData().getLong(KEY);
    }

    public static void set(ServerPlayer player, long value) {
        // Clamping here keeps add from ever going negative or past MAX; for example, a balance of
        // 50 plus -80 is stored as 0.
        player.getPersistentData().putLong(KEY, Math.max(0, Math.min(MAX, value)));
        EddieNet.sendBalance(player);
    }

    public static void add(ServerPlayer player, long amount) {
        set(player, balance(player) + amount);
    }

    /** 残高が足りれば減算して true。不足は false（何もしない）。 */
    public static boolean spend(ServerPlayer player, long amount) {
        long cur = balance(player);
        // Negative amounts are refused, so spend cannot be used to raise a balance.
        if (amount < 0 || cur < amount) return false;
        set(player, cur - amount);
        return true;
    }

    public static String format(long value) {
        // Groups digits with the default locale's separator; in an English locale, 1234567 becomes
        // €$1,234,567.
        return "€$" + String.format("%,d", value);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Copies the balance across when the player object is replaced, so it survives death and
        // respawn.
        long v = event.getOriginal().getPersistentData().getLong(KEY);
        event.getEntity().getPersistentData().putLong(KEY, v);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) EddieNet.sendBalance(sp);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) EddieNet.sendBalance(sp);
    }

    /** 敵の懸賞金。バニラ=低／自Mod=高／ボス・サスカッチ=さらに高。 */
    public static long bounty(net.minecraft.world.entity.LivingEntity entity) {
        // The namespace of the entity type's registry id picks the pricing tier below.
        String ns = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace();
        double hp = entity.getMaxHealth();
        double ar = entity.getArmorValue();
        double at = entity.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? entity.getAttributeValue(Attributes.ATTACK_DAMAGE) : 0;
        // A random factor between 0.75 and 1.25.
        double vary = 0.75 + entity.getRandom().nextDouble() * 0.5; // ±25%でゆらぎ
        if ("minecraft".equals(ns)) {
            // A mob with 20 health, 3 attack and 2 armor gives (20+6+2)*4 = 112, scaled by the
            // factor to 84..140, then clamped to 1..1000.
            return Math.max(1, Math.min(1000, Math.round((hp + at * 2 + ar) * 4 * vary)));
        }
        if ("sandevistan".equals(ns) || "arasakatower".equals(ns)) {
            // Armor and attack weigh more here. With 40 health, 4 armor and 6 attack, the formula
            // gives (40+8+18)*15 = 990, tripled to 2970 for a boss or Sasquatch, then scaled and
            // clamped to 100..100000.
            double raw = (hp + ar * 2 + at * 3) * 15
                    * (HackEffects.isBoss(entity) || Sasquatch.is(entity) ? 3 : 1);
            return Math.max(100, Math.min(100_000, Math.round(raw * vary)));
        }
        // Other namespaces use the same formula and clamp as vanilla mobs.
        return Math.max(1, Math.min(1000, Math.round((hp + at * 2 + ar) * 4 * vary)));
    }

    /** Mod 敵の直近の死亡地点（金をEddiesへ変換する対象判定用）。 */
    private static final java.util.List<Object[]> RECENT_DEATHS = new java.util.ArrayList<>();

    /**
     * Players are excluded, so only non-player entities from the two mod namespaces count.
     */
    static boolean cyberpunk(net.minecraft.world.entity.LivingEntity entity) {
        if (entity instanceof Player) return false;
        String ns = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace();
        return ns.equals("sandevistan") || ns.equals("arasakatower");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noteDeath(LivingDeathEvent event) {
        net.minecraft.world.entity.LivingEntity e = event.getEntity();
        if (e.level().isClientSide || !cyberpunk(e)) return;
        long now = e.level().getGameTime();
        // Each entry holds the world, position and game time of a death. Entries older than 5
        // ticks are pruned at every new recorded death, which keeps the shared list short.
        RECENT_DEATHS.removeIf(d -> now - (long) d[2] > 5);
        RECENT_DEATHS.add(new Object[]{e.level(), e.position(), now});
    }

    /** Mod敵の死亡直後に落ちる金インゴットは Eddies(=€$)に変換して2倍へ。 */
    @SubscribeEvent
    public static void goldItemJoin(
            EntityJoinLevelEvent event) {
        // Cheap early exit for the usual case, when no mod enemy died recently.
        if (RECENT_DEATHS.isEmpty()) return;
        if (event.getLevel().isClientSide) return;
        if (!(event.getEntity() instanceof net.minecraft.world.entity.item.ItemEntity ie)) return;
        if (!ie.getItem().is(net.minecraft.world.item.Items.GOLD_INGOT)) return;
        long now = event.getLevel().getGameTime();
        for (Object[] d : RECENT_DEATHS) {
            if (d[0] != event.getLevel()) continue;
            if (now - (long) d[2] > 5) continue;
            // A gold ingot entity that appears in the same world, within 5 ticks and closer than 3
            // blocks to a recorded death, is treated as that enemy's loot; squared distance 9
            // means 3 blocks.
            if (((net.minecraft.world.phys.Vec3) d[1]).distanceToSqr(ie.position()) < 9.0) {
                // Doubled but capped at one stack, so 10 ingots become 20 Eddies items.
                int amount = Math.min(64, ie.getItem().getCount() * 2);
                ie.setItem(new net.minecraft.world.item.ItemStack(
                        jp.valrotix.sandevistan.gear.PerkContent.eddies(), amount));
                return;
            }
        }
    }

    /** Mod敵のドロップの金インゴットを2倍にEddies変換。 */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void goldToEddies(LivingDropsEvent event) {
        if (!cyberpunk(event.getEntity())) return;
        net.minecraft.world.item.Item eddie = jp.valrotix.sandevistan.gear.PerkContent.eddies();
        java.util.List<net.minecraft.world.entity.item.ItemEntity> added = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.item.ItemEntity drop : event.getDrops()) {
            net.minecraft.world.item.ItemStack st = drop.getItem();
            if (!st.is(net.minecraft.world.item.Items.GOLD_INGOT)) continue;
            // Overflow past one stack is split into extra item entities at the same spot. For
            // example, 100 ingots give 200: 64 on the original drop, then new entities of 64, 64
            // and 8.
            int amount = st.getCount() * 2;
            drop.setItem(new net.minecraft.world.item.ItemStack(eddie, Math.min(64, amount)));
            int rest = amount - 64;
            while (rest > 0) {
                added.add(new net.minecraft.world.entity.item.ItemEntity(drop.level(),
                        drop.getX(), drop.getY(), drop.getZ(),
                        new net.minecraft.world.item.ItemStack(eddie, Math.min(64, rest))));
                rest -= 64;
            }
        }
        // The extra stacks are added only after the loop, because the drops collection is being
        // iterated above.
        event.getDrops().addAll(added);
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide || dead instanceof Player) return;
        // Only kills credited to a server player pay out; deaths with no player as the source pay
        // nothing.
        if (!(event.getSource().getEntity() instanceof ServerPlayer sp)) return;
        long reward = bounty(dead);
        add(sp, reward);
        // The bounty is shown in the action bar.
        sp.displayClientMessage(Component.literal("+" + format(reward)).withStyle(ChatFormatting.GREEN), true);
    }
}
