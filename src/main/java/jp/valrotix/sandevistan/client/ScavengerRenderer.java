/*
 * Renders scavenger mobs with the player model and picks a body texture plus a matching emissive
 * glow texture for each entity. A scavenger whose custom name is a translatable key
 * "entity.sandevistan.<gang>" that appears in GANGS gets a per-gang texture, chosen by hashing its
 * UUID. Others get one of four textures by variant() mod 4. All locations are built once in the
 * static block. getTextureLocation and glow use the same lookup, so body and glow always stay
 * paired. The Glow layer redraws the model full-bright with the glow texture and dims it briefly
 * each cycle; a mod-bus subscriber registers the renderer.
 */
package jp.valrotix.sandevistan.client;

import com.mojang.blaze3d.vertex.PoseStack;

import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.sandevistan.GunRegistry;
import jp.valrotix.sandevistan.ScavengerEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;

/**
 * スキャベンジャー専用の描画(テクスチャ4種 + ギャング別テクスチャ + 発光レイヤーの
 * ちらつき)。
 */
public final class ScavengerRenderer
        extends HumanoidMobRenderer<ScavengerEntity, PlayerModel<ScavengerEntity>> {
    private static final ResourceLocation[] TEX = new ResourceLocation[4];
    private static final ResourceLocation[] GLOW = new ResourceLocation[4];

    public ScavengerRenderer(EntityRendererProvider.Context ctx) {
        // Wide-arm player model with a 0.5 shadow radius. The Glow layer is added on top of the
        // base model.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        addLayer(new Glow(this));
    }

    /** ギャング名入りのCustomName(entity.sandevistan.<ギャング>)を持つスカベンジャーは
     *  ギャング別テクスチャ、それ以外は通常の4種 */
    static final String[] GANGS = {"tyger_claw", "maelstrom", "valentinos", "animals",
            "sixth_street", "voodoo_boys", "militech"};
    /**
     * Each row has 12 columns, but the tyger_claw row only fills 8. tv stays below count(g), so
     * the empty columns are never read.
     */
    private static final ResourceLocation[][] GTEX = new ResourceLocation[GANGS.length][12];
    private static final ResourceLocation[][] GGLOW = new ResourceLocation[GANGS.length][12];
    static {
        for (int i = 0; i < 4; i++) {
            TEX[i] = ResourceLocation.fromNamespaceAndPath("sandevistan",
                    "textures/entity/scavenger_" + i + ".png");
            GLOW[i] = ResourceLocation.fromNamespaceAndPath("sandevistan",
                    "textures/entity/scavenger_" + i + "_glow.png");
        }
        // tyger_claw textures live in their own folder; every other gang uses "gang/<name>_<n>".
        for (int g = 0; g < GANGS.length; g++)
            for (int v = 0; v < count(g); v++) {
                // tyger_clawは専用フォルダ、他のギャングはgangフォルダ
                String base = g == 0 ? "textures/entity/tyger/tyger_" + v
                        : "textures/entity/gang/" + GANGS[g] + "_" + v;
                GTEX[g][v] = ResourceLocation.fromNamespaceAndPath("sandevistan", base + ".png");
                GGLOW[g][v] = ResourceLocation.fromNamespaceAndPath("sandevistan",
                        base + "_glow.png");
            }
    }

    /** ギャングごとのテクスチャ枚数(tyger_clawは8枚、他は12枚) */
    static int count(int g) { return g == 0 ? 8 : 12; }

    /** CustomNameからギャング番号を引く(ギャングNPC以外= -1) */
    static int gang(ScavengerEntity e) {
        // Only translatable names count. A literal custom name, or a key outside GANGS, yields -1.
        if (e.getCustomName() != null
                && e.getCustomName().getContents() instanceof TranslatableContents tc
                && tc.getKey().startsWith("entity.sandevistan.")) {
            String id = tc.getKey().substring("entity.sandevistan.".length());
            for (int i = 0; i < GANGS.length; i++) if (GANGS[i].equals(id)) return i;
        }
        return -1;
    }

    /** UUIDから決まるギャング内のテクスチャ番号 */
    static int tv(ScavengerEntity e, int g) {
        // Fixed for each entity because the UUID never changes. floorMod keeps negative hashes in
        // range: a hash of -5 gives -32, which is 0 mod 8.
        return Math.floorMod(e.getUUID().hashCode() * 7 + 3, count(g));
    }

    @Override
    public ResourceLocation getTextureLocation(ScavengerEntity e) {
        int g = gang(e);
        if (g >= 0) return GTEX[g][tv(e, g)];
        // floorMod maps a negative variant onto 0..3 as well.
        int v = Math.floorMod(e.variant(), 4);
        return TEX[v];
    }

    static ResourceLocation glow(ScavengerEntity e) {
        int g = gang(e);
        return g >= 0 ? GGLOW[g][tv(e, g)] : GLOW[Math.floorMod(e.variant(), 4)];
    }

    private static final class Glow
            extends RenderLayer<ScavengerEntity, PlayerModel<ScavengerEntity>> {
        Glow(RenderLayerParent<ScavengerEntity, PlayerModel<ScavengerEntity>> parent) { super(parent); }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int light,
                           ScavengerEntity e, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            // 53tickごとに2tickだけ減光してちらつかせる
            float a = (e.tickCount + e.getId()) % 53 < 2 ? 0.35f : 1.0f;
            // Adding the entity id shifts each mob's phase, so scavengers do not flicker in sync.
            // At 0.35 the alpha byte is 89 and the RGB stays white. The eyes render type with full
            // brightness makes the layer glow in the dark.
            getParentModel().renderToBuffer(poseStack,
                    buffer.getBuffer(RenderType.eyes(ScavengerRenderer.glow(e))), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, (int) (255.0f * a) << 24 | 0xFFFFFF);
        }
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            // Binds the SCAVENGER entity type to this renderer on the mod bus.
            e.registerEntityRenderer(GunRegistry.SCAVENGER, ScavengerRenderer::new);
        }
    }
}
