package com.dalvedor.dalvedor;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/**
 * The stand-in server in process, with DalveDor loaded from the test class path by its plugin.yml,
 * as the server loads a jar. Console output is kept for the assertions.
 */
final class Harness implements AutoCloseable {
    final Path root;
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    final StandInServer server;
    final DalveDorPlugin plugin;
    private boolean stopped;

    /**
     * Writes the bundled config.yml with the given keys changed before the plug-in is enabled.
     */
    Harness(Path root, Map<String, Object> config) throws IOException {
        this.root = root;
        if (!config.isEmpty()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(bundledConfig());
            config.forEach(yaml::set);
            yaml.save(dataFolder().resolve("config.yml").toFile());
        }
        server = new StandInServer(root.toFile(), output::add);
        plugin = (DalveDorPlugin) server.enable(Harness.class.getClassLoader());
    }

    Harness(Path root) throws IOException {
        this(root, Map.of());
    }

    /**
     * Writes cursed-blocks.txt before start, as an admin would edit it.
     */
    static void writeCursedBlocks(Path root, String... lines) throws IOException {
        Path data = dataFolder(root);
        Files.createDirectories(data);
        Files.write(data.resolve("cursed-blocks.txt"), List.of(lines));
    }

    Path dataFolder() {
        return dataFolder(root);
    }

    private static Path dataFolder(Path root) {
        return root.resolve("plugins").resolve("DalveDor");
    }

    /**
     * Runs a console line and returns what it printed; earlier output is dropped.
     */
    List<String> run(String line) {
        output.clear();
        server.command(line);
        return List.copyOf(output);
    }

    void tick(int ticks) {
        for (int index = 0; index < ticks; index++) {
            server.tick();
        }
    }

    /**
     * Ticks until the condition holds, sleeping a little between ticks so background threads can
     * finish their work.
     */
    void tickUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; output: " + output);
            }
            server.tick();
            sleep(2L);
        }
    }

    void awaitOutput(String fragment) {
        tickUntil("'" + fragment + "'", () -> printed(fragment));
    }

    boolean printed(String fragment) {
        synchronized (output) {
            return output.stream().anyMatch(line -> line.contains(fragment));
        }
    }

    String block(int x, int y, int z) {
        List<String> lines = run("block " + x + " " + y + " " + z);
        return lines.get(0).substring(lines.get(0).lastIndexOf(' ') + 1);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static File bundledConfig() {
        try {
            return new File(Harness.class.getClassLoader().getResource("config.yml").toURI());
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    void stop() {
        if (!stopped) {
            stopped = true;
            server.stop();
        }
    }

    @Override
    public void close() {
        stop();
    }
}
