package jp.valrotix.sandevistan.eddies;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.player.PlayerInteractEvent;
import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.ArmsDealerEntity;
import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.NetrunnerEntity;
import jp.valrotix.sandevistan.RipperdocEntity;
import jp.valrotix.sandevistan.extra.ExtraContent;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.extra.Lifepath;
import jp.valrotix.sandevistan.gear.PerkContent;
import jp.valrotix.sandevistan.gear.TabSorter;
import jp.valrotix.sandevistan.hack.ChipItem;
import jp.valrotix.sandevistan.hack.QuickhackTables;
import jp.valrotix.sandevistan.throwing.KnifeRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Vendor shops: interacting with a vendor opens an Eddies shop instead of the trade screen.
 * Prices come from the price book, vendor trade costs, and the per-round ammo rule.
 * Purchases are paid from the Eddies wallet.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class Shop {
    /** Items that vendors never sell. */
    public static final Set<String> NOT_FOR_SALE = Set.of("david_apogee_sandevistan", "sasquatch_hammer");

    /** Base Eddie prices by item id. Shop prices apply SHOP_MULT and round to a whole 100. */
    static final Map<String, Long> PRICES = new HashMap<>();

    /** Per-round ammo materials: price × stack count. */
    static final Map<String, Long> PER_ROUND =
            Map.of("handgun_ammo", 20L, "rifle_ammo", 30L, "shotgun_ammo", 40L);

    /** Listing last shown to each player; Buy sends an index into it. */
    private static final Map<UUID, List<EddieNet.Entry>> OPEN = new HashMap<>();

    /** Price multipliers for item tiers 0..4. */
    public static final double[] TIER_PRICE = {1.0, 1.6, 2.5, 4.0, 6.0};

    /** Markup applied to list prices at a vendor. */
    public static final double SHOP_MULT = 1.8;

    static {
        for (Object[] row : new Object[][]{{"lexington", 6000}, {"overture", 14000}, {"db2_testera", 16000},
                {"aias", 18000}, {"tsunami_nekomata", 32000}, {"yukimura", 24000}, {"shingen", 20000},
                {"defender", 28000}, {"hammer", 9000}, {"stinger", 600}, {"frag_grenade", 1500},
                {"smoke_grenade", 900}, {"flash_grenade", 1000}, {"recon_grenade", 1200},
                {"apogee_sandevistan", 60000}, {"dynalar_sandevistan", 30000}, {"berserk_mk5", 55000},
                {"moore_tech_berserk_rebuilt", 40000}, {"zeta_tech_berserk", 45000}, {"optical_camo", 45000},
                {"projectile_launcher", 40000}, {"mantis_blades", 40000}, {"monowire", 38000},
                {"gorilla_arms", 35000}, {"thermal_gorilla_arms", 38000}, {"toxic_gorilla_arms", 38000},
                {"kiroshi", 22000}, {"reflex_tuner", 4000}, {"kereznikov", 9000}, {"kereznikov_boost", 9000},
                {"immunoblocker", 6000}, {"axolotl", 55000}, {"cell_adapter", 50000},
                {"epimorphic_skeleton", 55000}, {"lara_avis", 52000}, {"parabellum", 52000},
                {"spare_heart", 42000}, {"ballistic_coprocessor", 9000}, {"fireproof_coating", 6000},
                {"artificial_lung", 9000}, {"leroy_tendon_system", 9000}, {"newton_module", 18000},
                {"micro_rotors", 18000}, {"kill_recovery", 15000}, {"subdermal_armor", 15000},
                {"pain_editor", 30000}, {"metabolic_editor", 22000}, {"range_guard", 28000},
                {"proximity_shield", 25000}, {"black_mamba", 32000}, {"titanium_bones", 21000},
                {"titanium_bone", 21000}, {"trauma_coalescer", 24000}, {"scarab", 21000}, {"self_ice", 18000},
                {"memory_boost", 24000}, {"ex_disk", 36000}, {"biconductor", 30000},
                {"reinforced_tendon", 26000}, {"high_density_bone_marrow", 26000}, {"quantum_tuner", 30000},
                {"blood_pump", 20000}, {"maxdoc_mk5", 2500}, {"bounce_back_mk3", 1500},
                {"element_module_physical", 6000}, {"element_module_electric", 6000},
                {"element_module_thermal", 6000}, {"element_module_chemical", 6000}, {"katana", 26000},
                {"katana_red", 26000}, {"katana_green", 26000}, {"katana_yellow", 26000}, {"car_key", 35000},
                {"fixer_phone", 1000}, {"apartment_key", 50000}, {"security_camera", 1500},
                {"cyberware_circuit_board", 3000}, {"militech_paraline", 8000},
                {"tetratronik_ripper_mk4", 60000}, {"netwatch_netdriver_mk5", 75000}}) {
            // Each row is {id, price}, with the price stored as a long.
            PRICES.put((String) row[0], ((Integer) row[1]).longValue());
        }
        // Guns and melee weapons carry their own catalog prices.
        for (GunCatalog.Entry gun : GunCatalog.GUNS.values()) {
            // Catalog prices are put after the book, so they replace book entries with the same
            // id.
            PRICES.put(gun.id(), (long) gun.price());
        }
        for (GunCatalog.Melee melee : GunCatalog.MELEE.values()) {
            PRICES.put(melee.id(), (long) melee.price());
        }
        PRICES.put("smart_link", 9000L);
    }

    /** Single-stack weapons can be bought at a chosen tier. */
    public static boolean tierable(ItemStack stack) {
        return stack.getMaxStackSize() == 1 && ExtraEvents.weapon(stack);
    }

    public static long tierPrice(long basePrice, int tier) {
        // The tier is clamped to 0..4. For example, 10000 at tier 2 gives 25000.
        return Math.round(basePrice * TIER_PRICE[Math.max(0, Math.min(4, tier))]);
    }

    private Shop() {}

    /** Tagged vendors and the dealer NPC types open the Eddies shop. */
    public static boolean isShop(Entity entity) {
        return entity.getTags().contains("sande_vendor") || entity instanceof ArmsDealerEntity
                || entity instanceof RipperdocEntity || entity instanceof NetrunnerEntity;
    }

    static String id(ItemStack stack) {
        // Only the path is used, so items with the same path in different namespaces share a
        // price.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    /** The base Eddie price of {@code stack} from the price book (before the shop markup), or 0. */
    public static long basePrice(ItemStack stack) {
        Long base = PRICES.get(id(stack));
        // Items not in the book return 0.
        return base == null ? 0L : base;
    }

    public static long price(ItemStack stack, int tradeCost) {
        String id = id(stack);
        Long round = PER_ROUND.get(id);
        // Per-round ammo skips the markup and the rounding, so 64 handgun_ammo costs 64 × 20 =
        // 1280. An empty stack prices at 0.
        if (round != null) return round * stack.getCount();
        // Priced per unit with no markup, and never below one unit, so a count of 0 still costs
        // 90.
        if ("slaught_o_matic".equals(id)) return 90L * Math.max(1, stack.getCount());
        double raw = listPrice(stack, tradeCost, id) * SHOP_MULT;
        // Example: a book price of 6000 becomes 6000 × 1.8 = 10800, which stays 10800. A non-chip
        // with trade cost 1 lists at 1000 and sells at 1800.
        return Math.round(raw / 100.0) * 100L; // rounded to a whole 100
    }

    /** Base (pre-markup) price for {@code stack}: book entry first, family heuristic otherwise. */
    static long listPrice(ItemStack stack, int tradeCost, String id) {
        Long book = PRICES.get(id);
        // Book prices scale with stack count, which is taken as at least 1.
        if (book != null) return book * Math.max(1, stack.getCount());
        // Chips: priced from the trade cost.
        if (stack.getItem().getClass().getSimpleName().contains("Chip"))
            return Math.max(800L, tradeCost * 400L);
        return Math.max(1_000L, tradeCost * 1_000L);
    }

    /** What {@code seller} offers: priced vendor trades, tagged vendors' food, and the arms dealer's
     * guns, melee weapons and gear. */
    public static List<EddieNet.Entry> listing(AbstractVillager seller) {
        List<EddieNet.Entry> entries = new ArrayList<>();
        if (seller.getTags().contains("sande_vendor")) { // packaged food
            for (Object[] food : Lifepath.FOOD)
                entries.add(new EddieNet.Entry(new ItemStack((Item) food[0], (int) food[1]),
                        ((Integer) food[2]).longValue()));
            // Tagged vendors sell only food, and this return skips de-duplication and sorting.
            return entries;
        }
        Set<String> seen = new HashSet<>();
        for (MerchantOffer offer : seller.getOffers()) {
            ItemStack result = offer.getResult();
            String rid = id(result);
            if (result.isEmpty() || NOT_FOR_SALE.contains(rid)) continue;
            // These two are never sold from trades. The arms dealer adds the stinger separately.
            if ("stinger".equals(rid) || "axolotl".equals(rid)) continue;
            // Chips are skipped for the canto hack, class 5 and up, or hacks not available at their class.
            String chipHack = ChipItem.hackOf(result);
            if (chipHack != null && ("militech_canto".equals(chipHack) || ChipItem.classOf(result) >= QuickhackTables.ICONIC
                    || !QuickhackTables.available(chipHack, ChipItem.classOf(result)))) continue;
            // De-duplicate by item, count and components.
            String key = BuiltInRegistries.ITEM.getKey(result.getItem()) + "|" + result.getCount() + "|"
                    + result.getComponentsPatch().hashCode();
            if (!seen.add(key)) continue;
            // The trade's first cost count is used as the trade cost for the fallback price.
            entries.add(new EddieNet.Entry(result.copy(), price(result, offer.getBaseCostA().getCount())));
        }
        if (seller instanceof RipperdocEntity && PerkContent.SMART_LINK != null) // ripperdocs list the Smart Link first
            entries.add(0, new EddieNet.Entry(new ItemStack(PerkContent.SMART_LINK), 9_000L));
        if (seller instanceof ArmsDealerEntity) {
            ItemStack stinger = new ItemStack(KnifeRegistry.STINGER, 1);
            // A trade cost of 0 means book items use their book price. Stinger: 600 × 1.8 = 1080,
            // which rounds to 1100.
            entries.add(new EddieNet.Entry(stinger, price(stinger, 0)));
            for (GunCatalog.Entry gun : GunCatalog.GUNS.values()) {
                if (gun.price() <= 0) continue; // unpriced guns are not stock
                Item item = PerkContent.gun(gun.id());
                if (item != null) { ItemStack st = new ItemStack(item); entries.add(new EddieNet.Entry(st, price(st, 0))); }
            }
            for (Item melee : PerkContent.meleeItems()) {
                ItemStack mst = new ItemStack(melee); entries.add(new EddieNet.Entry(mst, price(mst, 0)));
            }
            // Katanas, fixer phone, car key and camera
            for (Item item : new Item[]{ExtraContent.KATANA, ExtraContent.KATANA_RED, ExtraContent.KATANA_GREEN, ExtraContent.KATANA_YELLOW,
                    ExtraContent.FIXER_PHONE, ExtraContent.CAR_KEY,
                    ExtraContent.CAMERA_ITEM}) {
                // Items that are null are left out of stock.
                if (item == null) continue;
                ItemStack stack = new ItemStack(item);
                entries.add(new EddieNet.Entry(stack, price(stack, 0)));
            }
        }
        // Keep the first offer per identity. Tierable weapons are keyed by item alone,
        // since their tier is chosen at purchase.
        HashSet<String> listedKeys = new HashSet<>();
        // The first entry per key survives, so vendor trades and the Smart Link win over the
        // dealer's additions. Tierable weapons collapse to one entry per item whatever their count
        // or components.
        entries.removeIf(e -> !listedKeys.add(tierable(e.stack())
                ? BuiltInRegistries.ITEM.getKey(e.stack().getItem()).toString()
                : BuiltInRegistries.ITEM.getKey(e.stack().getItem()) + "|" + e.stack().getCount() + "|"
                        + e.stack().getComponentsPatch().hashCode()));
        // Tierable weapons are listed as plain stock, priced at least at their base price.
        for (int i = 0; i < entries.size(); i++) {
            EddieNet.Entry entry = entries.get(i);
            // A fresh stack drops any components. The price never falls below the unmarked book
            // price.
            if (tierable(entry.stack()) && ExtraEvents.tier(entry.stack()) >= 0) {
                ItemStack base = new ItemStack(entry.stack().getItem());
                entries.set(i, new EddieNet.Entry(base, Math.max(entry.price(), basePrice(base))));
            }
        }
        // Sort by TabSorter's category band, then price, then exact rank.
        entries.sort(Comparator
                .comparingInt((EddieNet.Entry e) -> TabSorter.shopRank(e.stack()) / 100) // category band
                .thenComparingLong(EddieNet.Entry::price) // cheap→expensive within the band
                .thenComparingInt(e -> TabSorter.shopRank(e.stack()))); // exact rank
        return entries;
    }

    // Opens the Eddies shop instead of the trade screen.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only the main-hand interaction is handled, because the event also fires for the off
        // hand.
        if (!isShop(event.getTarget()) || event.getHand() != InteractionHand.MAIN_HAND) return;
        event.setCanceled(true); // trading with Eddies, not trades
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Tagged entities that are not villagers still have the interaction cancelled, but no shop
        // opens.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof AbstractVillager seller
                && seller.isAlive()) {
            List<EddieNet.Entry> entries = listing(seller);
            // This replaces any earlier listing, so Buy indices must match the order just sent to
            // the client.
            OPEN.put(player.getUUID(), entries);
            EddieNet.sendBalance(player);
            PacketDistributor.sendToPlayer(player,
                    new EddieNet.OpenShop(seller.getId(), seller.getDisplayName().getString(), entries));
        }
    }

    static void buy(ServerPlayer player, int npc, int index, int amount) {
        List<EddieNet.Entry> entries = OPEN.get(player.getUUID());
        Entity seller = player.level().getEntity(npc);
        // The index refers to the listing this player was last sent. It is ignored if no listing
        // is open or the index is out of range.
        if (entries == null || index < 0 || index >= entries.size()) return;
        // 64.0 is a squared distance, so the seller must be within 8 blocks.
        if (seller == null || !isShop(seller) || !seller.isAlive() || player.distanceToSqr(seller) > 64.0) return;
        // The low 8 bits hold the count, clamped to 1..64.
        int count = Math.max(1, Math.min(64, amount & 0xFF));
        EddieNet.Entry entry = entries.get(index); int tier = 0;
        // The client may request a tier (bits 8-10) for tierable weapons; the price is computed here.
        boolean tierable = tierable(entry.stack());
        // Bits 8-10 carry 0..7, and values above 4 clamp to 4. For example, amount 0x203 means 3
        // units at tier 2.
        if (tierable) tier = Math.max(0, Math.min(4, (amount >> 8) & 7));
        // The tier multiplier applies to the listed unit price, then the count. A 10000 entry at
        // tier 2, bought twice, costs 25000 × 2 = 50000.
        long price = (tierable ? tierPrice(entry.price(), tier) : entry.price()) * count;
        // Payment comes first. If it fails, nothing is granted.
        if (!Eddies.spend(player, price)) {
            player.displayClientMessage(Component.translatable("message.sandevistan.eddies.not_enough",
                    Eddies.format(price), Eddies.format(Eddies.balance(player))).withStyle(ChatFormatting.RED), true);
            player.level().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_NO,
                    SoundSource.NEUTRAL, 0.6F, 1F);
            return;
        }
        // Grant one copy per unit bought; what doesn't fit is dropped.
        for (int n = 0; n < count; n++) {
            // Each unit is a fresh copy of the listed stack, so the shared listing is never
            // changed. An entry of 16 bought 3 times grants 48 items.
            ItemStack grant = entry.stack().copy();
            if (tierable) ExtraEvents.setTier(grant, tier);
            if (!player.getInventory().add(grant)) player.drop(grant, false);
        }
        player.displayClientMessage(
                Component.translatable("message.sandevistan.eddies.bought", entry.stack().getHoverName(),
                        Eddies.format(price)).withStyle(ChatFormatting.GOLD), true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 0.6F, 1F);
    }
}
