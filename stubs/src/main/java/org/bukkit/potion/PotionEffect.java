// Stand-in for Paper's org.bukkit.potion.PotionEffect (not Paper): type, duration in ticks and
// amplifier.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class PotionEffect implements ConfigurationSerializable {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    /**
     * No check for a null type, where Bukkit's constructor rejects it, and no ambient, particle or
     * icon flags are kept.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("effect", type.getName());
        map.put("duration", duration);
        map.put("amplifier", amplifier);
        return map;
    }

    public static PotionEffect deserialize(Map<String, Object> map) {
        PotionEffectType type = PotionEffectType.getByName(String.valueOf(map.get("effect")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown effect " + map.get("effect"));
        }
        return new PotionEffect(type, ((Number) map.get("duration")).intValue(), ((Number) map.get("amplifier")).intValue());
    }

    @Override
    public String toString() {
        return type + " " + duration + "t x" + (amplifier + 1);
    }
}
