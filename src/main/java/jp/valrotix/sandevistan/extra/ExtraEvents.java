/*
 * Server-side game event handlers that tie weapon quality tiers, roaming bounties, gang turf,
 * faction targeting and several combat modifiers into one static class. Each weapon carries a tier
 * from 0 to 4 in its custom item data, and that tier drives its rarity, its lore and the damage
 * scaling done in incoming(). A staggered per-player tick rolls tiers for untiered weapons and
 * runs a bounty schedule kept in the player's persistent data. Spawned gang members carry a tag
 * and a city-cell id that the targeting, monster-hunting and death handlers read back. Two static
 * fields hold shared state across calls: the ALARMS list of temporary hostile zones and the
 * reflecting flag that stops a deflected hit from being deflected again.
 */
package jp.valrotix.sandevistan.extra;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.EventHooks;
import jp.valrotix.nf.neoforge.event.entity.living.LivingChangeTargetEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.nf.neoforge.event.tick.PlayerTickEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.GunCatalog;
import jp.valrotix.sandevistan.SandevistanMod;
import jp.valrotix.sandevistan.gear.SasquatchHammerItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

@EventBusSubscriber(modid = "sandevistan")
public final class ExtraEvents {
  private ExtraEvents() {}

  // === weapon item randomization =====================================

  public static final String TIER = "sandevistan.tier";
  /**
   * Indexed by tier 0..4, so every caller clamps the tier to 4 first; for example, tier 2 reads
   * 1.6.
   */
  public static final float[] TIER_MULT = {1.0F, 1.25F, 1.6F, 2.0F, 2.6F};

  /** Damage multiplier from an item's tier. */
  public static float tierMult(ItemStack s) {
    // tier() returns -1 for an untiered stack, and both branches below must handle that value.
    int t = tier(s);
    // our own guns and melee weapons: tier 4 is the full damage, lower tiers scale down;
    // other weapons scale up from tier 1
    ResourceLocation k = BuiltInRegistries.ITEM.getKey(s.getItem());
    String p = k.getPath();
    boolean ourGun = "sandevistan".equals(k.getNamespace())
        && (GunCatalog.GUNS.containsKey(p) || GunCatalog.MELEE.containsKey(p));
    if (ourGun) {
      // Our own guns and melee weapons are normalised so that tier 4 gives 1.0. The -1 of an
      // untiered stack clamps to index 0, giving 1.0/2.6 ≈ 0.385, and tier 2 gives 1.6/2.6 ≈
      // 0.615.
      return TIER_MULT[Math.max(0, Math.min(4, t))] / TIER_MULT[4];
    }
    // Weapons from other namespaces are only boosted: tier 0 or untiered stays at 1.0, and tier 3
    // gives 2.0.
    return t > 0 ? TIER_MULT[Math.min(4, t)] : 1.0F;
  }
  /**
   * The weights sum to 100, so each one is a percentage chance: 50% tier 0 and only 2% tier 4.
   */
  static final int[] TIER_WEIGHT = {50, 28, 14, 6, 2}; // common -> legendary
  /**
   * These keys live in the player's persistent data; bounty() reads and writes the bounty id key
   * through a string literal with the same text.
   */
  static final String B_NEXT = "sandevistan.bounty_next";
  static final String B_ID = "sandevistan.bounty_id";

