package jp.valrotix.sandevistan;

import java.lang.reflect.Field;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.fml.event.lifecycle.FMLCommonSetupEvent;
import jp.valrotix.nf.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;

/**
 * Lets armor above 20 keep reducing damage, with the armor attribute capped at {@value #ARMOR_CAP}.
 *
 * Scope: every player and every living entity whose class lives under {@code jp.valrotix.};
 * other mobs keep the vanilla behaviour.
 *
 * Damage is multiplied by {@code exp(-max(0, armor - SATURATION) / DECAY)}, so armor up to
 * {@value #SATURATION} leaves it unchanged.
 */
@EventBusSubscriber(modid = "sandevistan")
public final class CyberArmorOverflow {
    static final double ARMOR_CAP = 2000.0D;
    static final double SATURATION = 20.0D;
    static final double DECAY = 185.0D;

    private CyberArmorOverflow() {
    }

    /** Run from mod setup; raises the armor attribute's maximum to the cap. */
    public static void raiseArmorCap() {
        // If the armor attribute isn't a RangedAttribute, the cap stays as it is.
        if (!(Attributes.ARMOR.value() instanceof RangedAttribute armor)) {
            return;
        }
        try {
            // The maximum is a private field reached through reflection. It is only ever raised,
            // never lowered, so a higher cap set elsewhere survives.
            Field max = RangedAttribute.class.getDeclaredField("maxValue");
            max.setAccessible(true);
            if (max.getDouble(armor) < ARMOR_CAP) {
                max.setDouble(armor, ARMOR_CAP);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Leave the cap unchanged if the field can't be reached.
        }
    }

    /**
     * The class-name prefix match covers any entity class under jp.valrotix., whichever mod registers
     * it.
     */
    static boolean covered(LivingEntity entity) {
        return entity instanceof Player
                || entity.getClass().getName().startsWith("jp.valrotix.");
    }

    @SubscribeEvent
    public static void reduceByArmorOverflow(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!covered(entity)) {
            return;
        }
        if (event.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) {
            return; // armor-bypassing damage stays untouched
        }
        // Worked numbers: 205 armor is 185 over, so damage is multiplied by e^-1 ≈ 0.37. At the
        // 2000 cap the factor is exp(-1980/185) ≈ 2.2e-5.
        double over = Math.max(0.0D, entity.getAttributeValue(Attributes.ARMOR) - SATURATION);
        if (over > 0.0D) {
            event.setAmount(event.getAmount() * (float) Math.exp(-over / DECAY));
        }
    }

    /** Raises the armor cap once common setup runs. */
    @EventBusSubscriber(modid = "sandevistan", bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent event) {
            // enqueueWork runs the change on the main thread after parallel setup, because the
            // attribute object is shared.
            event.enqueueWork(CyberArmorOverflow::raiseArmorCap);
        }
    }
}
