/*
 * Wraps the humanoid and player models held by an entity renderer so that both arms are held
 * forward while MonowireClient reports a taut wire. Each wrapper is built on a root whose children
 * are the source model's own parts, so posing the wrapper's arms moves the same parts the source
 * draws. Every overridden call first copies renderer-set state from the wrapper to the source,
 * then delegates to the source; setupAnim then applies the arm pose on top. install swaps models
 * into a renderer's fields by reflection and can safely run more than once.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Model wrappers that delegate to the original model and hold both arms forward while a monowire is taut. */
public final class TautModels {
    private TautModels() { }

    /**
     * Filler for the ear and cloak entries, so the wrapper gets its own empty parts rather than
     * the source's.
     */
    private static ModelPart empty() { return new ModelPart(List.of(), Map.of()); }

    /**
     * Maps the child names the HumanoidModel constructor looks up to the source's existing part
     * objects, so the wrapper and the source share them.
     */
    private static Map<String, ModelPart> humanoidParts(HumanoidModel<?> source) {
        Map<String, ModelPart> children = new HashMap<>();
        children.put("head", source.head);
        children.put("hat", source.hat);
        children.put("body", source.body);
        children.put("right_arm", source.rightArm);
        children.put("left_arm", source.leftArm);
        children.put("right_leg", source.rightLeg);
        children.put("left_leg", source.leftLeg);
        return children;
    }

    private static ModelPart humanoidRoot(HumanoidModel<?> source) { return new ModelPart(List.of(), humanoidParts(source)); }

    /**
     * Adds the overlay layers on top of the humanoid parts, again shared with the source.
     */
    private static ModelPart playerRoot(PlayerModel<?> source) {
        Map<String, ModelPart> children = humanoidParts(source);
        children.put("left_sleeve", source.leftSleeve);
        children.put("right_sleeve", source.rightSleeve);
        children.put("left_pants", source.leftPants);
        children.put("right_pants", source.rightPants);
        children.put("jacket", source.jacket);
        children.put("ear", empty());
        children.put("cloak", empty());
        return new ModelPart(List.of(), children);
    }

    /** Reads the first non-static boolean field of PlayerModel, which holds the slim-arms flag. */
    private static boolean slim(PlayerModel<?> source) {
        // Takes the first such field that getDeclaredFields yields. Any reflection failure, or no
        // matching field, gives false, the non-slim model.
        try {
            for (Field field : PlayerModel.class.getDeclaredFields()) {
                if (field.getType() != boolean.class || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                return field.getBoolean(source);
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * The renderer writes these state fields onto the model it holds, which after install is the
     * wrapper. Copying them lets the source animate and draw with the same state.
     */
    static void copy(HumanoidModel<?> from, HumanoidModel<?> to) {
        to.attackTime = from.attackTime;
        to.riding = from.riding;
        to.young = from.young;
        to.crouching = from.crouching;
        to.leftArmPose = from.leftArmPose;
        to.rightArmPose = from.rightArmPose;
    }

    static void pose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // ageInTicks is tickCount plus the partial tick, so the difference is the partial tick;
        // for example, 105.25 - 105 = 0.25.
        if (!MonowireClient.taut(entity, ageInTicks - entity.tickCount)) return;
        // Raise both arms forward, slightly turned inward.
        model.rightArm.xRot = MonowireClient.TAUT_X; model.leftArm.xRot = MonowireClient.TAUT_X;
        model.rightArm.yRot = -MonowireClient.TAUT_Y; model.leftArm.yRot = MonowireClient.TAUT_Y;
        model.rightArm.zRot = 0.0f; model.leftArm.zRot = 0.0f;
        if (model instanceof PlayerModel<?> player) {
            // The source's setupAnim copied the arms into the sleeves before this override ran, so
            // they are copied again to follow the new arm angles.
            player.rightSleeve.copyFrom(player.rightArm); player.leftSleeve.copyFrom(player.leftArm);
        }
    }

    public static final class H<T extends LivingEntity> extends HumanoidModel<T> {
        private final HumanoidModel<T> source;
        H(HumanoidModel<T> source) { super(humanoidRoot(source)); this.source = source; }
        @Override public void prepareMobModel(T entity, float limb, float speed, float tick) {
            // swimAmount is computed on the source during prepareMobModel and read back, so the
            // wrapper's own field matches it.
            copy(this, source); source.prepareMobModel(entity, limb, speed, tick); swimAmount = source.swimAmount;
        }
        @Override public void setupAnim(T entity, float limb, float speed, float age, float yaw, float pitch) {
            // The arm pose is applied after the source's animation so it overrides it, on parts
            // both models share.
            copy(this, source); source.setupAnim(entity, limb, speed, age, yaw, pitch); pose(this, entity, age);
        }
        @Override public void renderToBuffer(PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
            copy(this, source); source.renderToBuffer(pose, vertices, light, overlay, color);
        }
    }

    public static final class P<T extends LivingEntity> extends PlayerModel<T> {
        private final PlayerModel<T> source;
        /**
         * The slim flag is recovered from the source, so the wrapper is built with the same value.
         */
        P(PlayerModel<T> source) { super(playerRoot(source), slim(source)); this.source = source; }
        @Override public void prepareMobModel(T entity, float limb, float speed, float tick) {
            copy(this, source); source.prepareMobModel(entity, limb, speed, tick); swimAmount = source.swimAmount;
        }
        @Override public void setupAnim(T entity, float limb, float speed, float age, float yaw, float pitch) {
            copy(this, source); source.setupAnim(entity, limb, speed, age, yaw, pitch); pose(this, entity, age);
        }
        @Override public void renderToBuffer(PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
            copy(this, source); source.renderToBuffer(pose, vertices, light, overlay, color);
        }
    }

    /** Wraps every humanoid model field of the given renderer, skipping models that are already wrapped. */
    public static void install(Object renderer) {
        if (renderer == null) return;
        try {
            // Walks the renderer's class and each superclass up to Object, checking every
            // non-static field whose declared type is an EntityModel.
            for (Class<?> c = renderer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !EntityModel.class.isAssignableFrom(f.getType())) continue;
                // Models that are already wrapped are skipped, so repeated calls do not nest
                // wrappers.
                f.setAccessible(true); Object value = f.get(renderer); if (value instanceof H<?> || value instanceof P<?>) continue;
                EntityModel<?> replacement;
                // PlayerModel is tested first because it is also a HumanoidModel. Other model
                // kinds are left alone.
                if (value instanceof PlayerModel<?> p) replacement = new P<>(p); else if (value instanceof HumanoidModel<?> h) replacement = new H<>(h); else continue;
                // Assigns only when the field's declared type accepts the wrapper. For example, a
                // field typed as a PlayerModel subclass keeps its original model.
                if (f.getType().isInstance(replacement)) f.set(renderer, replacement);
            }
        } catch (Throwable ignored) { }
    }
}
