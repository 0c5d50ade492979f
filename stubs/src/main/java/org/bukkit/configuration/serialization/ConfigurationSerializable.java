// Stand-in for Paper's ConfigurationSerializable (not Paper): a type written to YAML as a map
// whose "==" names its class, read back by the class's static deserialize(Map).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
