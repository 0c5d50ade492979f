// Stand-in for Paper's org.bukkit.Material (not Paper): the materials DalveDor names, and the few
// the stand-in world and its runs need.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(Material.AIR_BLOCK), CAVE_AIR(Material.AIR_BLOCK), VOID_AIR(Material.AIR_BLOCK),
    BEDROCK, BARRIER, COMMAND_BLOCK, CHAIN_COMMAND_BLOCK, REPEATING_COMMAND_BLOCK, STRUCTURE_BLOCK,
    STRUCTURE_VOID, JIGSAW, LIGHT,
    END_PORTAL(Material.BLOCK), END_GATEWAY(Material.BLOCK), NETHER_PORTAL(Material.BLOCK),
    SPAWNER, BARREL, BEACON, CHEST, TRAPPED_CHEST, ENDER_CHEST, SHULKER_BOX,
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, OAK_LEAVES, GLASS,
    COAL_ORE, IRON_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, DIAMOND_BLOCK,
    DIAMOND(Material.ITEM), APPLE(Material.ITEM), BREAD(Material.ITEM), IRON_SWORD(Material.ITEM);

    private static final int BLOCK = 1;
    private static final int ITEM = 2;
    private static final int AIR_BLOCK = 4 | BLOCK;

    private final int flags;

    Material() {
        this(BLOCK | ITEM);
    }

    Material(int flags) {
        this.flags = flags;
    }

    public boolean isBlock() {
        return (flags & BLOCK) != 0;
    }

    public boolean isItem() {
        return (flags & ITEM) != 0;
    }

    public boolean isAir() {
        return (flags & AIR_BLOCK) == AIR_BLOCK;
    }

    public BlockData createBlockData() {
        // Item-only materials such as DIAMOND get block data here, while Paper rejects a material
        // that is not a block.
        return new BlockData(this, "");
    }
}
