package com.mojang.brigadier.suggestion;

import java.util.List;

/** Stand-in for brigadier's {@code Suggestions}: the offered completions. */
public record Suggestions(List<String> getList) {
}
