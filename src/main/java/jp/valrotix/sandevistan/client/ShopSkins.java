/*
 * Picks one of four textures for each shop NPC from the 48-block cell it stands in, so NPCs in the
 * same cell share a look and no choice has to be stored. variant() hashes the cell coordinates,
 * Renderer draws the mob with the player model and caches each entity's pick, and ModBus registers
 * that renderer for three entity types, each with its own texture base name.
 */
package jp.valrotix.sandevistan.client;

import java.util.Map;
import java.util.WeakHashMap;

import jp.valrotix.nf.bus.api.EventPriority;
import jp.valrotix.nf.bus.api.SubscribeEvent;
import jp.valrotix.nf.fml.common.EventBusSubscriber;
import jp.valrotix.nf.neoforge.client.event.EntityRenderersEvent;
import jp.valrotix.sandevistan.GunRegistry;
import jp.valrotix.sandevistan.NetrunnerRegistry;
import jp.valrotix.sandevistan.SandevistanMod;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;

/**
 * ショップNPC3種のスキン：座標から4種のテクスチャのどれかを決定的に選ぶ（選択UIなし）。
 */
public final class ShopSkins {
    private ShopSkins() {}

    /** 48ブロック区画の座標から決定的にバリアント 0〜3 を返す（0=基本テクスチャ、1〜3=_v1〜_v3）。 */
    public static int variant(double x, double z) {
        // Floors to 48-block cells, so x 100 and x 140 both fall in cell 2 and x -1 in cell -1;
        // the two cell numbers are then mixed into one long.
        long h = Mth.floor(x / 48.0) * 341873128712L + Mth.floor(z / 48.0) * 132897987541L;
        h = (h ^ (h >>> 29)) * -7046029254386353131L;
        // Keeps two bits of the scrambled hash, so the result is always 0 to 3, a valid index into
        // tex.
        return (int) (h >>> 40 & 3);
    }

    /** プレイヤーモデルで描き、個体ごとにバリアントのテクスチャを返すレンダラー。 */
    public static final class Renderer<T extends Mob> extends HumanoidMobRenderer<T, PlayerModel<T>> {
        private final ResourceLocation[] tex = new ResourceLocation[4];
        /** エンティティごとの選定キャッシュ（初回描画時の座標で固定）。 */
        private final Map<Mob, Integer> picked = new WeakHashMap<>();

        public Renderer(EntityRendererProvider.Context ctx, String entity) {
            super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
            // Index 0 uses the bare entity name and 1 to 3 append _v1 to _v3, all under
            // textures/entity in the sandevistan namespace.
            for (int i = 0; i < 4; i++)
                tex[i] = ResourceLocation.fromNamespaceAndPath("sandevistan",
                        "textures/entity/" + entity + (i == 0 ? "" : "_v" + i) + ".png");
        }

        @Override
        public ResourceLocation getTextureLocation(T e) {
            int variant = picked.computeIfAbsent(e, ent -> variant(ent.getX(), ent.getZ()));
            return tex[variant];
        }
    }

    @EventBusSubscriber(modid = "sandevistan", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {}

        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(SandevistanMod.RIPPERDOC.get(), ctx -> new Renderer<>(ctx, "ripperdoc"));
            e.registerEntityRenderer(GunRegistry.ARMS_DEALER,
                    ctx -> new Renderer<>(ctx, "arms_dealer"));
            e.registerEntityRenderer(NetrunnerRegistry.NETRUNNER, ctx -> new Renderer<>(ctx, "netrunner"));
        }
    }
}
