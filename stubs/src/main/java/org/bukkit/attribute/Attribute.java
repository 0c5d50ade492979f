// Stand-in for Paper's org.bukkit.attribute.Attribute (not Paper).
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
