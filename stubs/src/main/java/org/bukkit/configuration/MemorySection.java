// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        // Bukkit's isSet ignores defaults; here defaults are plain values, so it matches contains.
        return contains(path);
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.getOrDefault(path, def);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value);
            }
            return;
        }
        String key = path.substring(0, dot);
        Object child = map.get(key);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = createSection(key);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    @Override
    public void addDefault(String path, Object value) {
        // Bukkit keeps a default apart and never writes it into the values; this stub sets it into
        // the section when the path is empty, so it is saved with the rest.
        if (!contains(path)) {
            set(path, value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A section here gives def, where Bukkit returns the section's toString.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object value : values) {
                if (value != null && !(value instanceof Map || value instanceof List)) {
                    list.add(value.toString());
                }
            }
        }
        return list;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
