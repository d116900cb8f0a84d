/*
 * Forwards key-mapping registration to the wrapped Forge event, so mappings registered through
 * this type reach Forge unchanged.
 */
package jp.valrotix.nf.neoforge.client.event;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends Event {
    private final net.minecraftforge.client.event.RegisterKeyMappingsEvent forge;

    public RegisterKeyMappingsEvent(net.minecraftforge.client.event.RegisterKeyMappingsEvent forge) {
        this.forge = forge;
    }

    public void register(KeyMapping mapping) {
        forge.register(mapping);
    }
}