  /** Any of our non-stackable items in the Weapons tab. */
  public static boolean weapon(ItemStack s) {
    // Only single-item stacks from this mod's namespace can count as weapons; empty stacks are
    // rejected here.
    if (s.isEmpty() || s.getMaxStackSize() != 1) {
      return false;
    }
    if (!"sandevistan".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace())) {
      return false;
    }
    try {
      // The tab category decides the outcome. Any exception while categorising makes the stack a
      // non-weapon rather than breaking the tick that called this.
      return jp.valrotix.sandevistan.gear.TabSorter.category(s) == jp.valrotix.sandevistan.gear.TabSorter.Cat.WEAPONS;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Base 1 plus the ADD_VALUE attack damage modifiers of the item in the main hand. */
  static float playerDamage(ItemStack s) {
    // A one-element array serves as the accumulator because the lambda cannot reassign a local
    // variable. It starts at the base value of 1.
    double[] add = {1.0};
    s.forEachModifier(EquipmentSlot.MAINHAND, (h, mod) -> {
      // Only ADD_VALUE attack-damage modifiers for the main-hand slot are summed; multiplier
      // operations are ignored, so a single +9 modifier yields 10.0.
      if (h.is(Attributes.ATTACK_DAMAGE)
          && mod.operation() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE) {
        add[0] += mod.amount();
      }
    });
    return (float) add[0];
  }

  public static int tier(ItemStack s) {
    CustomData cd = s.get(DataComponents.CUSTOM_DATA);
    // A missing custom-data component and a missing tier key both give -1, which callers treat as
    // "untiered".
    if (cd == null) {
      return -1;
    }
    CompoundTag t = cd.copyTag();
    return t.contains(TIER) ? t.getInt(TIER) : -1;
  }

  /** Roll a weighted tier and apply it to the item. */
  static void roll(ItemStack s, RandomSource r) {
    // With the current weights the total is 100, so pick falls in 0..99.
    int total = 0;
    for (int w : TIER_WEIGHT) {
      total += w;
    }
    int pick = r.nextInt(total);
    int tier = 0;
    // The loop walks the cumulative weights. For example, pick 85 becomes 85-50=35, then 35-28=7,
    // and 7 < 14, so the tier is 2. The loop always stops inside the array because pick is below
    // the total.
    while (pick >= TIER_WEIGHT[tier]) {
      pick -= TIER_WEIGHT[tier];
      tier++;
    }
    setTier(s, tier);
  }

  public static void setTier(ItemStack s, int tier) {
    // Clamping keeps the col and TIER_MULT lookups below within bounds.
    tier = Math.max(0, Math.min(4, tier));
    // The lambdas below need an effectively final copy of the clamped tier.
    final int t = tier;
    // The tier is merged into any existing custom data instead of replacing it.
    CustomData.update(DataComponents.CUSTOM_DATA, s, tag -> tag.putInt(TIER, t));
    // rarity by tier
    s.set(
        DataComponents.RARITY,
        t >= 3 ? Rarity.EPIC : t == 2 ? Rarity.RARE : t == 1 ? Rarity.UNCOMMON : Rarity.COMMON);
    // Text colour per tier, indexed by t; rarity tops out at EPIC, so tiers 3 and 4 differ only in
    // this colour and in their stars.
    ChatFormatting[] col = {
      ChatFormatting.WHITE,
      ChatFormatting.GREEN,
      ChatFormatting.AQUA,
      ChatFormatting.LIGHT_PURPLE,
      ChatFormatting.GOLD
    };
    // There are always five symbols in total: tier 2 gives three filled stars and two hollow ones.
    String stars = "★".repeat(t + 1) + "☆".repeat(4 - t);
    java.util.List<Component> lore = new java.util.ArrayList<>();
    lore.add(Component.translatable("tooltip.sandevistan.tier." + t)
        .append(" " + stars)
        .withStyle(st -> st.withColor(col[t]).withBold(true).withItalic(false)));
    // Katanas show a damage range for their tier instead of a percentage. Other items show a bonus
    // line only above tier 0; for example, tier 3 shows round((2.0-1)*100) = 100.
    if (s.getItem() instanceof KatanaItem) {
      lore.add(Component.translatable(
              "tooltip.sandevistan.katana_dmg", KatanaItem.range(t))
          .withStyle(st -> st.withColor(ChatFormatting.GRAY).withItalic(false)));
    } else if (t > 0) {
      lore.add(Component.translatable("tooltip.sandevistan.tier_bonus", Math.round((TIER_MULT[t] - 1) * 100))
          .withStyle(st -> st.withColor(ChatFormatting.GRAY).withItalic(false)));
    }
    // The whole lore component is replaced, so any lore the stack already had is overwritten on
    // each setTier call.
    s.set(DataComponents.LORE, new ItemLore(lore));
  }

  // === inventory scan: roll untiered weapons =========================

  @SubscribeEvent
  public static void playerTick(PlayerTickEvent.Post e) {
    // Only server players are processed; client-side ticks stop here.
    if (!(e.getEntity() instanceof ServerPlayer sp)) {
      return;
    }
    if (!(sp.level() instanceof ServerLevel sl)) {
      return;
    }
    long tick = sl.getGameTime();
    // Adding the entity id staggers players across ticks. Each player's whole inventory is scanned
    // once every 40 ticks, and only stacks without a tier are rolled, so a stack is never
    // rerolled.
    if ((tick + sp.getId()) % 40 == 0) {
      Inventory inv = sp.getInventory();
      for (int i = 0; i < inv.getContainerSize(); i++) {
        ItemStack st = inv.getItem(i);
        if (weapon(st) && tier(st) < 0) {
          roll(st, sp.getRandom());
        }
      }
    }
    // The bounty check runs every 20 ticks at offset 5. It never lands on the same tick as the
    // inventory scan, because that scan needs a remainder of 0 modulo 20.
    if ((tick + sp.getId()) % 20 == 5) {
      bounty(sl, sp, tick);
    }
  }

  /** Active cameras near an armed player spot them and raise their wanted level. */
  @SuppressWarnings("unused")
  private static void cameras(ServerLevel sl, ServerPlayer sp, long now) {
    // Nothing happens when the camera block is not registered, or when the player is in creative,
    // spectating or invisible.
    if (ExtraContent.CAMERA == null || sp.isCreative() || sp.isSpectator() || sp.isInvisible()) {
      return;
    }
    // Only a player with a weapon() stack in either hand can be spotted.
    if (!(weapon(sp.getMainHandItem()) || weapon(sp.getOffhandItem()))) {
      return;
    }
    net.minecraft.nbt.CompoundTag data = sp.getPersistentData();
    // The cooldown is a game time stored in player data; a missing key reads as 0, so the first
    // check passes.
    if (now < data.getLong("sandevistan.cam_cd")) {
      return;
    }
    net.minecraft.core.BlockPos c = sp.blockPosition();
    net.minecraft.world.phys.Vec3 eye = sp.getEyePosition();
    // The scan covers a 25×17×25 box (10,625 positions) that extends further upward than downward.
    for (net.minecraft.core.BlockPos p :
        net.minecraft.core.BlockPos.betweenClosed(c.offset(-12, -6, -12), c.offset(12, 10, 12))) {
      net.minecraft.world.level.block.state.BlockState b = sl.getBlockState(p);
      if (b.getBlock() != ExtraContent.CAMERA
          || !b.getValue(CameraBlock.ACTIVE)) {
        continue;
      }
      // seen if the player stands in its view cone (facing a lens, in range, in line of sight)
      net.minecraft.world.phys.Vec3 cam = net.minecraft.world.phys.Vec3.atCenterOf(p);
      // The facing direction of the camera, as a unit vector taken from its FACING property.
      net.minecraft.world.phys.Vec3 face = net.minecraft.world.phys.Vec3.atLowerCornerOf(
              b.getValue(CameraBlock.FACING).getNormal());
      net.minecraft.world.phys.Vec3 to = eye.subtract(cam);
      // A dot product of at least 0.25 puts the eye within about 75° of the lens direction. A
      // near-zero offset is skipped so that normalize() never receives a zero vector.
      if (to.lengthSqr() < 1e-3 || to.normalize().dot(face) < 0.25) {
        continue;
      }
      // The ray starts 0.7 blocks toward the player so that it does not hit the camera block
      // itself.
      net.minecraft.world.phys.Vec3 start = cam.add(to.normalize().scale(0.7));
      // Any colliding block between the lens and the eye blocks the view; fluids are ignored.
      if (sl.clip(
                      new net.minecraft.world.level.ClipContext(
                          start,
                          eye,
                          net.minecraft.world.level.ClipContext.Block.COLLIDER,
                          net.minecraft.world.level.ClipContext.Fluid.NONE,
                          sp))
                  .getType()
              == net.minecraft.world.phys.HitResult.Type.BLOCK) {
        continue;
      }
      // A 200-tick cooldown is set, and the return below ensures that at most one camera reacts on
      // each pass.
      data.putLong("sandevistan.cam_cd", now + 200L);
      sp.displayClientMessage(
          Component.translatable("message.sandevistan.camera_spotted").withStyle(ChatFormatting.RED), true);
      sl.playSound(null, p, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_PLING.value(),
          net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 0.6F);
      // spotted armed: raise the wanted level
      try {
        // Failures while adding wanted points are swallowed, so the alert still shows.
        jp.valrotix.sandevistan.wanted.WantedEvents.addPoints(sp, 2, false);
      } catch (Throwable ignored) {
      }
      return;
    }
  }

  /** rare roaming bounty psychos; killing one pays 30-45k eddies */
  private static void bounty(ServerLevel sl, ServerPlayer sp, long now) {
    // Bounties run only in the overworld and never for spectators.
    if (sl.dimension() != Level.OVERWORLD || sp.isSpectator()) {
      return;
    }
    net.minecraft.nbt.CompoundTag data = sp.getPersistentData();
    // The first call only seeds the schedule, placing the first wave 6000 to 11999 ticks ahead.
    if (!data.contains(B_NEXT)) {
      data.putLong(B_NEXT, now + 6000 + sp.getRandom().nextInt(6000));
      return;
    }
    if (data.hasUUID("sandevistan.bounty_id")) {
      // An entity that cannot be found in this level, or one that is dead, counts as gone, and its
      // id is cleared so a new wave can be scheduled.
      net.minecraft.world.entity.Entity e = sl.getEntity(data.getUUID("sandevistan.bounty_id"));
      if (e instanceof net.minecraft.world.entity.LivingEntity le && le.isAlive()) {
        return; // a bounty is already out
      }
      data.remove("sandevistan.bounty_id"); // it was killed or left the world
    }
    if (now < data.getLong(B_NEXT)) {
      return;
    }
    // The next wave is scheduled 12000 to 20999 ticks ahead before the random skip and the water
    // check, so a wave that fails either one is lost rather than retried.
    data.putLong(B_NEXT, now + 12000 + sp.getRandom().nextInt(9000));
    // One wave in three spawns nothing.
    if (sp.getRandom().nextInt(3) == 0) {
      return; // some waves pass empty
    }
    double a = sp.getRandom().nextDouble() * Math.PI * 2;
    // A random direction at 40 to 59 blocks from the player.
    double dist = 40 + sp.getRandom().nextInt(20);
    int x = (int) Math.floor(sp.getX() + Math.cos(a) * dist);
    int z = (int) Math.floor(sp.getZ() + Math.sin(a) * dist);
    // y is the surface height that ignores leaves, so the mob stands on top of the highest solid
    // or fluid column.
    int y = sl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    if (!sl.getBlockState(new net.minecraft.core.BlockPos(x, y - 1, z)).getFluidState().isEmpty()) {
      return; // no spawning on water
    }
    // Spawning stops if the entity type creates nothing or something other than a
    // CyberpsychoEntity.
    if (!(SandevistanMod.CYBERPSYCHO.get().create(sl) instanceof CyberpsychoEntity ent)) {
      return;
    }
    // The spawn position is the centre of the block, with a random yaw.
    ent.moveTo(x + 0.5, y, z + 0.5, sp.getRandom().nextFloat() * 360, 0);
    EventHooks.finalizeMobSpawn(
        ent,
        sl,
        sl.getCurrentDifficultyAt(ent.blockPosition()),
        net.minecraft.world.entity.MobSpawnType.EVENT,
        null);
    jp.valrotix.sandevistan.psycho.NamedPsychos.apply(
        ent, jp.valrotix.sandevistan.psycho.NamedPsychos.random(sl.random));
    // Persistence keeps the bounty from despawning while it roams far from players.
    ent.setPersistenceRequired();
    // death() looks for this tag to pay the reward to whichever player deals the killing blow.
    ent.addTag("sande_bounty");
    ent.getPersistentData().putUUID("sande_bounty_for", sp.getUUID());
    sl.addFreshEntity(ent);
    // The stored id is what lets later checks detect that a bounty is still alive.
    data.putUUID("sandevistan.bounty_id", ent.getUUID());
    sp.sendSystemMessage(
        Component.translatable("message.sandevistan.bounty_start", x, y, z)
            .withStyle(ChatFormatting.GOLD));
    sl.playSound(
        null,
        sp.blockPosition(),
        net.minecraft.sounds.SoundEvents.BELL_BLOCK,
        net.minecraft.sounds.SoundSource.PLAYERS,
        0.8F,
        0.6F);
  }

  // === turf wars: colored gangs; kill a whole crew to free its turf ===

  public static final String GANG = "sande_gang";
  /**
   * The cell id is kept as a long in the mob's persistent data, where Long.MIN_VALUE means "no
   * turf".
   */
  public static final String GANG_CITY = "sande_gang_city";
  /** turf crews */
  public static final String[] GANGS =
      {"tyger_claw", "maelstrom", "valentinos", "animals", "sixth_street", "voodoo_boys", "militech"};

  /**
   * Parallel to GANGS by index; both arrays hold seven entries.
   */
  static final ChatFormatting[] GANG_COLOR = {
    ChatFormatting.RED,
    ChatFormatting.DARK_RED,
    ChatFormatting.GOLD,
    ChatFormatting.LIGHT_PURPLE,
    ChatFormatting.BLUE,
    ChatFormatting.AQUA,
    ChatFormatting.YELLOW,
  };

  /** the default gang of a city cell, hashed from the cell id */
  public static String turfGang(long cell) {
    // The cell is multiplied by a fixed constant and xor-shifted to spread out nearby cell ids.
    // The mapping is deterministic, so a cell always gets the same gang.
    long h = cell * -7046029254386353131L;
    h ^= h >>> 29;
    // floorMod keeps the index in range even when h is negative.
    return GANGS[(int) Math.floorMod(h, (long) GANGS.length)];
  }

  static int gangIndex(String name) {
    for (int i = 0; i < GANGS.length; i++) {
      if (GANGS[i].equals(name)) {
        return i;
      }
    }
    // Unknown names fall back to index 0, the first gang and its red colour.
    return 0;
  }

  /** spawn a member of the cell's default gang (Long.MIN_VALUE: no cell, Tyger Claws) */
  public static net.minecraft.world.entity.Mob spawnGang(
      ServerLevel sl, long cityCell, double x, double y, double z) {
    // Long.MIN_VALUE bypasses the hash and uses the first gang directly.
    return spawnGang(
        sl,
        cityCell,
        x,
        y,
        z,
        cityCell == Long.MIN_VALUE ? "tyger_claw" : turfGang(cityCell));
  }

  /** spawn a crew member with an explicit gang */
  public static net.minecraft.world.entity.Mob spawnGang(
      ServerLevel sl, long cityCell, double x, double y, double z, String gang) {
    // The scavenger entity type is looked up by id. If it is missing or does not create a Mob,
    // null is returned, and callers must handle that.
    net.minecraft.world.entity.EntityType<?> t =
        BuiltInRegistries.ENTITY_TYPE.getOptional(ExtraContent.id("scavenger")).orElse(null);
    if (t == null || !(t.create(sl) instanceof net.minecraft.world.entity.Mob m)) {
      return null;
    }
    m.moveTo(x, y, z, sl.random.nextFloat() * 360, 0);
    // finalizeSpawn may hand out equipment; the armour part of it is cleared further down.
    m.finalizeSpawn(
        sl,
        sl.getCurrentDifficultyAt(net.minecraft.core.BlockPos.containing(x, y, z)),
        net.minecraft.world.entity.MobSpawnType.STRUCTURE,
        null);
    m.setPersistenceRequired();
    // The tag and the two data keys are read back by gangTargets, fightMonsters, death and
    // gangName.
    m.addTag(GANG);
    m.getPersistentData().putLong(GANG_CITY, cityCell);
    m.getPersistentData().putString("sande_gang_id", gang);
    // The name colour comes from gangIndex, so an unknown gang id is shown in the first gang's
    // colour.
    m.setCustomName(Component.translatable("entity.sandevistan." + gang).withStyle(GANG_COLOR[gangIndex(gang)]));
    // This crew has no weapons and gets a base attack damage of 16 and a movement speed of 0.34
    // instead.
    if (gang.equals("animals")) {
      if (m instanceof jp.valrotix.sandevistan.ScavengerEntity se) {
        se.setVariant(1);
      }
      // animals fight bare-handed: strong and fast instead
      m.setItemSlot(EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
      m.setItemSlot(EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
      net.minecraft.world.entity.ai.attributes.AttributeInstance dmg =
          m.getAttribute(Attributes.ATTACK_DAMAGE);
      if (dmg != null) {
        dmg.setBaseValue(16.0D);
      }
      net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
          m.getAttribute(Attributes.MOVEMENT_SPEED);
      if (speed != null) {
        speed.setBaseValue(0.34D);
      }
    } else {
      // The first gang gets a katana half the time and the second a quarter of the time; the other
      // gangs never get one.
      boolean katana =
          gang.equals("tyger_claw") ? sl.random.nextBoolean() : (gang.equals("maelstrom") && sl.random.nextInt(4) == 0);
      if (katana && ExtraContent.KATANA != null) {
        // One katana in three is chosen from index 0..3 of ExtraContent.katanas(); the others use
        // KATANA_RED.
        net.minecraft.world.item.ItemStack katanaStack = new net.minecraft.world.item.ItemStack(
                sl.random.nextInt(3) == 0
                    ? ExtraContent.katanas()[sl.random.nextInt(4)]
                    : ExtraContent.KATANA_RED);
        // The mob's katana gets a weighted tier, which incoming() then uses for its damage.
        roll(katanaStack, sl.random);
        m.setItemSlot(EquipmentSlot.MAINHAND, katanaStack);
        // An 8% drop chance for the katana on death.
        m.setDropChance(EquipmentSlot.MAINHAND, 0.08F);
      }
    }
    // crews fight in street clothes: clear the armor the base mob rolled
    for (EquipmentSlot s : new EquipmentSlot[] {
      EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    }) {
      // All four armour slots are emptied, whatever the spawn step equipped.
      m.setItemSlot(s, net.minecraft.world.item.ItemStack.EMPTY);
    }
    // The mob is added to the world before its health is set; the health values are applied to the
    // same object afterward.
    sl.addFreshEntity(m);
    // boss-grade HP: 300-500, with all max health modifiers dropped
    var maxHealth = m.getAttribute(Attributes.MAX_HEALTH);
    if (maxHealth != null) {
      // The modifiers are copied first so that removing them does not change the collection being
      // iterated.
      for (net.minecraft.world.entity.ai.attributes.AttributeModifier modifier : java.util.List.copyOf(maxHealth.getModifiers())) {
        maxHealth.removeModifier(modifier.id());
      }
      // nextInt(201) yields 0..200, so the base maximum health is 300 to 500.
      maxHealth.setBaseValue(300 + sl.random.nextInt(201));
      // Current health is raised to the new maximum; without this step the mob would keep the
      // health from finalizeSpawn.
      m.setHealth(m.getMaxHealth());
    }
    return m;
  }

  static net.minecraft.network.chat.Component gangName(LivingEntity e) {
    String g = e.getPersistentData().getString("sande_gang_id");
    // Mobs without a stored gang id are named after the first gang.
    return Component.translatable("entity.sandevistan." + (g.isEmpty() ? "tyger_claw" : g));
  }

  // === arasaka ==========================================================
  // arasaka mobs leave players alone unless provoked. hurting one raises an
  // alarm that turns nearby idle guards on the attacker and keeps the area
  // hostile for a while

  /** recent violations: {x, z, expiryGameTime} */
  static final java.util.List<long[]> ALARMS =
      new java.util.ArrayList<>();

  static boolean arasaka(Entity e) {
    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
    // Identifies the guarded faction by the namespace of the entity type's registry id.
    return id != null && id.getNamespace().equals("arasakatower");
  }

  /** is there an active alarm within 96 blocks of {@code where}? */
  static boolean alarmed(Entity where) {
    long now = where.level().getGameTime();
    // Expired alarms are removed lazily on each query, using the querying entity's level time.
    ALARMS.removeIf(a -> a[2] < now);
    for (long[] a : ALARMS) {
      // Only horizontal distance counts, within a radius of 96.
      if (Math.hypot(a[0] - where.getX(), a[1] - where.getZ()) < 96) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs at HIGH priority, before the normal-priority gangTargets, and cancels the target change
   * unless the player has given a reason.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void arasakaHold(LivingChangeTargetEvent e) {
    LivingEntity ent = e.getEntity();
    LivingEntity nt = e.getNewAboutToBeSetTarget();
    // Only server-side target changes toward a player by the guarded faction are considered.
    if (ent.level().isClientSide || !(nt instanceof Player p) || !arasaka(ent)) {
      return;
    }
    // story mobs may target the player
    if (ent.getTags().contains("sande_story")) {
      return;
    }
    // the player is only a valid target after an alarm, an attack or a provocation
    if (!(alarmed(ent)
        || ent.getLastHurtByMob() == p
        || (ent instanceof net.minecraft.world.entity.Mob m
            && Stealth.provoked(m, p)))) {
      e.setCanceled(true);
    }
  }

  /**
   * Hurting a faction mob creates or refreshes an alarm zone and turns nearby idle faction mobs on
   * the attacker.
   */
  @SubscribeEvent
  public static void arasakaAlarm(LivingIncomingDamageEvent e) {
    LivingEntity ent = e.getEntity();
    if (!(ent.level() instanceof ServerLevel sl) || !arasaka(ent)) {
      return;
    }
    // getEntity() is the responsible entity, so ranged and indirect hits from a player count too.
    if (!(e.getSource().getEntity() instanceof Player attacker)) {
      return;
    }
    // Checked before the new entry is added, so the warning appears only when no alarm was already
    // active nearby.
    boolean fresh = !alarmed(ent);
    // Older alarms within 48 blocks are replaced rather than stacked. The new one expires 6000
    // ticks later, and its coordinates are truncated to whole numbers.
    ALARMS.removeIf(a -> Math.hypot(a[0] - ent.getX(), a[1] - ent.getZ()) < 48);
    ALARMS.add(new long[] {
      (long) ent.getX(), (long) ent.getZ(), sl.getGameTime() + 6000L
    });
    // turn nearby idle arasaka mobs on the attacker
    for (net.minecraft.world.entity.Mob m : sl.getEntitiesOfClass(
        net.minecraft.world.entity.Mob.class,
        ent.getBoundingBox().inflate(96),
        ExtraEvents::arasaka)) {
      // Only mobs without a current target are redirected, and the damaged mob itself is included
      // when it is a Mob. The alarm is added before these setTarget calls, so a target-change
      // check such as arasakaHold finds it active.
      if (m.getTarget() == null) {
        m.setTarget(attacker);
      }
    }
    // The message and the horn play only once per new alarm, not on every hit.
    if (fresh && attacker instanceof ServerPlayer sp) {
      sp.displayClientMessage(
          Component.translatable("message.sandevistan.arasaka_alarm")
              .withStyle(ChatFormatting.RED, ChatFormatting.BOLD),
          true);
      sl.playSound(
          null,
          ent.blockPosition(),
          net.minecraft.sounds.SoundEvents.RAID_HORN.value(),
          net.minecraft.sounds.SoundSource.HOSTILE,
          0.8F,
          1.4F);
    }
  }

  @SubscribeEvent
  public static void gangTargets(LivingChangeTargetEvent e) {
    LivingEntity attacker = e.getEntity();
    LivingEntity target = e.getNewAboutToBeSetTarget();
    // Nothing is decided for null targets or on the client.
    if (target == null || attacker.level().isClientSide) {
      return;
    }
    boolean g = attacker.getTags().contains(GANG);
    boolean tg = target.getTags().contains(GANG);
    boolean tcivil = target instanceof net.minecraft.world.entity.npc.AbstractVillager
        || target instanceof jp.valrotix.sandevistan.city.CivilianEntity;
    boolean tpolice = target instanceof jp.valrotix.sandevistan.NcpdEntity
        || target instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity;
    boolean apolice = attacker instanceof jp.valrotix.sandevistan.NcpdEntity
        || attacker instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity;
    // gangs never aggro civilians/police; police ignore gang members
    if (g && (tcivil || tpolice)) {
      e.setCanceled(true);
    }
    if (apolice && tg) {
      e.setCanceled(true);
    }
    if (g && tg) {
      e.setCanceled(true); // gang members ignore each other
    }
    // crews hold their fire on the player unless attacked or provoked
    if (g && target instanceof Player tp && !(attacker.getLastHurtByMob() == tp
        || (attacker instanceof net.minecraft.world.entity.Mob am
            && Stealth.provoked(am, tp))
        || attacker.getTags().contains("sande_story"))) {
      e.setCanceled(true);
    }
    // roaming scavengers leave unarmed players alone unless attacked or provoked
    if (!g
        && attacker instanceof jp.valrotix.sandevistan.ScavengerEntity
        && target instanceof Player tp
        && !(armed(tp)
            || attacker.getLastHurtByMob() == tp
            || attacker.getTags().contains("sande_story") ||
        (attacker instanceof net.minecraft.world.entity.Mob am
                && Stealth.provoked(am, tp)))) {
      e.setCanceled(true);
    }
  }

  /** holding a vanilla weapon, a katana, a gun, or one of our hammers, grenades or knives */
  public static boolean armed(Player p) {
    // Both hands are checked, and one qualifying item is enough.
    for (net.minecraft.world.item.ItemStack h : new net.minecraft.world.item.ItemStack[] {
      p.getMainHandItem(), p.getOffhandItem()
    }) {
      if (h.isEmpty()) {
        continue;
      }
      net.minecraft.world.item.Item item = h.getItem();
      if (item instanceof net.minecraft.world.item.SwordItem
          || item instanceof net.minecraft.world.item.AxeItem
          || item instanceof net.minecraft.world.item.TridentItem
          || item instanceof net.minecraft.world.item.ProjectileWeaponItem
          || item instanceof net.minecraft.world.item.MaceItem
          || item instanceof KatanaItem) {
        return true;
      }
      try {
        // A gun spec from GunLogic counts as armed; exceptions there are ignored and the checks
        // continue.
        if (jp.valrotix.sandevistan.GunLogic.spec(h) != null) {
          return true;
        }
      } catch (Throwable ignored) {
      }
      net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
      if (id != null && id.getNamespace().equals("sandevistan")) {
        String pth = id.getPath();
        // A substring match on the item path inside this mod's namespace.
        if (pth.contains("hammer") || pth.contains("grenade") || pth.contains("knife")) {
          return true;
        }
      }
    }
    return false;
  }

  @SubscribeEvent
  public static void fightMonsters(EntityTickEvent.Post e) {
    if (!(e.getEntity() instanceof net.minecraft.world.entity.Mob m)) {
      return;
    }
    // Each mob is handled once every 20 ticks, staggered by its id.
    if (m.level().isClientSide || (m.tickCount + m.getId()) % 20 != 0) {
      return;
    }
    // landlords stuck inside a solid block are lifted on top of it
    if (m.getTags().contains("sande_landlord")) {
      net.minecraft.core.BlockPos gb = m.blockPosition();
      if (!m.level().getBlockState(gb).getCollisionShape(m.level(), gb).isEmpty()) {
        m.teleportTo(m.getX(), gb.getY() + 1.05, m.getZ());
      }
      return;
    }
    LivingEntity t = m.getTarget();
    // A mob that already has a living target keeps it.
    if (t != null && t.isAlive()) {
      return; // already fighting someone
    }
    // Only police and gang members hunt monsters.
    if (!(m instanceof jp.valrotix.sandevistan.NcpdEntity) && !m.getTags().contains(GANG)) {
      return;
    }
    // hunt the nearest visible vanilla monster within 24 blocks
    LivingEntity best = null;
    // The box is inflated by 24, and the squared-distance check against 576 narrows it to a
    // 24-block sphere. Only Enemy mobs from the vanilla namespace are candidates, and the closest
    // one in line of sight wins.
    double bd = 24 * 24;
    for (Mob x : m.level()
        .getEntitiesOfClass(
            Mob.class,
            m.getBoundingBox().inflate(24),
            x ->
                x instanceof net.minecraft.world.entity.monster.Enemy
                    && x.isAlive()
                    && "minecraft".equals(BuiltInRegistries.ENTITY_TYPE.getKey(x.getType()).getNamespace()))) {
      double d = x.distanceToSqr(m);
      if (d < bd && m.hasLineOfSight(x)) {
        bd = d;
        best = x;
      }
    }
    if (best != null) {
      m.setTarget(best);
    }
  }

  @SubscribeEvent
  public static void death(LivingDeathEvent e) {
    LivingEntity ent = e.getEntity();
    if (!(ent.level() instanceof ServerLevel sl)) {
      return;
    }
    // The player responsible gets 30000 + nextInt(15001), which is 30000 to 45000 inclusive.
    if (ent.getTags().contains("sande_bounty")
        && e.getSource().getEntity() instanceof ServerPlayer sp) {
      long bounty = 30000 + sl.random.nextInt(15001); // 30-45k
      jp.valrotix.sandevistan.eddies.Eddies.add(sp, bounty);
      sp.sendSystemMessage(
          Component.translatable("message.sandevistan.bounty_done", bounty)
              .withStyle(ChatFormatting.GOLD));
      sl.playSound(null, sp.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.2F);
    }
    // The turf logic below applies only to gang members.
    if (!ent.getTags().contains(GANG)) {
      return;
    }
    // Mobs spawned without a cell id are stored with Long.MIN_VALUE and stop here.
    long cell = ent.getPersistentData().getLong(GANG_CITY);
    if (cell == Long.MIN_VALUE) {
      return; // wild gang: no turf
    }
    // crew-mates still standing?
    java.util.List<Mob> mates = sl.getEntitiesOfClass(
        Mob.class,
        ent.getBoundingBox().inflate(160),
        x -> x != ent && x.isAlive() && x.getTags().contains(GANG) && x.getPersistentData().getLong(GANG_CITY) == cell);
    // Mates are living, tagged mobs of the same cell within a 160-block box, excluding the dying
    // mob. While any remain, the killer is only told how many are left.
    if (!mates.isEmpty()) {
      if (e.getSource().getEntity() instanceof ServerPlayer sp) {
        sp.displayClientMessage(
            Component.translatable("message.sandevistan.turf_left", gangName(ent), mates.size())
                .withStyle(ChatFormatting.RED),
            true);
      }
      return;
    }
    // turf's clear: reward everyone nearby
    for (ServerPlayer sp : sl.getEntitiesOfClass(
        ServerPlayer.class, ent.getBoundingBox().inflate(96))) {
      // When none remain, every server player in a 96-block box gets 40000, whether or not they
      // took part in the fight.
      jp.valrotix.sandevistan.eddies.Eddies.add(sp, 40000);
      sp.sendSystemMessage(
          Component.translatable("message.sandevistan.turf_freed", gangName(ent), 40000)
              .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
      sl.playSound(null, sp.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8F, 1.0F);
    }
  }

  /** stray player hits on police are cancelled unless the player is wanted or aiming at them */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void policeStray(LivingIncomingDamageEvent e) {
    LivingEntity ent = e.getEntity();
    // Only hits on the two police entity types are filtered.
    if (!(ent instanceof jp.valrotix.sandevistan.NcpdEntity)
        && !(ent instanceof jp.valrotix.sandevistan.MaxTacOperatorEntity)) {
      return;
    }
    if (!(e.getSource().getEntity() instanceof ServerPlayer sp)) {
      return;
    }
    try {
      // Wanted players may hit police. If the wanted lookup throws, the hit is let through rather
      // than cancelled.
      if (jp.valrotix.sandevistan.wanted.WantedAttachments.get(sp).stars() > 0) {
        return; // wanted: police are fair game
      }
    } catch (Throwable ignored) {
      return;
    }
    if (aimedAt(sp, ent)) {
      return; // actively going for them: fair game
    }
    // Cancelled at HIGHEST priority, so the lower-priority damage handlers never see the stray
    // hit.
    e.setCanceled(true); // a stray hit: ignored
  }

  /** within 80 blocks, with the look ray through their box or them in the crosshair */
  static boolean aimedAt(ServerPlayer sp, LivingEntity e) {
    net.minecraft.world.phys.Vec3 eye = sp.getEyePosition();
    net.minecraft.world.phys.Vec3 look = sp.getLookAngle();
    // Nothing beyond 80 blocks counts as aimed.
    if (e.distanceToSqr(sp) > 80 * 80) {
      return false;
    }
    // The look ray, 80 blocks long, is tested against the target's box expanded by 0.35 on each
    // side.
    if (e.getBoundingBox().inflate(0.35).clip(eye, eye.add(look.scale(80))).isPresent()) {
      return true; // the aim line passes through them
    }
    net.minecraft.world.phys.Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
    // A dot product above 0.985 is about 10° from the look direction. The length check keeps
    // normalize() away from a zero vector.
    return to.lengthSqr() > 1e-4 && to.normalize().dot(look) > 0.985; // in the crosshair
  }

  // === immortal merchants ===============================================

  private static boolean merchant(LivingEntity e) {
    try {
      // If the shop check throws, the entity is treated as not being a merchant.
      return jp.valrotix.sandevistan.eddies.Shop.isShop(e);
    } catch (Throwable t) {
      return false;
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void merchantHurt(LivingIncomingDamageEvent e) {
    // Every hit is cancelled except damage tagged as bypassing invulnerability.
    if (merchant(e.getEntity()) && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
      e.setCanceled(true);
      // Clearing fire stops burning from hitting the merchant again on each tick.
      e.getEntity().clearFire();
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void merchantDeath(LivingDeathEvent e) {
    LivingEntity ent = e.getEntity();
    if (merchant(ent) && !e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
      // The death is cancelled and health is restored to full, so only damage that bypasses
      // invulnerability can kill a merchant.
      e.setCanceled(true);
      ent.setHealth(ent.getMaxHealth());
    }
  }

  // === sandevistan: accelerated hits ignore invulnerability frames ====

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void sandevistanHits(LivingIncomingDamageEvent e) {
    LivingEntity v = e.getEntity();
    if (v.level().isClientSide) {
      return;
    }
    // Self-inflicted damage and non-player sources are skipped.
    if (!(e.getSource().getEntity() instanceof ServerPlayer sp) || v == sp) {
      return;
    }
    try {
      if (fastAgainst(sp, v)) {
        // Resetting the victim's invulnerability ticks stops the following hit from being absorbed
        // by the usual damage cooldown. Exceptions leave the normal rules in place.
        v.invulnerableTime = 0; // let every accelerated hit land
      }
    } catch (Throwable ignored) {
    }
  }

  // === berserk: more damage dealt, less taken, kills heal ===============

  static boolean berserk(Object entity) {
    try {
      // Any exception while checking the ability counts as "not berserk".
      return entity instanceof ServerPlayer sp
          && jp.valrotix.sandevistan.BerserkAbility.isActive(sp);
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Runs at LOW priority, after incoming() at HIGH, so these multipliers apply on top of the tier
   * scaling.
   */
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void berserkDamage(LivingIncomingDamageEvent e) {
    LivingEntity v = e.getEntity();
    if (v.level().isClientSide) {
      return;
    }
    net.minecraft.world.damagesource.DamageSource src = e.getSource();
    if (berserk(src.getEntity()) && src.getEntity() != v) {
      // A melee hit means the direct entity is the attacker itself. Melee multiplies damage by 1.8
      // (10 becomes 18); other hits multiply by 1.4.
      boolean melee = src.getDirectEntity() == src.getEntity();
      e.setAmount(e.getAmount() * (melee ? 1.8F : 1.4F));
      if (melee && src.getEntity() instanceof ServerPlayer sp) {
        // The vector from the victim to the attacker pushes the victim away from the player; every
        // berserk melee hit also heals the attacker by 1.
        v.knockback(0.8, sp.getX() - v.getX(), sp.getZ() - v.getZ());
        sp.heal(1.0F);
      }
    }
    if (berserk(v)) {
      // A berserk victim takes half damage. This also applies when both sides are berserk, so a
      // 10-point melee hit becomes 18 and then 9.
      e.setAmount(e.getAmount() * 0.5F);
    }
  }

  @SubscribeEvent
  public static void berserkKill(LivingDeathEvent e) {
    if (!berserk(e.getSource().getEntity()) || !(e.getSource().getEntity() instanceof ServerPlayer sp)) {
      return;
    }
    // A kill while berserk heals 6 and gives speed amplifier 1 for 60 ticks, with particles
    // hidden.
    sp.heal(6.0F);
    sp.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 1, false, false));
  }

  static boolean fastAgainst(ServerPlayer sp, LivingEntity victim) {
    // True when the attacker's sandevistan is active or the victim's time scale is below 0.99.
    return jp.valrotix.sandevistan.progress.ProgressXp.sandevistanActive(sp)
        || jp.valrotix.sandevistan.hack.TimeSkip.scaleOf(victim) < 0.99;
  }

  /** a swing with the sandevistan active (or at a slowed target) clears the target's
   * invulnerability frames before the hit lands */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void sandevistanSwing(AttackEntityEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer sp) || !(e.getTarget() instanceof LivingEntity t)) {
      return;
    }
    // The swing resets the target's frames before the damage event, so fast hits land; any
    // exception is swallowed.
    try {
      if (fastAgainst(sp, t)) {
        t.invulnerableTime = 0;
      }
    } catch (Throwable ignored) {
    }
  }

  // === guard stance + katana bullet-clash ===============================

  /** true while a deflected hit is being dealt back to its attacker */
  private static boolean reflecting = false;

  /** Lead & Steel level 2 or higher lets the guard block ranged hits */
  static boolean guardPerk(Player p) {
    try {
      // A perk level below 2, or any exception during the lookup, means ranged hits are not
      // blocked.
      return jp.valrotix.sandevistan.progress.ProgressAttachments.get(p).perkLevel("lead_and_steel") >= 2;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * HIGH priority puts this after the HIGHEST handlers (merchants, police, sandevistan) and before
   * berserkDamage at LOW.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void incoming(LivingIncomingDamageEvent e) {
    LivingEntity ent = e.getEntity();
    if (ent.level().isClientSide) {
      return;
    }
    // guard stance: blocks ranged hits with the perk, softens frontal melee hits
    if (ent instanceof Player defender && KatanaItem.guarding(defender)) {
      net.minecraft.world.damagesource.DamageSource src = e.getSource();
      // atk is null for damage that has no living source, such as the environment.
      LivingEntity atk = src.getEntity() instanceof LivingEntity l ? l : null;
      // ranged: projectiles, bullets, indirect hits or attackers more than 3.5 blocks away
      boolean ranged = src.getDirectEntity() instanceof net.minecraft.world.entity.projectile.Projectile
          || src.getDirectEntity() instanceof jp.valrotix.sandevistan.EnemyBullet
          || (atk != null && src.getDirectEntity() != atk)
          || src.is(DamageTypeTags.IS_PROJECTILE)
          || (atk != null && atk.distanceToSqr(defender) > 3.5 * 3.5);
      // Melee always passes this gate; ranged hits pass only with the guard perk.
      if (!ranged || guardPerk(defender)) {
        // Explosions are never caught. With the perk they pass the gate, but because they count as
        // ranged they get no frontal reduction either.
        boolean blockable = ranged && !src.is(DamageTypeTags.IS_EXPLOSION);
        if (blockable) {
          // the block catches it: sparks and a metal ring, no damage (explosions excluded)
          float raw = e.getAmount();
          e.setCanceled(true);
          defender.swing(InteractionHand.MAIN_HAND, true);
          if (ent.level() instanceof ServerLevel sl) {
            sl.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    defender.getX(),
                    defender.getEyeY() - 0.3,
                    defender.getZ(),
                    10,
                    0.3,
                    0.3,
                    0.3,
                    0.3);
            sl.playSound(
                null,
                defender.blockPosition(),
                net.minecraft.sounds.SoundEvents.ANVIL_LAND,
                net.minecraft.sounds.SoundSource.PLAYERS,
                0.5F,
                2.0F);
            // bullet_deflect perk: the blocked damage goes back to an attacker within 64 blocks
            boolean canDeflect;
            try {
              canDeflect = jp.valrotix.sandevistan.progress.ProgressAttachments.get(defender)
                  .hasPerk("bullet_deflect");
            } catch (Throwable t) {
              canDeflect = false;
            }
            // Deflecting needs the perk, no deflection already in progress, and a living attacker
            // other than the defender within 64 blocks.
            if (canDeflect && !reflecting && atk != null && atk != defender && atk.isAlive()
                && atk.distanceToSqr(defender) < 64 * 64) {
              net.minecraft.world.phys.Vec3 trailStart = defender.getEyePosition();
              net.minecraft.world.phys.Vec3 trailEnd = atk.getEyePosition();
              // visible trail: criticals streak where the bullet came back
              for (int i = 0; i <= 12; i++) {
                // Thirteen evenly spaced points from i=0 to i=12 draw the trail, including both
                // endpoints.
                net.minecraft.world.phys.Vec3 point = trailStart.lerp(trailEnd, i / 12.0);
                sl.sendParticles(
                    net.minecraft.core.particles.ParticleTypes.CRIT,
                    point.x, point.y, point.z, 1, 0, 0, 0, 0);
              }
              // The attacker's frames are cleared so the returned hit is not absorbed by its own
              // damage cooldown.
              atk.invulnerableTime = 0;
              // The flag is set before the attacker is hurt, because the hurt call fires this
              // handler again; finally clears it even if hurt throws.
              reflecting = true;
              try {
                atk.hurt(defender.damageSources().playerAttack(defender), raw);
              } finally {
                reflecting = false;
              }
            }
          }
          // The hit is cancelled, so the tier scaling below is skipped.
          return;
        }
        // a melee hit mostly stopped (frontal arc only)
        net.minecraft.world.phys.Vec3 from = src.getSourcePosition();
        // A hit with no source position counts as frontal. A dot product above 0.2 is roughly
        // within 78° of the look direction.
        boolean front = from == null
            || defender.getLookAngle().dot(
                    from.subtract(defender.getEyePosition()).normalize()) > 0.2;
        if (front && !ranged) {
          // A frontal melee hit keeps 30% of its damage (10 becomes 3) and then still goes through
          // the tier scaling below.
          e.setAmount(e.getAmount() * 0.3F);
        }
      }
    }
    // tiered weapons deal their tier's damage
    if (e.getSource().getEntity() instanceof Player attacker) {
      // Any hit credited to a player uses the player's current main-hand item, including ranged
      // hits.
      ItemStack held = attacker.getMainHandItem();
      int tier = tier(held);
      if (held.getItem() instanceof KatanaItem
          && e.getSource().getDirectEntity() == attacker) {
        // Direct katana hits scale by damage/50, so a rolled value of 50 leaves the amount
        // unchanged; an untiered katana counts as tier 0.
        e.setAmount(e.getAmount() * KatanaItem.damage(Math.max(0, tier), attacker.getRandom()) / 50F);
      } else {
        // any other item: scale by its tier multiplier
        float m = tierMult(held);
        // The multiplier is skipped when it is exactly 1, for example for untiered items from
        // other namespaces.
        if (m != 1f) {
          e.setAmount(e.getAmount() * m);
        }
      }
    }
    // mob-held katanas and hammers ignore the generic damage: hit by tier instead
    else if (e.getSource().getEntity() instanceof Mob mob
        && e.getSource().getDirectEntity() == mob
        && (mob.getMainHandItem().getItem() instanceof KatanaItem
            || mob.getMainHandItem().getItem() instanceof SasquatchHammerItem)) {
      // For a mob's direct hit with a katana or hammer, the amount is replaced rather than scaled,
      // and an untiered item counts as tier 0.
      ItemStack held = mob.getMainHandItem();
      int tier = Math.max(0, tier(held));
      if (held.getItem() instanceof KatanaItem) {
        e.setAmount(KatanaItem.damage(tier, mob.getRandom()));
      } else {
        // Hammers use their own attribute damage times TIER_MULT, without tierMult's
        // normalisation. For example, a base of 10 at tier 2 gives 16.0.
        e.setAmount(playerDamage(held) * TIER_MULT[Math.min(4, tier)]);
      }
    }
  }
}
