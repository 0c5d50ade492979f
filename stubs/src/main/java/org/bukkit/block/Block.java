// Stand-in for Paper's org.bukkit.block.Block (not Paper): a position in a stand-in World.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type, boolean applyPhysics) {
        setBlockData(type.createBlockData(), applyPhysics);
    }

    public BlockData getBlockData() {
        return world.blockDataAt(x, y, z);
    }

    public void setBlockData(BlockData data, boolean applyPhysics) {
        // applyPhysics is ignored here, whereas Paper, when it is true, updates neighbouring
        // blocks after the change.
        world.setBlockData(x, y, z, data);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
