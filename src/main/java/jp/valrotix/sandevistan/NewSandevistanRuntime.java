/*
 * Runs each player's time-slowing implant. Energy, kept in milliseconds, recharges while the
 * implant is off, and toggle spends it as a NewTimeCore session. tick refreshes the attribute
 * modifiers, ends a session that has expired, and otherwise recharges. All state is held in static
 * maps keyed by UUID, and each change is sent to the client as a throttled
 * NewSandevistanStatePayload.
 */
package jp.valrotix.sandevistan;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.valrotix.nf.neoforge.network.PacketDistributor;
import jp.valrotix.sandevistan.CyberwareData.Type;
import jp.valrotix.sandevistan.network.NewSandevistanStatePayload;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class NewSandevistanRuntime{
 private static final long STANDARD_MAX_ENERGY_MILLIS = 6000L, DAVID_MAX_ENERGY_MILLIS = 20000L, DYNALAR_MAX_ENERGY_MILLIS = 9000L;
 /**
  * Recharge adds elapsed*max/rechargeMillis using integer division. For example, the plain type
  * with max 8000 and 25000 ms recharge gains 50*8000/25000 = 16 ms for 50 ms elapsed.
  */
 private static final long STANDARD_RECHARGE_MILLIS = 25000L, DYNALAR_RECHARGE_MILLIS = 30000L; private static final double SERVER_TIME_SCALE = .5D, DAVID_PLAYER_SPEED=1.9D, APOGEE_PLAYER_SPEED=1.7D, DYNALAR_PLAYER_SPEED=1.0D;
 /**
  * ENERGY is read only while the implant is inactive; during a session, NewTimeCore's remaining
  * time counts as the energy.
  */
 private static final Map<UUID,Long> ENERGY=new HashMap<>(); private static final Map<UUID,Long> LAST_RECHARGE_NANOS=new HashMap<>(); private static final Map<UUID,Long> LAST_SYNC_NANOS=new HashMap<>(); private static final Map<UUID,Type> ACTIVE=new HashMap<>();
 private static final ResourceLocation MOVE=loc("new_time_move"),ATTACK=loc("new_time_attack"),DAMAGE=loc("apogee_damage"),JUMP=loc("new_time_jump"),STEP_HEIGHT=loc("new_time_step_height");
 /**
  * The LEGACY ids are only ever removed, never added. active needs both an ACTIVE entry and a live
  * NewTimeCore session.
  */
 private static final ResourceLocation LEGACY_JUMP=loc("apogee_jump_strength"), LEGACY_STEP_HEIGHT=loc("apogee_step_height"); private NewSandevistanRuntime(){} public static boolean active(ServerPlayer p){return ACTIVE.containsKey(p.getUUID())&&NewTimeCore.active(p);}
 /** 有効中の種類を返す。無効なら null。 */ public static Type activeType(ServerPlayer p){return active(p)?ACTIVE.get(p.getUUID()):null;} public static boolean hasAnyActive(){return !ACTIVE.isEmpty();}
 public static final long DEBUG_MILLIS=600_000L; public static final double DEBUG_SCALE=.01D;
 /**
  * Reads ACTIVE without checking NewTimeCore: debug gives 0.01, plain 0.3, David 0.1, any other
  * type 0.5 and inactive 1.0.
  */
 public static double selectiveWorldScale(ServerPlayer p){ Type t=ACTIVE.get(p.getUUID()); if(t==null) return 1.0D; if(t==Type.DEBUG_SANDEVISTAN) return DEBUG_SCALE; if(t==Type.SANDEVISTAN) return .3D; if(t==Type.DAVID_SANDEVISTAN) return .1D; return .5D; }
 public static boolean militechApogeeActive(ServerPlayer p){return active(p)&&(ACTIVE.get(p.getUUID())==Type.SANDEVISTAN||ACTIVE.get(p.getUUID())==Type.DEBUG_SANDEVISTAN);} /** 有効中の種類に応じたプレイヤー速度倍率。未使用時は 1.0。 */ public static double playerSpeedMultiplier(ServerPlayer p){Type t=ACTIVE.get(p.getUUID());return t==null?1.0D:compensatedPlayerSpeed(t);}
 /**
  * Extends the session by 10% of the remaining time, at least 1 ms and capped at max, so 4000 ms
  * left grants 400 ms.
  */
 public static void onEnemyNeutralized(ServerPlayer p){if(militechApogeeActive(p)){long remaining=NewTimeCore.remainingMillis(p);if(remaining>0L){NewTimeCore.extend(p,Math.max(1L,Math.round(remaining*.10D)),maxEnergyMillis(p));sync(p,true);}}}
 /** 最大エネルギーの割合、または tick 数ぶんエネルギーを回復する。 */ public static void reduceCooldownFraction(ServerPlayer p,double f){restore(p,Math.round(maxEnergyMillis(p)*Math.max(0.0D,f)));} public static void reduceCooldownTicks(ServerPlayer p,long ticks){restore(p,Math.max(0L,ticks)*50L);} public static void recharge(ServerPlayer p){ if(active(p)||SandevistanAbility.installedSandevistanType(p)==null)return; long now=System.nanoTime(); long last=LAST_RECHARGE_NANOS.getOrDefault(p.getUUID(),now); LAST_RECHARGE_NANOS.put(p.getUUID(),now); long elapsed=Math.max(0L,(now-last)/1000000L); if(elapsed<=0L)return; long old=availableMillis(p); long next=Math.min(maxEnergyMillis(p),old+(elapsed*maxEnergyMillis(p)/rechargeMillis(p))); if(next!=old){ENERGY.put(p.getUUID(),next); if(now-LAST_SYNC_NANOS.getOrDefault(p.getUUID(),0L)>=250_000_000L||next==maxEnergyMillis(p))sync(p,false);} else if(now-LAST_SYNC_NANOS.getOrDefault(p.getUUID(),0L)>=1_000_000_000L)sync(p,false); }
 /**
  * While active, NewTimeCore is extended only by next-old, the amount actually added after the
  * cap.
  */
 private static void restore(ServerPlayer p,long millis){ long old=availableMillis(p); long next=Math.min(maxEnergyMillis(p),old+millis); ENERGY.put(p.getUUID(),next); LAST_RECHARGE_NANOS.put(p.getUUID(),System.nanoTime()); if(active(p))NewTimeCore.extend(p,next-old,maxEnergyMillis(p)); sync(p,active(p)); }
 /**
  * Activation needs at least 20% of max energy (1600 of 8000 for the plain type) and spends all
  * available energy as the session length. onCyberwareUsed runs before any state is set and may
  * kill the player, which is why isAlive is checked next.
  */
 public static void toggle(ServerPlayer p){ if(active(p)){stop(p);return;} Type t=SandevistanAbility.installedSandevistanType(p); if(t==null){sync(p,false);return;} long amt=availableMillis(p); if(amt<Math.round(maxEnergyMillis(p)*.2D)){p.displayClientMessage(Component.translatable("message.sandevistan.cooldown"),true);sync(p,false);return;} CyberpsychosisManager.onCyberwareUsed(p,t,8f); if(!p.isAlive())return; ACTIVE.put(p.getUUID(),t); LAST_RECHARGE_NANOS.put(p.getUUID(),System.nanoTime()); NewTimeCore.beginMillis(p,amt,timeScale(t)); apply(p,compensatedPlayerSpeed(t)-1.0D); sync(p,true); p.level().playSound(null,p.getX(),p.getY(),p.getZ(),SandevistanMod.SANDEVISTAN_ACTIVATION.get(),SoundSource.PLAYERS,1,1);}
 public static void tick(ServerPlayer p){ if(ACTIVE.containsKey(p.getUUID())){ Type t=ACTIVE.get(p.getUUID()); apply(p,compensatedPlayerSpeed(t)-1.0D); // デバッグ型は残り5分を切ったら10分へ再充填する。
 // A debug session with less than 300000 ms left is topped back up to DEBUG_MILLIS. A live session
 // syncs at most every 100 ms. recharge returns at once while the implant is active.
 if(t==Type.DEBUG_SANDEVISTAN&&NewTimeCore.active(p)&&NewTimeCore.remainingMillis(p)<300_000L)NewTimeCore.extend(p,DEBUG_MILLIS-NewTimeCore.remainingMillis(p),DEBUG_MILLIS); QuantumTunerAbility.tickDuringSandevistan(p); if(!NewTimeCore.active(p))stopExpired(p); else if(System.nanoTime()-LAST_SYNC_NANOS.getOrDefault(p.getUUID(),0L)>=100_000_000L)sync(p,true);} recharge(p); }
 /**
  * The type is read before removal so a debug session stores a full DEBUG_MILLIS. Removing from
  * ACTIVE first lets hasAnyActive see when this was the last user before global dilation is
  * released.
  */
 public static void stop(ServerPlayer p){ Type stopped=ACTIVE.get(p.getUUID()); if(ACTIVE.remove(p.getUUID())==null)return; ENERGY.put(p.getUUID(),stopped==Type.DEBUG_SANDEVISTAN?DEBUG_MILLIS:NewTimeCore.remainingMillis(p)); LAST_RECHARGE_NANOS.put(p.getUUID(),System.nanoTime()); remove(p); NewTimeCore.end(p); TimeDilationManager.releaseSource(p.getUUID()); WorldTimeDilation.releaseSource(p); if(!hasAnyActive()){WorldTimeDilation.forceReleaseAll();TimeDilationManager.clearOrphanedModifiers(p);} sync(p,false); p.level().playSound(null,p.getX(),p.getY(),p.getZ(),SandevistanMod.SANDEVISTAN_EXIT.get(),SoundSource.PLAYERS,.8f,1);}
 /**
  * Runs the same teardown as stop, but stored energy becomes 0, so recharge starts from empty.
  */
 private static void stopExpired(ServerPlayer p){ if(ACTIVE.remove(p.getUUID())==null)return; ENERGY.put(p.getUUID(),0L); LAST_RECHARGE_NANOS.put(p.getUUID(),System.nanoTime()); remove(p); NewTimeCore.end(p); TimeDilationManager.releaseSource(p.getUUID()); WorldTimeDilation.releaseSource(p); if(!hasAnyActive()){WorldTimeDilation.forceReleaseAll();TimeDilationManager.clearOrphanedModifiers(p);} sync(p,false); p.level().playSound(null,p.getX(),p.getY(),p.getZ(),SandevistanMod.SANDEVISTAN_EXIT.get(),SoundSource.PLAYERS,.8f,1);}
 /**
  * An inactive debug install always reports full, an unseen player defaults to full max, and
  * stored energy is clamped to the current max.
  */
 private static long availableMillis(ServerPlayer p){ if(!active(p)&&SandevistanAbility.installedSandevistanType(p)==Type.DEBUG_SANDEVISTAN)return DEBUG_MILLIS; return active(p)?NewTimeCore.remainingMillis(p):Math.min(maxEnergyMillis(p),ENERGY.getOrDefault(p.getUUID(),maxEnergyMillis(p)));}
 private static void sync(ServerPlayer p,boolean running){long ms=availableMillis(p);LAST_SYNC_NANOS.put(p.getUUID(),System.nanoTime());PacketDistributor.sendToPlayer(p,new NewSandevistanStatePayload(running,(int)ms,(int)ms));}
 /**
  * Any other type, and no install at all, gets 9000.
  */
 private static long maxEnergyMillis(ServerPlayer p){Type t=SandevistanAbility.installedSandevistanType(p);if(t==Type.DEBUG_SANDEVISTAN)return DEBUG_MILLIS;return t==Type.SANDEVISTAN?8000L:t==Type.DAVID_SANDEVISTAN?DAVID_MAX_ENERGY_MILLIS:DYNALAR_MAX_ENERGY_MILLIS;}
 private static long rechargeMillis(ServerPlayer p){Type t=SandevistanAbility.installedSandevistanType(p);return t==Type.DEBUG_SANDEVISTAN?50L:(t==dynalar()?DYNALAR_RECHARGE_MILLIS:STANDARD_RECHARGE_MILLIS);}
 /**
  * Jump and step-height modifiers are only removed here. The +20% damage modifier, which
  * multiplies final damage by 1.2, exists only for the plain and debug types.
  */
 private static void apply(ServerPlayer p,double s){remove(p.getAttribute(Attributes.JUMP_STRENGTH),JUMP);remove(p.getAttribute(Attributes.JUMP_STRENGTH),LEGACY_JUMP);remove(p.getAttribute(Attributes.STEP_HEIGHT),STEP_HEIGHT);remove(p.getAttribute(Attributes.STEP_HEIGHT),LEGACY_STEP_HEIGHT);add(p.getAttribute(Attributes.MOVEMENT_SPEED),MOVE,s);add(p.getAttribute(Attributes.ATTACK_SPEED),ATTACK,s); if(ACTIVE.get(p.getUUID())==Type.SANDEVISTAN||ACTIVE.get(p.getUUID())==Type.DEBUG_SANDEVISTAN)add(p.getAttribute(Attributes.ATTACK_DAMAGE),DAMAGE,.20D);else remove(p.getAttribute(Attributes.ATTACK_DAMAGE),DAMAGE);}
 private static void remove(ServerPlayer p){remove(p.getAttribute(Attributes.MOVEMENT_SPEED),MOVE);remove(p.getAttribute(Attributes.ATTACK_SPEED),ATTACK);remove(p.getAttribute(Attributes.ATTACK_DAMAGE),DAMAGE);remove(p.getAttribute(Attributes.JUMP_STRENGTH),JUMP);remove(p.getAttribute(Attributes.JUMP_STRENGTH),LEGACY_JUMP);remove(p.getAttribute(Attributes.STEP_HEIGHT),STEP_HEIGHT);remove(p.getAttribute(Attributes.STEP_HEIGHT),LEGACY_STEP_HEIGHT);}
 private static double timeScale(Type t){return 1.0D;}
 /**
  * Because timeScale returns 1.0, apply receives a speed amount of 0.
  */
 private static double compensatedPlayerSpeed(Type t){return 1.0D/timeScale(t);}
 /**
  * A modifier is replaced only when its amount differs by more than 1e-9, so calling this every
  * tick leaves an unchanged attribute alone.
  */
 private static void add(AttributeInstance inst,ResourceLocation id,double v){if(inst==null)return;AttributeModifier old=inst.getModifier(id);if(old==null||Math.abs(old.amount()-v)>1.0E-9D){if(old!=null)inst.removeModifier(id);inst.addTransientModifier(new AttributeModifier(id,v,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}}
 private static void remove(AttributeInstance inst,ResourceLocation id){if(inst!=null)inst.removeModifier(id);}
 /**
  * Enum.valueOf throws IllegalArgumentException if Type has no constant with this name.
  */
 private static Type dynalar(){return Enum.valueOf(Type.class,"DYNALAR_SANDEVISTAN");} private static ResourceLocation loc(String p){return ResourceLocation.fromNamespaceAndPath("sandevistan",p);} }
