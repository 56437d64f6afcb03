// Stand-in for the Bukkit API (no Bukkit API is served here): only the members this project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();
}
