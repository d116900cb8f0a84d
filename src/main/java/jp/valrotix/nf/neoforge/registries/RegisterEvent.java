package jp.valrotix.nf.neoforge.registries;

import java.util.function.Consumer;

import jp.valrotix.nf.neoforge.attachment.AttachmentType;
import jp.valrotix.nf.shim.ForgeBacked;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * NeoForge-style registry event over Forge's, posted once per registry. Attachment types have no
 * Forge registry: their callbacks run on the first registry's event only, so each type is bound
 * to its id exactly once.
 */
public class RegisterEvent extends ForgeBacked {
    /** The registry whose event carries the attachment-type callbacks; the first one posted. */
    private static ResourceKey<? extends Registry<?>> attachmentPass;

    private final net.minecraftforge.registries.RegisterEvent forge;

    public RegisterEvent(net.minecraftforge.registries.RegisterEvent forge) {
        super(forge);
        this.forge = forge;
        synchronized (RegisterEvent.class) {
            if (attachmentPass == null) {
                attachmentPass = forge.getRegistryKey();
            }
        }
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return forge.getRegistryKey();
    }

    /** Runs the callback when this event is for {@code key}; the helper registers into it. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (key.equals(NeoForgeRegistries.Keys.ATTACHMENT_TYPES)) {
            if (forge.getRegistryKey().equals(attachmentPass)) {
                consumer.accept((id, value) -> ((AttachmentType<?>) value).bindId(id));
            }
            return;
        }
        forge.register(key, helper -> consumer.accept(helper::register));
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation id, T value);
    }
}
