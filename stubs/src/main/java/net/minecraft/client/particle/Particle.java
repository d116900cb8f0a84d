package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import jp.valrotix.nf.mixin.ParticleAccess;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft's {@code Particle}: position, velocity and age that {@link #tick} moves
 * plainly (gravity, friction, no collision); nothing is drawn. No mixin is woven here, so this
 * class implements the project's {@link ParticleAccess} accessor itself.
 */
public abstract class Particle implements ParticleAccess {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1, gCol = 1, bCol = 1, alpha = 1;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // Velocity is kept exactly as given; the game's constructor adds random jitter, rescales
        // it and gives a small upward push.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** Ages the particle, then moves it by its velocity under gravity and friction. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    /**
     * Only the position moves here; the game collides with blocks when hasPhysics is set and
     * updates onGround, which this class never sets, so tick's ground damping needs a subclass to
     * set it.
     */
    public void move(double dx, double dy, double dz) {
        setPos(x + dx, y + dy, z + dz);
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTick);

    public abstract ParticleRenderType getRenderType();

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    /** Nothing is lit, so every particle is drawn at full brightness. */
    protected int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    @Override public double sande$x() { return x; }
    @Override public void sande$x(double v) { x = v; }
    @Override public double sande$y() { return y; }
    @Override public void sande$y(double v) { y = v; }
    @Override public double sande$z() { return z; }
    @Override public void sande$z(double v) { z = v; }
    @Override public double sande$xd() { return xd; }
    @Override public void sande$xd(double v) { xd = v; }
    @Override public double sande$yd() { return yd; }
    @Override public void sande$yd(double v) { yd = v; }
    @Override public double sande$zd() { return zd; }
    @Override public void sande$zd(double v) { zd = v; }
    @Override public int sande$age() { return age; }
    @Override public void sande$age(int v) { age = v; }
}
