// Stand-in for Paper's org.bukkit.potion.PotionEffectType (not Paper): a few effects by name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {
    /**
     * Only the nine effects below are registered, so any effect name Paper knows beyond them gives
     * null from getByName here.
     */
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType SLOWNESS = register("SLOWNESS");
    public static final PotionEffectType HASTE = register("HASTE");
    public static final PotionEffectType STRENGTH = register("STRENGTH");
    public static final PotionEffectType REGENERATION = register("REGENERATION");
    public static final PotionEffectType RESISTANCE = register("RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = register("FIRE_RESISTANCE");
    public static final PotionEffectType NIGHT_VISION = register("NIGHT_VISION");
    public static final PotionEffectType POISON = register("POISON");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(name);
        BY_NAME.put(name, type);
        return type;
    }

    /**
     * Takes "speed", "SPEED" or "minecraft:speed"; null for an unknown name.
     */
    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.substring(name.indexOf(':') + 1).toUpperCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
