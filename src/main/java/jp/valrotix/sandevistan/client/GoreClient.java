/*
 * Tracks a bit mask of severed limbs for each entity id, received through sever, and applies it to
 * humanoid models around each living-entity render. The Pre handler hides the masked limbs and
 * records the id, and the Post handler makes them visible again only for recorded ids. A client
 * tick empties the table when no level is loaded and periodically prunes ids whose entities are
 * gone. The blood drop particle is defined here and its provider is registered on the mod bus.
 */
package jp.valrotix.sandevistan.client;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.ClientTickEvent;
import jp.valrotix.nf.neoforge.client.event.RegisterParticleProvidersEvent;
import jp.valrotix.nf.neoforge.client.event.RenderLivingEvent;
import jp.valrotix.sandevistan.GunRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.api.distmarker.Dist;

/** Client-side gore: keeps the severed-limb masks of entities and hides those limbs during
 *  rendering. Hidden base limbs are made visible again after the entity's render. */
@EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT)
public final class GoreClient {

    /** entityId -> severed-limb bit mask */
    private static final Int2IntOpenHashMap SEVERED = new Int2IntOpenHashMap();
    /**
     * Ids whose parts were hidden in the current Pre event. Post removes the id, so each hide is
     * undone once and entities without a mask never have their visibility touched.
     */
    private static final IntOpenHashSet HIDDEN = new IntOpenHashSet();

    private GoreClient() {}

    public static void sever(int entityId, int mask) {
        // A later call replaces the whole mask rather than adding bits; a mask of 0 keeps the
        // entry but hides nothing.
        SEVERED.put(entityId, mask);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            // With no level loaded, no id can still be valid, so the whole table is emptied
            // instead of pruned.
            SEVERED.clear();
            return;
        }
        // Prune gone entities now and then
        if (!SEVERED.isEmpty() && level.getGameTime() % 40 == 0) {
            // Removing through the key set also drops the mapping from the map; ids the level can
            // no longer resolve are removed.
            SEVERED.keySet().removeIf(id -> level.getEntity(id) == null);
        }
    }

    @SubscribeEvent
    public static void hideLimbs(RenderLivingEvent.Pre<?, ?> event) {
        int id = event.getEntity().getId();
        if (SEVERED.isEmpty() || !SEVERED.containsKey(id)) return;
        // Only humanoid models have the four limb parts; other models are left untouched and are
        // not recorded in HIDDEN.
        if (!(event.getRenderer().getModel() instanceof HumanoidModel<?> model)) return;
        int mask = SEVERED.get(id);
        // Bit 1 is the right arm, 2 the left arm, 4 the right leg and 8 the left leg; for example,
        // mask 5 hides the right arm and right leg.
        model.rightArm.visible = (mask & 1) == 0;
        model.leftArm.visible = (mask & 2) == 0;
        model.rightLeg.visible = (mask & 4) == 0;
        model.leftLeg.visible = (mask & 8) == 0;
        if (model instanceof PlayerModel<?> pm) {
            // Sleeves/pants overlays follow their base parts
            pm.rightSleeve.visible = model.rightArm.visible && pm.rightSleeve.visible;
            pm.leftSleeve.visible = model.leftArm.visible && pm.leftSleeve.visible;
            pm.rightPants.visible = model.rightLeg.visible && pm.rightPants.visible;
            pm.leftPants.visible = model.leftLeg.visible && pm.leftPants.visible;
        }
        // Recorded even when the mask hides nothing, so Post still resets the parts.
        HIDDEN.add(id);
    }

    @SubscribeEvent
    public static void restoreLimbs(RenderLivingEvent.Post<?, ?> event) {
        int id = event.getEntity().getId();
        // Restores the limbs and their sleeve/pants overlays, only when Pre hid them; the model is
        // shared by every entity this renderer draws.
        if (HIDDEN.remove(id) && event.getRenderer().getModel() instanceof HumanoidModel<?> model) {
            // Every limb and overlay is set visible rather than restored to a saved value.
            model.rightArm.visible = true;
            model.leftArm.visible = true;
            model.rightLeg.visible = true;
            model.leftLeg.visible = true;
            if (model instanceof PlayerModel<?> pm) {
                pm.rightSleeve.visible = pm.leftSleeve.visible = pm.rightPants.visible = pm.leftPants.visible = true;
            }
        }
    }

    /** Blood drop particle: falls with gravity, switches to a larger landed sprite on the
     *  ground and fades out at the end of its life. */
    static final class BloodDrop extends TextureSheetParticle {

        private final SpriteSet sprites;
        private boolean landed;

        BloodDrop(ClientLevel level, double x, double y, double z, double mx, double my, double mz,
                SpriteSet sprites) {
            super(level, x, y, z, mx, my, mz);
            this.sprites = sprites;
            // Jitters the given motion by up to ±0.04 on X and Z and by 0 to 0.06 upward.
            this.xd = mx + (this.random.nextDouble() - 0.5) * 0.08;
            this.yd = my + this.random.nextDouble() * 0.06;
            this.zd = mz + (this.random.nextDouble() - 0.5) * 0.08;
            this.gravity = 0.9f;
            // Lives 40 to 69 ticks; size ranges from 0.06 to just under 0.11.
            this.lifetime = 40 + this.random.nextInt(30);
            this.quadSize = 0.06f + this.random.nextFloat() * 0.05f;
            this.hasPhysics = true;
            // Slight per-drop shade variance
            float shade = 0.75f + this.random.nextFloat() * 0.25f;
            setColor(shade, shade, shade);
            // get(age, lifetime) picks a sprite by that ratio, so 0/1 gives the first sprite of
            // the set and 1/1 the last.
            setSprite(sprites.get(0, 1)); // airborne sprite
        }

        @Override
        public void tick() {
            super.tick();
            // The landed flag makes the swap, growth and stop happen only on the first grounded
            // tick; without it the quad would grow 1.8 times on every tick spent on the ground.
            if (!landed && this.onGround) {
                landed = true;
                this.setSprite(sprites.get(1, 1)); // landed sprite
                this.quadSize *= 1.8f;
                this.zd = 0;
                this.xd = 0;
            }
            // Fades linearly over the last 10 ticks: with lifetime 50, age 45 gives alpha 0.5 and
            // age 50 gives 0.
            if (this.age > this.lifetime - 10) {
                this.alpha = Math.max(0f, (this.lifetime - this.age) / 10f);
            }
        }

        @Override
        public ParticleRenderType getRenderType() {
            // A translucent sheet is needed for the alpha fade to show.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        /** Provider for the blood drop particle type. */
        static final class Provider implements ParticleProvider<SimpleParticleType> {

            private final SpriteSet sprites;

            Provider(SpriteSet sprites) {
                this.sprites = sprites;
            }

            @Override
            public Particle createParticle(
                    SimpleParticleType type, ClientLevel level,
                    double x, double y, double z, double mx, double my, double mz) {
                return new BloodDrop(level, x, y, z, mx, my, mz, sprites);
            }
        }
    }

    /**
     * Particle providers are registered on the mod event bus, so this nested class subscribes
     * there while the outer class uses the annotation's default bus.
     */
    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        private ModBus() {}

        @SubscribeEvent
        public static void particles(RegisterParticleProvidersEvent event) {
            // registerSpriteSet passes the loaded sprite set to the Provider constructor, and
            // every particle then shares that set.
            event.registerSpriteSet(GunRegistry.BLOOD_DROP, BloodDrop.Provider::new);
        }
    }
}
