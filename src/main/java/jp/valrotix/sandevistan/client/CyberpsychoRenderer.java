/*
 * Draws the Cyberpsycho with vanilla player geometry, wearing the skin of the player named by
 * getSourcePlayerUuid and getSourcePlayerName. Each render call picks the slim or wide model
 * before vanilla rendering applies the texture and layers. The model choice and the texture follow
 * the same lookup order. An entity with no UUID gets wide Steve. Otherwise the order is the
 * connection's player list, then the skin manager with a profile built from the UUID and name,
 * then the default skin for the UUID.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Optional;
import java.util.UUID;

import jp.valrotix.sandevistan.CyberpsychoEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class CyberpsychoRenderer<T extends CyberpsychoEntity> extends HumanoidMobRenderer<T, PlayerModel<T>> {
    private static final ResourceLocation STEVE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation FACE_FIX = ResourceLocation.fromNamespaceAndPath("sandevistan", "textures/entity/face_fix_steve.png");
    /**
     * Both models are baked once and reused for every entity this renderer draws.
     */
    private final PlayerModel<T> wideModel;
    private final PlayerModel<T> slimModel;

    public CyberpsychoRenderer(EntityRendererProvider.Context c) {
        super(c, new PlayerModel<>(c.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
        // Keeps the wide model passed to super before render starts swapping this.model.
        this.wideModel = this.model;
        this.slimModel = new PlayerModel<>(c.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // Layers run in the order added: armour first, then FaceFixLayer with FACE_FIX, then
        // RedEyesLayer.
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(c.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)), new HumanoidModel<>(c.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), c.getModelManager()));
        addLayer(new FaceFixLayer<>(this, FACE_FIX));
        addLayer(new RedEyesLayer<>(this));
    }

    /**
     * Picks the slim or wide player geometry to match the source player's skin
     * before rendering.
     */
    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The model field is shared by every entity this renderer draws, so it must be set before
        // super.render reads it. Otherwise an entity would reuse the previous entity's model.
        this.model = isSlimSource(entity) ? slimModel : wideModel;
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    private boolean isSlimSource(T e) {
        Optional<UUID> id = e.getSourcePlayerUuid();
        if (id.isEmpty()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(id.get());
            if (info != null) return info.getSkin().model() == PlayerSkin.Model.SLIM;
        }
        // Reached when there is no connection or the UUID is not in the player list.
        String name = e.getSourcePlayerName();
        try {
            // A blank name is swapped for a fixed placeholder. Any exception in this block,
            // including one from isBlank on a null name, falls back to the skin derived from the
            // UUID alone.
            GameProfile profile = new GameProfile(id.get(), name.isBlank() ? "Cyberpsycho" : name);
            var skin = mc.getSkinManager().getInsecureSkin(profile);
            return skin != null && skin.model() == PlayerSkin.Model.SLIM;
        } catch (Exception ignored) {
            return DefaultPlayerSkin.get(id.get()).model() == PlayerSkin.Model.SLIM;
        }
    }

    @Override
    public ResourceLocation getTextureLocation(T e) {
        Optional<UUID> id = e.getSourcePlayerUuid();
        // With no source player the texture is always wide Steve, matching the wide model
        // isSlimSource picks for that case.
        if (id.isEmpty()) return STEVE;
        UUID uuid = id.get();
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
            if (info != null) return info.getSkin().texture();
        }
        String name = e.getSourcePlayerName();
        try {
            GameProfile profile = new GameProfile(uuid, name.isBlank() ? "Cyberpsycho" : name);
            var skin = mc.getSkinManager().getInsecureSkin(profile);
            if (skin != null) return skin.texture();
        } catch (Exception ignored) {
        }
        // Reached both when the skin manager returns null and when it throws.
        return DefaultPlayerSkin.get(uuid).texture();
    }
}
