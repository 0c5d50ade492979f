/*
 * Decides whether a material may become the target block: it rejects non-blocks, air and anything
 * the protection manager guards, then applies the configured allowlist or, when that list is
 * empty, the blacklist.
 */
package com.dalvedor.dalvedor.block;

import com.dalvedor.dalvedor.config.PluginConfig;
import com.dalvedor.dalvedor.safety.ProtectionManager;

import org.bukkit.Material;

public final class BlockFilter {
    private final ProtectionManager protectionManager;

    public BlockFilter(ProtectionManager protectionManager) {
        this.protectionManager = protectionManager;
    }

    public boolean isValidTarget(Material material, PluginConfig config) {
        if (material == null || !material.isBlock() || material.isAir()) {
            return false;
        }
        if (protectionManager.isProtectedTarget(material)) {
            return false;
        }
        if (protectionManager.isProtectedMaterial(material, config)) {
            return false;
        }
        // A non-empty allowlist replaces the blacklist entirely, so with allowlist {STONE} only
        // STONE passes, even if STONE is also blacklisted.
        if (!config.targetSelection().allowlist().isEmpty()) {
            return config.targetSelection().allowlist().contains(material);
        }
        return !config.targetSelection().blacklist().contains(material);
    }
}
