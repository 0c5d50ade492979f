// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (not Paper): nested values
// addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    private static final String TYPE_KEY = "==";

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * deep is ignored, so only this level's keys come back. Bukkit's getKeys(true) also lists
     * nested paths such as "a.b".
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.getOrDefault(path, def);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    /**
     * A null value removes the path; missing parent sections are made on the way.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        Object child = values.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = new ConfigurationSection();
            values.put(path.substring(0, dot), child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0D);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /**
     * Strings, numbers and booleans are taken as text; other entries are left out.
     */
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        for (Object value : listOrEmpty(path)) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                strings.add(value.toString());
            }
        }
        return strings;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> integers = new ArrayList<>();
        for (Object value : listOrEmpty(path)) {
            if (value instanceof Number number) {
                integers.add(number.intValue());
            } else if (value instanceof String text && text.matches("-?\\d+")) {
                integers.add(Integer.parseInt(text));
            }
        }
        return integers;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    private List<?> listOrEmpty(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }

    /**
     * This section as plain maps and lists for a YAML writer.
     */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, toPlain(value)));
        return map;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection section) {
            return section.toPlainMap();
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(TYPE_KEY, serializable.getClass().getName());
            serializable.serialize().forEach((key, entry) -> map.put(key, toPlain(entry)));
            return map;
        }
        if (value instanceof Collection<?> collection) {
            return collection.stream().map(ConfigurationSection::toPlain).toList();
        }
        return value;
    }

    /**
     * Fills this section from what a YAML reader gave: maps become sections, except those whose
     * "==" names a ConfigurationSerializable, which become that object.
     */
    protected void fill(Map<?, ?> map) {
        map.forEach((key, raw) -> {
            Object value = fromPlain(raw);
            if (value instanceof Map<?, ?> child) {
                ConfigurationSection section = new ConfigurationSection();
                section.fill(child);
                values.put(String.valueOf(key), section);
            } else {
                values.put(String.valueOf(key), value);
            }
        });
    }

    private static Object fromPlain(Object value) {
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            list.forEach(entry -> converted.add(fromPlain(entry)));
            return converted;
        }
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        Map<String, Object> converted = new LinkedHashMap<>();
        map.forEach((key, entry) -> converted.put(String.valueOf(key), fromPlain(entry)));
        Object type = converted.remove(TYPE_KEY);
        if (type == null) {
            return converted;
        }
        try {
            // The "==" value is taken as a class name, and only its static deserialize(Map) is
            // tried. Bukkit's registered aliases and its valueOf or Map-constructor forms are not
            // looked up.
            return Class.forName(type.toString()).getMethod("deserialize", Map.class).invoke(null, converted);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot read a " + type, exception);
        }
    }
}
