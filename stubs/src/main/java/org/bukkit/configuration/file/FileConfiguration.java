// Bukkit API stand-in: see README.md.
package org.bukkit.configuration.file;

public class FileConfiguration {
    private final Object root;

    public FileConfiguration(Object root) { this.root = root; }

    private Object get(String path) {
        Object node = root;
        // Unlike Bukkit, keys that YAML reads as numbers are never found.
        for (String key : path.split("\\.")) node = node instanceof java.util.Map<?, ?> map ? map.get(key) : null;
        return node;
    }

    public int getInt(String path, int def) { return get(path) instanceof Number number ? number.intValue() : def; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) { return java.util.Objects.toString(get(path), def); }
}
