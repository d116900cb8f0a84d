package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for brigadier's {@code CommandDispatcher}: holds the command tree and runs a command
 * line. The line is parsed node by node: at each node a child literal that matches the next word
 * wins, otherwise each usable argument child is tried in turn (backtracking on failure); the
 * command of the node where the line ends is run.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node held in the tree after merging with any same-named literal; brigadier
        // returns the newly built node.
        @SuppressWarnings("unchecked") LiteralCommandNode<S> merged = (LiteralCommandNode<S>) root.getChild(node.getName());
        return merged;
    }

    /** Parses the whole line against the tree; throws when no path consumes it and ends at a command. */
    public CommandContext<S> parse(String input, S source) throws CommandSyntaxException {
        // Unlike brigadier, whose parse returns ParseResults without throwing, this throws at once
        // with the error whose cursor got furthest.
        List<CommandSyntaxException> errors = new ArrayList<>();
        CommandContext<S> context = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), errors);
        if (context != null) return context;
        CommandSyntaxException best = null;
        for (CommandSyntaxException e : errors) if (best == null || e.getCursor() > best.getCursor()) best = e;
        throw best != null ? best : new CommandSyntaxException("Unknown or incomplete command", new StringReader(input));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    private CommandContext<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
                                         Map<String, Object> args, List<CommandSyntaxException> errors) {
        if (!reader.canRead()) {
            if (node.getCommand() != null && node != root) {
                return new CommandContext<>(source, Map.copyOf(args), node.getCommand());
            }
            errors.add(new CommandSyntaxException("Unknown or incomplete command", reader));
            return null;
        }
        int start = reader.getCursor();
        if (node != root) {
            if (reader.peek() != ' ') {
                errors.add(new CommandSyntaxException("Expected whitespace to end one argument", reader));
                return null;
            }
            reader.skip();
            start++;
        }
        List<CommandNode<S>> candidates = new ArrayList<>();
        String word = reader.getString().substring(start).split(" ", -1)[0];
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof LiteralCommandNode) && child.canUse(source)) candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            reader.setCursor(start);
            errors.add(new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader));
        }
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> next = new LinkedHashMap<>(args);
            try {
                Object value = child.parse(reader);
                if (!(child instanceof LiteralCommandNode)) next.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            CommandContext<S> done = parseNodes(child, reader, source, next, errors);
            if (done != null) return done;
        }
        reader.setCursor(start);
        return null;
    }
}
