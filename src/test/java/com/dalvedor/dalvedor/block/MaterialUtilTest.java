/*
 * Checks MaterialUtil's parsing of material names, both bare enum names and namespaced ids,
 * trimmed and regardless of case. Blank, null or non-minecraft input gives Optional.empty. It also
 * checks output as lowercase minecraft: ids and title-cased display names.
 */
package com.dalvedor.dalvedor.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class MaterialUtilTest {
    @Test
    void readsEnumNamesAndIdsAndWritesIdsAndNames() {
        assertEquals(Optional.of(Material.DIAMOND_ORE), MaterialUtil.parseMaterial("DIAMOND_ORE"));
        assertEquals(Optional.of(Material.DIAMOND_ORE), MaterialUtil.parseMaterial(" Minecraft:diamond_ore "));
        assertEquals(Optional.empty(), MaterialUtil.parseMaterial(" "));
        assertEquals(Optional.empty(), MaterialUtil.parseMaterial(null));
        assertEquals(Optional.empty(), MaterialUtil.parseMaterial("other:stone"));
        assertEquals("minecraft:diamond_ore", MaterialUtil.key(Material.DIAMOND_ORE));
        assertEquals("Deepslate Diamond Ore", MaterialUtil.pretty(Material.DEEPSLATE_DIAMOND_ORE));
    }
}
