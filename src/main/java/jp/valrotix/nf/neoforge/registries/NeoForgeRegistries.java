/*
 * Holds one registry key, for NeoForge's attachment types under the neoforge namespace.
 * RegisterEvent.register matches on this key to bind attachment types itself instead of handing
 * them to Forge.
 */
package jp.valrotix.nf.neoforge.registries;

import jp.valrotix.nf.neoforge.attachment.AttachmentType;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Registry keys that NeoForge adds and Forge lacks. */
public final class NeoForgeRegistries {
    private NeoForgeRegistries() {}

    public static final class Keys {
        /**
         * Only a key; no registry is created for it here.
         */
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));

        private Keys() {}
    }
}
