// Stand-in for Paper's org.bukkit.attribute.AttributeInstance (not Paper).
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
}
