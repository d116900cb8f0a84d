/*
 * Client-side blood drop particle. The provider is registered for the BLOOD_DROP type only when
 * that type exists, and it builds one Drop per spawn. A Drop falls using sprite 0 until the first
 * tick it is on the ground. On that tick it switches to sprite 1, picks a random stain size and
 * rotation, and stops for good. After landing, tick darkens the red channel and fades the alpha,
 * and render draws a flat double-sided quad in place of the default camera-facing one.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.valrotix.sandevistan.GunRegistry;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Blood drop particle: a {@link TextureSheetParticle} using the first sprite
 * of its set while airborne; on contact it swaps to the last sprite, lies flat
 * on the ground, darkens and fades out at the end of its lifetime. Registered
 * on the MOD bus.
 */
public final class BloodFx {
    private BloodFx() {
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void particles(RegisterParticleProvidersEvent event) {
            // If BLOOD_DROP is null, no provider is registered and the type stays unregistered on
            // the client.
            if (GunRegistry.BLOOD_DROP != null) {
                event.registerSpriteSet(GunRegistry.BLOOD_DROP, Provider::new);
            }
        }
    }

    /** Provider for sprite-set particles: drop in the air, stain on the ground. */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            // The spawn speeds become the drop's base velocity, and the constructor adds jitter to
            // them.
            return new Drop(level, x, y, z, dx, dy, dz, sprites);
        }
    }

    /** One blood drop: lands, flattens into a stain, darkens, fades out. */
    static final class Drop extends TextureSheetParticle {
        private final SpriteSet sprites;
        private boolean landed;
        private int landedAge;
        private float flatSize;
        private float angle;
        private final float base;

        Drop(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
            // Zero speeds go to super because xd, yd and zd are overwritten just below.
            super(level, x, y, z, 0, 0, 0);
            this.sprites = sprites;
            // Inherit the given velocity plus a jitter.
            this.xd = vx + (random.nextDouble() - 0.5D) * 0.09D;
            // Vertical jitter only pushes upward, by 0 to 0.07, unlike the symmetric horizontal
            // jitter.
            this.yd = vy + random.nextDouble() * 0.07D;
            this.zd = vz + (random.nextDouble() - 0.5D) * 0.09D;
            this.gravity = 1.0F;
            this.friction = 0.97F;
            this.hasPhysics = true;
            // Lifetime is 400 to 599 ticks, which leaves room for the 60-tick fade after landing.
            this.lifetime = 400 + random.nextInt(200);
            float r = random.nextFloat();
            // Squaring r biases drops toward small sizes within 0.025 to 0.085. For example, r =
            // 0.5 gives 0.04.
            this.quadSize = 0.025F + r * r * 0.06F;
            // Base red falls in 0.42 to 0.64 and is kept so tick can darken from it later.
            this.base = 0.42F + random.nextFloat() * 0.22F;
            setColor(base, 0.015F + random.nextFloat() * 0.03F, 0.02F);
            // First sprite of the set while airborne.
            setSprite(sprites.get(0, 1));
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        @Override
        public void tick() {
            super.tick();
            // The landed flag latches, so the sprite, size and angle are chosen only on the first
            // grounded tick.
            if (!landed && this.onGround) {
                landed = true;
                setSprite(sprites.get(1, 1)); // the splat frame
                float r = random.nextFloat();
                // The stain is 3 to 5.5 times the drop size. For example, quadSize 0.04 with r =
                // 0.4 gives 0.16.
                this.flatSize = quadSize * (3.0F + r * 2.5F);
                // The angle is a random rotation in radians across a full turn.
                this.angle = random.nextFloat() * 6.2831855F;
                // Freeze on the ground.
                this.xd = 0;
                this.yd = 0;
                this.zd = 0;
                this.gravity = 0.0F;
            }
            if (landed) {
                landedAge++;
                // Velocity is zeroed again each tick, so super.tick never moves a landed stain.
                this.xd = 0;
                this.yd = 0;
                this.zd = 0;
                // Darkening ramps over 300 landed ticks. At 150 ticks, d = 0.5 and red is 0.775 ×
                // base. From 300 ticks on, red stays at 0.55 × base.
                float d = Math.min(1.0F, landedAge / 300.0F);
                rCol = base * (1.0F - 0.45F * d);
                int left = lifetime - age;
                // Alpha fades only in the last 60 ticks. For example, 30 ticks left gives 0.5 ×
                // 0.92 = 0.46, and Math.max keeps it from going negative.
                alpha = left < 60 ? Math.max(0.0F, left / 60.0F) * 0.92F : 0.92F;
            } else {
                alpha = 0.95F;
            }
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // An airborne drop keeps the default billboard from TextureSheetParticle.
            if (!landed) {
                super.render(buffer, camera, partialTick);
                return;
            }
            // A flat splat lying on the ground, centred under the particle.
            Vec3 cam = camera.getPosition();
            float px = (float) (Mth.lerp(partialTick, xo, x) - cam.x);
            // The 0.012 lift raises the stain slightly above its landing height, so it is not
            // drawn flush with the surface.
            float py = (float) (Mth.lerp(partialTick, yo, y) - cam.y) + 0.012F;
            float pz = (float) (Mth.lerp(partialTick, zo, z) - cam.z);

            // The stain grows from 0.45 of flatSize to full size by landedAge 10, since 0.45 +
            // 10/18 ≥ 1.
            float sz = flatSize * Math.min(1.0F, 0.45F + landedAge / 18.0F);
            float cos = Mth.cos(angle);
            float sin = Mth.sin(angle);
            // (xa, za) and (-za, xa) are perpendicular half-extents, so the corners below form a
            // square of half-side sz rotated by angle.
            float xa = cos * sz;
            float za = sin * sz;
            float u0 = getU0();
            float u1 = getU1();
            float v0 = getV0();
            float v1 = getV1();
            int light = getLightColor(partialTick);

            // The UV corners follow the rotated vertices, so the splat texture turns with the
            // quad.
            buffer.addVertex(px - xa - za, py, pz - za + xa).setUv(u1, v1).setColor(rCol, gCol, bCol, alpha).setLight(light);
            buffer.addVertex(px + xa - za, py, pz + za + xa).setUv(u1, v0).setColor(rCol, gCol, bCol, alpha).setLight(light);
            buffer.addVertex(px + xa + za, py, pz + za - xa).setUv(u0, v0).setColor(rCol, gCol, bCol, alpha).setLight(light);
            buffer.addVertex(px - xa + za, py, pz - za - xa).setUv(u0, v1).setColor(rCol, gCol, bCol, alpha).setLight(light);
            // Same quad with reverse winding so it shows from both sides.
            buffer.addVertex(px - xa + za, py, pz - za - xa).setUv(u0, v1).setColor(rCol, gCol, bCol, alpha).setLight(light);
            buffer.addVertex(px + xa + za, py, pz + za - xa).setUv(u0, v0).setColor(rCol, gCol, bCol, alpha).setLight(light);
            buffer.addVertex(px + xa - za, py, pz + za + xa).setUv(u1, v0).setColor(rCol, gCol, bCol, alpha).setLight(light);
            buffer.addVertex(px - xa - za, py, pz - za + xa).setUv(u1, v1).setColor(rCol, gCol, bCol, alpha).setLight(light);
        }
    }
}
