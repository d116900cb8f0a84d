/*
 * Registers the netrunner entity type and its spawn egg on the mod event bus, supplies the
 * entity's attributes and puts the egg into the mod's creative tab.
 */
package jp.valrotix.sandevistan;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.BuildCreativeModeTabContentsEvent;
import jp.valrotix.nf.neoforge.event.entity.EntityAttributeCreationEvent;
import jp.valrotix.nf.neoforge.registries.RegisterEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ForgeSpawnEggItem;

@EventBusSubscriber(modid="sandevistan",bus=EventBusSubscriber.Bus.MOD)
public final class NetrunnerRegistry{public static final ResourceLocation NETRUNNER_ID=ResourceLocation.fromNamespaceAndPath("sandevistan","netrunner");public static EntityType<NetrunnerEntity>NETRUNNER;private static Item spawnEgg;private NetrunnerRegistry(){}
/**
 * The type is built during the ENTITY_TYPE pass. The egg takes a supplier, so it reads NETRUNNER
 * only when needed, not at item construction.
 */
@SubscribeEvent public static void register(RegisterEvent e){e.register(Registries.ENTITY_TYPE,h->{NETRUNNER=EntityType.Builder.of(NetrunnerEntity::new,MobCategory.CREATURE).sized(.6f,1.8f).clientTrackingRange(10).build("netrunner");h.register(NETRUNNER_ID,NETRUNNER);} );e.register(Registries.ITEM,h->{spawnEgg=new ForgeSpawnEggItem(()->NETRUNNER,0x14181C,0x3FE0FF,new Item.Properties());h.register(ResourceLocation.fromNamespaceAndPath("sandevistan","netrunner_spawn_egg"),spawnEgg);} );}
/**
 * These are the values from NetrunnerEntity.createAttributes: 40 health, 0.27 speed and 24 follow
 * range.
 */
@SubscribeEvent public static void attributes(EntityAttributeCreationEvent e){e.put(NETRUNNER,NetrunnerEntity.createAttributes().build());}
/**
 * The egg is added only to SandevistanMod.TAB, and only after the ITEM pass has set spawnEgg.
 */
@SubscribeEvent public static void tab(BuildCreativeModeTabContentsEvent e){if(e.getTabKey().equals(SandevistanMod.TAB.getKey())&&spawnEgg!=null)e.accept(new ItemStack(spawnEgg));}}
