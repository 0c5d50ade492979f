// Stand-in for Paper's org.bukkit.block.data.BlockData (not Paper): a material with its state
// text, written and read as "minecraft:chest[facing=east]".
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public final class BlockData {
    private final Material material;
    private final String states;

    public BlockData(Material material, String states) {
        this.material = material;
        this.states = states;
    }

    /**
     * Throws IllegalArgumentException for text naming no block, as Bukkit.createBlockData does.
     */
    public static BlockData parse(String data) {
        String text = data.trim().toLowerCase(Locale.ROOT);
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        // States are kept as written and never checked, unlike Paper, which rejects unknown state
        // names or values.
        String states = bracket < 0 || !text.endsWith("]") ? "" : text.substring(bracket + 1, text.length() - 1);
        Material material;
        try {
            material = Material.valueOf(name.substring(name.indexOf(':') + 1).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown block data: " + data);
        }
        if (!material.isBlock()) {
            throw new IllegalArgumentException("Not a block: " + data);
        }
        return new BlockData(material, states);
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * hideUnspecified is ignored, so only the parsed states come back. In Paper, false lists every
     * state of the block.
     */
    public String getAsString(boolean hideUnspecified) {
        String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        return states.isEmpty() ? name : name + "[" + states + "]";
    }
}
