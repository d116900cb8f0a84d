/*
 * Wraps a Forge RegisterCommandsEvent, handing out its command dispatcher, command selection and
 * build context so commands can be registered on the dispatcher the wrapped event holds.
 */
package jp.valrotix.nf.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import jp.valrotix.nf.bus.api.Event;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/** NeoForge {@code RegisterCommandsEvent}, backed by the Forge original. */
public class RegisterCommandsEvent extends Event {
    private final net.minecraftforge.event.RegisterCommandsEvent event;

    public RegisterCommandsEvent(net.minecraftforge.event.RegisterCommandsEvent event) {
        this.event = event;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return event.getDispatcher();
    }

    public Commands.CommandSelection getCommandSelection() {
        return event.getCommandSelection();
    }

    public CommandBuildContext getBuildContext() {
        return event.getBuildContext();
    }
}
