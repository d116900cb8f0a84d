/*
 * Forces damage from mob attackers to fixed values for each weapon, and stops players from
 * attacking while optical camo is active. Camo checks cancel both incoming damage and melee swings
 * at highest priority. At lowest priority, parity swaps a mob's damage for a wire, gun or melee
 * value. Players hit by mob gun rounds go into a weak set, and at the end of each server level
 * tick their hurtMarked flag is cleared.
 */
package jp.valrotix.sandevistan;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import jp.valrotix.arasakatower.BladeOperativeEntity;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;
import jp.valrotix.nf.neoforge.event.entity.player.AttackEntityEvent;
import jp.valrotix.nf.neoforge.event.tick.LevelTickEvent;
import jp.valrotix.sandevistan.extra.ExtraEvents;
import jp.valrotix.sandevistan.extra.KatanaItem;
import jp.valrotix.sandevistan.gear.MeleeWeaponItem;
import jp.valrotix.sandevistan.progress.ProgressXp;
import jp.valrotix.sandevistan.psycho.NamedPsychos;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// 敵の与ダメージを武器ごとの固定値に揃える。光学迷彩中のプレイヤーは攻撃できない
@EventBusSubscriber(modid="sandevistan")
public final class EnemyParity{private EnemyParity(){}
 /**
  * Registry path of the stack's item, with no namespace; an empty stack gives "" so it never
  * matches a gun.
  */
 static String id(ItemStack s){return s.isEmpty()?"":BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();}
 /**
  * Fixed damage per round for these guns, used as-is in place of the incoming amount.
  */
 static final Map<String,Float> GUN=Map.of("lexington",65f,"aias",60f,"overture",128f,"yukimura",43f,"shingen",43f,"defender",39f,"tsunami_nekomata",191f);
 /**
  * Counts as a gun if it has a fixed value, is db2_testera, or has an entry in GunCatalog.
  */
 static boolean isGun(String i){return GUN.containsKey(i)||"db2_testera".equals(i)||GunCatalog.get(i)!=null;}
 /**
  * Multiplier on the incoming amount for db2_testera; an amount of 6 becomes 42.
  */
 static final float TESTERA_PELLET_RATIO=7f;
 static String heldId(LivingEntity e){return id(e.getMainHandItem());}
 /**
  * When both hands hold guns and one is db2_testera, the amount picks the gun: main lexington,
  * off-hand db2_testera gives db2_testera for a=8 and lexington for a=4. Two other guns give the
  * main hand. One gun gives that gun; none gives "".
  */
 static String gunOf(LivingEntity le,float a){String m=heldId(le),o=id(le.getOffhandItem());boolean mg=isGun(m),og=isGun(o);if(mg&&og){if("db2_testera".equals(m)||"db2_testera".equals(o)){String ot="db2_testera".equals(m)?o:m;return a>5f?"db2_testera":ot;}return m;}return mg?m:og?o:"";}
 /**
  * The fixed map wins first. A catalog-only gun gives its Spec damage times burst times pellets,
  * each at least 1. An unknown gun keeps the amount a.
  */
 static float gunDamage(String gun,float a){if("db2_testera".equals(gun))return a*TESTERA_PELLET_RATIO;Float g=GUN.get(gun);if(g==null&&GunCatalog.get(gun)!=null){var e=GunCatalog.get(gun);return GunLogic.Spec.valueOf(gun.toUpperCase(Locale.ROOT)).damage*Math.max(1,e.burst())*Math.max(1,e.pellets());}return g!=null?g:a;}
 /**
  * Hits still allowed under camo: self-damage, magic, indirect magic, and explosions whose direct
  * entity is the player.
  */
 @SubscribeEvent(priority=EventPriority.HIGHEST) public static void camoNoAttack(LivingIncomingDamageEvent ev){DamageSource s=ev.getSource();if(!(s.getEntity() instanceof ServerPlayer p))return;if(ev.getEntity()==p ||!ProgressXp.camoActive(p)||s.is(DamageTypes.MAGIC)||s.is(DamageTypes.INDIRECT_MAGIC)||(s.is(DamageTypeTags.IS_EXPLOSION)&&s.getDirectEntity()==p))return;ev.setCanceled(true);}
 /**
  * Cancels the swing itself, so no attack runs before damage is computed.
  */
 @SubscribeEvent(priority=EventPriority.HIGHEST) public static void camoNoMelee(AttackEntityEvent ev){if(ev.getEntity() instanceof ServerPlayer p&&ProgressXp.camoActive(p))ev.setCanceled(true);}
 /**
  * Weak keys, so a player who is dropped elsewhere does not stay referenced.
  */
 private static final Set<Player> ROUND_HIT=Collections.newSetFromMap(new WeakHashMap<>());
 /**
  * Only records the hit; clearing happens at the end of the tick, after hurt processing has set
  * the flag.
  */
 @SubscribeEvent(priority=EventPriority.HIGHEST) public static void markRound(LivingIncomingDamageEvent ev){if(!(ev.getEntity() instanceof Player p))return;if(ev.getSource().getEntity() instanceof Mob m&&MobGunDamage.isApplying(m))ROUND_HIT.add(p);}
 /**
  * Clearing hurtMarked stops the hit's motion from being sent to that player. Only players in the
  * ticking level are cleared and removed, so players in other levels wait for their own level's
  * tick.
  */
 @SubscribeEvent public static void settleRounds(LevelTickEvent.Post ev){if(ROUND_HIT.isEmpty()||ev.getLevel().isClientSide)return;for(Player p:ROUND_HIT){if(p.level()==ev.getLevel())p.hurtMarked=false;}ROUND_HIT.removeIf(p->p.level()==ev.getLevel());}
 /**
  * Lowest priority runs after the other listeners, so the values set here replace amounts changed
  * earlier.
  */
 @SubscribeEvent(priority=EventPriority.LOWEST) public static void parity(LivingIncomingDamageEvent ev){
  // Only non-player mobs count, and a mob hurting itself is skipped.
  DamageSource src=ev.getSource();Entity att=src.getEntity();if(!(att instanceof Mob m)||att instanceof Player||ev.getEntity()==att)return;
  // A cyberpsycho driven by a player skips the gun branch and falls through to melee.
  boolean cyberpsychoPlayer=m instanceof CyberpsychoEntity cp&&cp.isPlayerCyberpsycho();float a=ev.getAmount();
  // Branches are checked in order: a monowire combo first, then gun damage, then direct melee. An
  // amount matching no case is left unchanged.
  if(MonowireLogic.mobWireCombo>=0){
   // Combo 2 gives 128; any other non-negative combo gives 80.
   ev.setAmount(MonowireLogic.mobWireCombo==2?WIRE_CROSS:WIRE);
  }else if(!cyberpsychoPlayer &&(EnemyGunHit.active||MobGunDamage.isApplying(m))){
   // A gun gives its gun damage, a stinger 50, and a MaxTac operator a third of the amount.
   // Anything else keeps the amount.
   String g=gunOf(m,a);if(!g.isEmpty())ev.setAmount(gunDamage(g,a));else if("stinger".equals(heldId(m)))ev.setAmount(STINGER);
   else if(m instanceof MaxTacOperatorEntity)ev.setAmount(a/3f);
  }else if(!EnemyGunHit.active&&src.getDirectEntity()==m){
   // Only direct hits get here, so projectiles keep their amount. MaxTac role 0 gives 198.58 at
   // 500 or more, else 99.29. Role 1 gives 128 at 400 or more, else 80. Other roles get a third.
   // Other mobs go by held item: a scavenger gun, stinger, katana tier, or melee weapon data. Next
   // come cyberpsycho blade or bare-handed gorilla styles, then the blade operative.
   if(m instanceof MaxTacOperatorEntity mt){if(mt.role()==0)ev.setAmount(a>=500f?MANTIS_LEAP:MANTIS); // 大ジャンプ200%/通常時MantisBladesなので100%
    else if(mt.role()==1)ev.setAmount(a>=400f?WIRE_CROSS:WIRE);else ev.setAmount(a/3f);
   }else{String hid=heldId(m);if(m instanceof ScavengerEntity&&isGun(hid)){ev.setAmount(gunDamage(hid,a));return;}if("stinger".equals(hid))ev.setAmount(STINGER);else if(m.getMainHandItem().getItem() instanceof KatanaItem)ev.setAmount(KatanaItem.damage(Math.max(0,ExtraEvents.tier(m.getMainHandItem())),m.getRandom())); // 持っている刀の世代だけが威力になる
    else if(m.getMainHandItem().getItem() instanceof MeleeWeaponItem mw)ev.setAmount((float)mw.data.damage());
    else if(m instanceof CyberpsychoEntity cp){NamedPsychos.Psycho sp=NamedPsychos.of(cp);if(sp!=null&&sp.style==NamedPsychos.Style.BLADE)ev.setAmount(MANTIS);else if(cyberpsychoPlayer?(PsychoSource.has(cp,CyberwareData.Type.GORILLA_ARMS)||PsychoSource.has(cp,CyberwareData.Type.THERMAL_GORILLA_ARMS)||PsychoSource.has(cp,CyberwareData.Type.TOXIC_GORILLA_ARMS)):cp.getPersistentData().getBoolean("sandevistan.cyberpsycho_has_gorilla_arms")||sp!=null&&sp.style==NamedPsychos.Style.BRAWLER)if(hid.isEmpty())ev.setAmount(GORILLA);}
    else if(m instanceof BladeOperativeEntity)ev.setAmount(GORILLA); // signature近接（ゴリラアームズ100%）
   }
  }
 }
 /**
  * MANTIS_LEAP is exactly twice MANTIS.
  */
 static final float MANTIS=99.29f;static final float MANTIS_LEAP=198.58f;static final float WIRE=80f;static final float WIRE_CROSS=128f;static final float GORILLA=100f;static final float STINGER=50f;
}
