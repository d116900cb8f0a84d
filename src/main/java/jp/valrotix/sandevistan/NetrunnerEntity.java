/*
 * A trader mob that stays in place, never breeds and sells hack chips for gold ingots. getOffers
 * fills its offer list lazily from the hack registry once that registry has entries, and a
 * main-hand interaction on the server opens the trading screen. Alliance and damage decisions go
 * through PsychoFrenzy, and a player kill starts a police incident.
 */
package jp.valrotix.sandevistan;

import java.util.ArrayList;
import java.util.List;

import jp.valrotix.sandevistan.hack.ChipItem;
import jp.valrotix.sandevistan.hack.HackDef;
import jp.valrotix.sandevistan.hack.HackRegistry;
import jp.valrotix.sandevistan.hack.PsychoFrenzy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * setPersistenceRequired stops it despawning; CLASS_SPAN limits how many classes above a hack's
 * minimum are offered.
 */
public final class NetrunnerEntity extends AbstractVillager{private static final int CLASS_SPAN=2;public NetrunnerEntity(EntityType<? extends NetrunnerEntity>t,Level l){super(t,l);setPersistenceRequired();}public static AttributeSupplier.Builder createAttributes(){return createMobAttributes().add(Attributes.MAX_HEALTH,40).add(Attributes.MOVEMENT_SPEED,.27).add(Attributes.FOLLOW_RANGE,24);}
@Override protected void registerGoals(){goalSelector.addGoal(6,new LookAtPlayerGoal(this,Player.class,8));goalSelector.addGoal(7,new RandomLookAroundGoal(this));}
/**
 * Stopping navigation and zeroing horizontal velocity on every server AI step keeps it in place,
 * while gravity still acts on the vertical component.
 */
@Override protected void customServerAiStep(){super.customServerAiStep();getNavigation().stop();setDeltaMovement(0,getDeltaMovement().y,0);}
/**
 * Together with the empty doPush, it neither gets pushed nor pushes others.
 */
@Override public boolean isPushable(){return false;}
@Override protected void doPush(Entity e){}
/**
 * Ids with no registered definition are skipped. The minimum class is clamped to 0..4, and offers
 * run up to two classes higher but never past 4, so a minClass of 3 yields classes 3 and 4. Each
 * offer allows 999 uses and gives no XP.
 */
@Override protected void updateTrades(){List<HackDef>all=new ArrayList<>();for(String id:ChipItem.ICON_ORDER){HackDef d=HackRegistry.get(id);if(d!=null)all.add(d);}for(HackDef d:all){int min=Math.max(0,Math.min(4,d.minClass()));for(int cls=min;cls<=Math.min(4,min+ CLASS_SPAN);cls++)offers.add(new MerchantOffer(new ItemCost(Items.GOLD_INGOT,price(d,cls)),ChipItem.create(d.id(),cls),999,0,0));}}
/**
 * Takes the RAM entry for the class, falls back to the last entry, or uses 4 when the list is
 * empty, then clamps the result to 2..64. Example: ram [3,5] at class 2 reads index 1, giving
 * 2+5+10 = 17 ingots.
 */
static int price(HackDef d,int cls){int base=d.ram().isEmpty()?4:d.ram().get(Math.min(cls,d.ram().size()-1));return Math.max(2,Math.min(64,2+base+cls*5));}
/**
 * Trades are filled only on the server, only while the list is empty and only once the registry
 * has entries.
 */
@Override public MerchantOffers getOffers(){if(offers!=null&&offers.isEmpty()&&!level().isClientSide&&!HackRegistry.all().isEmpty())updateTrades();return super.getOffers();}
@Override protected void rewardTradeXp(MerchantOffer o){}
@Override public boolean showProgressBar(){return false;}
@Override public AgeableMob getBreedOffspring(ServerLevel l,AgeableMob o){return null;}
/**
 * Success is returned even when no screen opens, for example when there are no offers or the off
 * hand was used.
 */
@Override protected InteractionResult mobInteract(Player player,InteractionHand hand){if(!isAlive()||isTrading())return super.mobInteract(player,hand);if(!level().isClientSide&&hand==InteractionHand.MAIN_HAND&&!getOffers().isEmpty()){setTradingPlayer(player);openTradingScreen(player,getDisplayName(),1);}return InteractionResult.sidedSuccess(level().isClientSide);}
@Override public boolean isAlliedTo(net.minecraft.world.entity.Entity entity){return PsychoFrenzy.ally(entity instanceof Monster||super.isAlliedTo(entity),this,entity);}
/**
 * When mask returns true, the damage is refused and super.hurt never runs.
 */
@Override public boolean hurt(DamageSource source,float amount){return !PsychoFrenzy.mask(source.getEntity() instanceof Monster,this,source)&&super.hurt(source,amount);}
@Override public void die(DamageSource source){super.die(source);if(level() instanceof ServerLevel server&&source.getEntity() instanceof ServerPlayer killer)PoliceIncidentManager.begin(server,blockPosition(),killer);}}
