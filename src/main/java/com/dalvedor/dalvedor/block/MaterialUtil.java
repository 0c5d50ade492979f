package com.dalvedor.dalvedor.block;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;

/**
 * Converts between materials and the texts players, config files and stored data use for them.
 */
public final class MaterialUtil {
    private static final String NAMESPACE = "minecraft:";

    private MaterialUtil() {
    }

    /**
     * Reads an enum name such as DIAMOND_ORE as well as the id key() writes, in any case. Blank or
     * unknown text gives empty rather than an error, because callers skip what does not parse.
     */
    public static Optional<Material> parseMaterial(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String name = value.trim().toUpperCase(Locale.ROOT);
        if (name.startsWith(NAMESPACE.toUpperCase(Locale.ROOT))) {
            name = name.substring(NAMESPACE.length());
        }
        try {
            return Optional.of(Material.valueOf(name));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * The block id players type, e.g. minecraft:diamond_ore.
     */
    public static String key(Material material) {
        return NAMESPACE + material.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The name shown in chat and titles, e.g. "Diamond Ore".
     */
    public static String pretty(Material material) {
        StringBuilder pretty = new StringBuilder();
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            if (!word.isEmpty()) {
                pretty.append(pretty.length() == 0 ? "" : " ")
                        .append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1));
            }
        }
        return pretty.toString();
    }
}
