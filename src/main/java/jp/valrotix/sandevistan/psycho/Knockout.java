package jp.valrotix.sandevistan.psycho;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.event.entity.living.LivingDeathEvent;
import jp.valrotix.nf.neoforge.event.tick.EntityTickEvent;
import jp.valrotix.sandevistan.CyberpsychoEntity;
import jp.valrotix.sandevistan.VillageQuests;
import jp.valrotix.sandevistan.norris.JamesNorrisEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Shift-knockout flow. A lethal hit from a sneaking player cancels the kill and leaves the Psycho
 * alive at 1 HP, standing but helpless (AI disabled, invulnerable, sparking, no healing). After 60 s
 * they vanish in a cloud of smoke. */
@EventBusSubscriber(modid = "sandevistan")
public final class Knockout {
    private Knockout() {}

    /**
     * 20 ticks a second times 60 gives 1200 ticks. The discard fires on the first tick where more
     * than 1200 ticks have passed.
     */
    private static final int TAKEN_AWAY_AFTER = 20 * 60;

    /** Set to the world game time the Psycho was knocked out; absent = awake. */
    public static final String TAG = "sandevistan.knocked_out";

    /**
     * Only the key's presence counts. Its value is the knockout game time that tick() measures
     * from.
     */
    public static boolean knockedOut(LivingEntity e) {
        return e.getPersistentData().contains(TAG);
    }

    private static boolean isPsycho(LivingEntity e) {
        // Both Cyberpsychos and James Norris can be knocked out.
        return e instanceof CyberpsychoEntity || e instanceof JamesNorrisEntity;
    }

    /**
     * HIGHEST priority so the cancel happens before the other death listeners run.
     */
    @SubscribeEvent(priority = jp.valrotix.nf.bus.api.EventPriority.HIGHEST)
    public static void death(LivingDeathEvent ev) {
        LivingEntity self = ev.getEntity();
        // A Psycho that is already knocked out is never caught a second time, so loot and quest
        // credit happen only once.
        if (self.level().isClientSide || !isPsycho(self) || knockedOut(self)) return;
        // Only a sneaking player's lethal hit counts. Any other killer leaves the death to go
        // through normally.
        if (!(ev.getSource().getEntity() instanceof ServerPlayer killer) || !killer.isShiftKeyDown()) return;

        // Cancelling stops the death, but health stays at zero until it is set to 1 on the next
        // line.
        ev.setCanceled(true);
        self.setHealth(1.0F);
        self.getPersistentData().putLong(TAG, self.level().getGameTime());
        self.setInvulnerable(true); // untouchable while knocked out
        self.removeAllEffects();
        // Added after removeAllEffects so it isn't wiped. It lasts 1200 ticks, the same span as
        // TAKEN_AWAY_AFTER.
        self.addEffect(new MobEffectInstance(MobEffects.GLOWING, TAKEN_AWAY_AFTER, 0, false, false));
        if (self instanceof Mob m) {
            // Helpless but standing: AI off.
            m.setTarget(null);
            m.setNoAi(true);
            m.getNavigation().stop();
        }
        ServerLevel level = (ServerLevel) self.level();
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                self.getX(), self.getY() + 1.5, self.getZ(), 30, 0.4, 0.5, 0.4, 0.2);
        level.playSound(null, self.getX(), self.getY(), self.getZ(),
                SoundEvents.ANVIL_LAND, self.getSoundSource(), 0.6F, 0.5F);
        killer.displayClientMessage(
                Component.translatable("message.sandevistan.psycho.knocked_out", self.getDisplayName())
                        .withStyle(ChatFormatting.AQUA),
                true);
        // The death was cancelled, so nothing drops from it. Among Cyberpsychos, only named ones
        // drop loot here.
        if (self instanceof CyberpsychoEntity psycho) {
            NamedPsychos.Psycho p = NamedPsychos.of(psycho);
            if (p != null) NamedPsychos.dropLoot(psycho, p);
        } else if (self instanceof jp.valrotix.sandevistan.norris.JamesNorrisEntity norris) {
            // Knocking him out drops his loot instead of the regular death drops.
            norris.knockoutLoot();
        }
        jp.valrotix.sandevistan.VillageQuests.knockedOut(self);
    }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post ev) {
        // This runs for every living entity on every tick. Anything without the tag returns at
        // once.
        if (!(ev.getEntity() instanceof LivingEntity e)) return;
        if (e.level().isClientSide || !knockedOut(e)) return;
        ServerLevel level = (ServerLevel) e.level();

        if (e.tickCount % 8 == 0) {   // angry sparks so it reads "busted, not dead"
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    e.getX(), e.getY() + e.getBbHeight() + 0.2, e.getZ(), 3, 0.25, 0.05, 0.25, 0.02);
        }
        // Clamps health back to 1 every tick, so regeneration or healing can't raise it.
        if (e.getHealth() > 1.0F) e.setHealth(1.0F);

        long since = level.getGameTime() - e.getPersistentData().getLong(TAG);
        if (since > TAKEN_AWAY_AFTER) {
            level.sendParticles(ParticleTypes.CLOUD,
                    e.getX(), e.getY() + 1.0, e.getZ(), 20, 0.4, 0.8, 0.4, 0.05);
            NamedPsychos.dropBar(e.getUUID());
            e.discard();
        }
    }
}
