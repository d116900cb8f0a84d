package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stand-in for Minecraft's {@code BlockStateParser}: reads {@code namespace:block[prop=value,...]}
 * (a trailing {@code {nbt}} is allowed and ignored) into the block's state.
 */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /**
     * Holds only the block state; Minecraft's BlockResult also carries the map of properties that
     * were set and the parsed NBT.
     */
    public record BlockResult(BlockState blockState) {
    }

    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String input, boolean allowNbt)
            throws CommandSyntaxException {
        int bracket = input.indexOf('[');
        int brace = input.indexOf('{');
        int end = bracket >= 0 ? bracket : brace >= 0 ? brace : input.length();
        ResourceLocation id = ResourceLocation.tryParse(input.substring(0, end));
        if (id == null) throw new CommandSyntaxException("Invalid block id '" + input.substring(0, end) + "'");
        Block block = lookup.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value()).orElse(null);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            int close = input.indexOf(']', bracket);
            if (close < 0) throw new CommandSyntaxException("Expected closing ] for block state properties");
            for (String pair : input.substring(bracket + 1, close).split(",")) {
                if (pair.isBlank()) continue;
                int eq = pair.indexOf('=');
                Property<?> property = eq < 0 ? null : block.getStateDefinition().getProperty(pair.substring(0, eq).trim());
                if (property == null) throw new CommandSyntaxException("Block " + id + " does not have property '" + pair + "'");
                state = set(state, property, pair.substring(eq + 1).trim());
            }
            // The allowNbt argument is ignored, and anything from the '{' on is skipped unread, so
            // its braces are never checked; Minecraft parses that part as an NBT compound when NBT
            // is allowed.
            if (close + 1 < input.length() && input.charAt(close + 1) != '{') {
                throw new CommandSyntaxException("Unexpected trailing data after block state");
            }
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> property, String text)
            throws CommandSyntaxException {
        T value = property.getValue(text).orElse(null);
        if (value == null) {
            throw new CommandSyntaxException("Block property '" + property.getName() + "' can't take '" + text + "'");
        }
        return state.setValue(property, value);
    }
}
