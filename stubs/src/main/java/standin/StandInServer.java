// Stand-in for a Paper server (not Paper): loads the plug-ins in plugins/, ticks 20 times a
// second, and runs console lines from standard input, including the few game commands the runs
// need (join, move, setblock, give, ...). Tests use it in process and tick it by hand.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final Logger LOGGER = Logger.getLogger("StandIn");
    private static final int MAX_FILL = 32768;

    private final File root;
    private final Consumer<String> out;
    private final Scheduler scheduler = new Scheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final World world;
    private final Map<String, Player> known = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    /**
     * Held in memory only, where Paper keeps operators in ops.json across restarts.
     */
    private final Set<String> ops = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandSender console = new Console();
    private volatile boolean running = true;

    /**
     * Runs in the folder it is started from, as a real server does.
     */
    public static void main(String[] args) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), System.out::println);
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
            } catch (IOException | RuntimeException exception) {
                LOGGER.log(Level.SEVERE, "Could not load " + jar, exception);
            }
        }
        server.out.accept("Stand-in server ready; type commands, 'stop' to end.");
        server.run(System.in);
        System.exit(0);
    }

    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        this.world = new World("world", new File(root, "world"));
        world.keepChunksAround(List.of());
    }

    /**
     * Loads the plug-in whose plugin.yml the loader holds, gives it plugins/<name>/ and enables it.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin enable(ClassLoader loader) throws IOException {
        Map<String, Object> description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException("no plugin.yml");
            }
            description = new Yaml().load(input);
        }
        String name = description.get("name").toString();
        Map<String, Object> commandMap = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        Map<String, Object> permissions = (Map<String, Object>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, value) -> permissionDefaults.put(permission,
                value instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op"));
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IOException("cannot create " + description.get("main"), exception);
        }
        plugin.init(this, name, new File(root, "plugins/" + name), commandMap.keySet());
        commandMap.keySet().forEach(label -> commands.put(label.toLowerCase(Locale.ROOT), plugin.getCommand(label)));
        plugins.add(plugin);
        try {
            // No onLoad call comes first, unlike Paper, which runs onLoad for the plug-ins before
            // enabling them.
            plugin.onEnable();
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, throwable);
        }
        return plugin;
    }

    /**
     * Ticks every 50 ms and runs the console lines that came in since the last tick.
     */
    public void run(InputStream input) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                LOGGER.log(Level.WARNING, "Console closed", exception);
            }
        }, "StandIn-Console");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            long start = System.nanoTime();
            for (String line; running && (line = lines.poll()) != null; ) {
                command(line);
            }
            tick();
            long sleep = 50L - (System.nanoTime() - start) / 1_000_000L;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void tick() {
        scheduler.tick();
    }

    /**
     * Disables the plug-ins, newest first, then saves the world.
     */
    public void stop() {
        running = false;
        for (int index = plugins.size() - 1; index >= 0; index--) {
            try {
                plugins.get(index).onDisable();
            } catch (Throwable throwable) {
                plugins.get(index).getLogger().log(Level.SEVERE, "Error occurred while disabling", throwable);
            }
        }
        plugins.clear();
        world.save();
        scheduler.shutdown();
        out.accept("Server stopped.");
    }

    /**
     * One console line: the server's own commands first, then the plug-ins'.
     */
    public void command(String line) {
        String[] args = line.trim().split("\\s+");
        try {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "stop" -> stop();
                case "join" -> join(args[1]);
                case "quit" -> out.accept(online.remove(key(args[1])) == null ? "No such player." : args[1] + " left the game");
                case "op", "deop" -> setOp(args[1], args[0].equalsIgnoreCase("op"));
                case "move" -> move(player(args[1]), args);
                case "setblock" -> fill(args[1], args[2], args[3], args[1], args[2], args[3], args[4]);
                case "fill" -> fill(args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
                case "block" -> out.accept("Block at " + args[1] + " " + args[2] + " " + args[3] + ": "
                        + world.blockDataAt(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3])).getAsString(false));
                case "as" -> dispatchCommand(player(args[1]), line.trim().split("\\s+", 3)[2]);
                case "click" -> click(player(args[1]), Integer.parseInt(args[2]));
                case "complete" -> out.accept("Completions: " + complete(line.stripLeading().split("\\s+", 2)[1]));
                case "give" -> give(player(args[1]), Material.valueOf(args[2].substring(args[2].indexOf(':') + 1).toUpperCase(Locale.ROOT)),
                        args.length > 3 ? Integer.parseInt(args[3]) : 1);
                case "clear" -> clear(player(args[1]));
                // Takes the player, effect, seconds and amplifier, all required, whereas vanilla's
                // /effect needs a give subcommand and makes seconds and amplifier optional.
                case "effect" -> effect(player(args[1]), args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                case "inv" -> describe(player(args[1]));
                default -> {
                    if (!dispatchCommand(console, line)) {
                        out.accept("Unknown command: " + args[0]);
                    }
                }
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            out.accept("Bad command '" + line.trim() + "': " + exception.getMessage());
        }
        if (running) {
            world.keepChunksAround(online.values().stream().map(Player::getLocation).toList());
        }
    }

    private Player player(String name) {
        Player player = online.get(key(name));
        if (player == null) {
            throw new IllegalArgumentException("no online player " + name);
        }
        return player;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Fires no PlayerJoinEvent, and quit fires no PlayerQuitEvent, where Paper fires one for each.
     */
    private void join(String name) {
        if (online.containsKey(key(name))) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = known.computeIfAbsent(key(name), ignored -> new Player(this, out, name, world.getSpawnLocation()));
        player.setOp(ops.contains(key(name)));
        online.put(key(name), player);
        out.accept(name + " joined the game");
    }

    private void setOp(String name, boolean op) {
        if (op) {
            ops.add(key(name));
        } else {
            ops.remove(key(name));
        }
        if (online.containsKey(key(name))) {
            online.get(key(name)).setOp(op);
        }
        out.accept((op ? "Made " : "Took op from ") + name);
    }

    /**
     * The client is there first, then PlayerMoveEvent fires, so handlers see where it went.
     */
    private void move(Player player, String[] args) {
        player.teleport(new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]),
                player.getLocation().getYaw(), player.getLocation().getPitch()));
        // Fires after the teleport with the player alone, so a cancelling handler cannot undo the
        // move, whereas Paper's event carries from and to and a cancel sends the player back.
        pluginManager.callEvent(new PlayerMoveEvent(player));
    }

    private void fill(String x1, String y1, String z1, String x2, String y2, String z2, String data) {
        BlockData blockData = BlockData.parse(data);
        int[] from = {Integer.parseInt(x1), Integer.parseInt(y1), Integer.parseInt(z1)};
        int[] to = {Integer.parseInt(x2), Integer.parseInt(y2), Integer.parseInt(z2)};
        long volume = 1L;
        for (int axis = 0; axis < 3; axis++) {
            volume *= Math.abs((long) to[axis] - from[axis]) + 1;
        }
        if (volume > MAX_FILL) {
            throw new IllegalArgumentException("too many blocks (maximum " + MAX_FILL + ", specified " + volume + ")");
        }
        for (int x = Math.min(from[0], to[0]); x <= Math.max(from[0], to[0]); x++) {
            for (int y = Math.min(from[1], to[1]); y <= Math.max(from[1], to[1]); y++) {
                for (int z = Math.min(from[2], to[2]); z <= Math.max(from[2], to[2]); z++) {
                    world.setBlockData(x, y, z, blockData);
                }
            }
        }
        out.accept("Placed " + volume + " " + blockData.getAsString(false));
    }

    private void click(Player player, int slot) {
        if (player.getOpenView() == null) {
            throw new IllegalArgumentException(player.getName() + " has no open inventory");
        }
        // The slot is only printed; the event gets just the view, whereas Paper's
        // InventoryClickEvent carries the slot, click type and action.
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenView());
        pluginManager.callEvent(event);
        out.accept("Click by " + player.getName() + " on slot " + slot + (event.isCancelled() ? " was cancelled" : " went through"));
    }

    /**
     * Tab completion: a line ending in a space asks for the next, empty argument.
     */
    private List<String> complete(String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(key(parts[0]));
        // A bare label with no space gives no completions, where Paper offers matching command
        // names.
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * Places one new stack in the first empty storage slot without merging into stacks already
     * held, unlike vanilla /give, which tops up matching stacks.
     */
    private void give(Player player, Material material, int amount) {
        ItemStack[] storage = player.getInventory().getStorageContents();
        int slot = Arrays.asList(storage).indexOf(null);
        if (slot < 0) {
            throw new IllegalArgumentException("inventory full");
        }
        storage[slot] = new ItemStack(material, amount);
        player.getInventory().setStorageContents(storage);
        out.accept("Gave " + amount + " " + material + " to " + player.getName());
    }

    private void clear(Player player) {
        player.getInventory().setContents(new ItemStack[0]);
        out.accept("Cleared the inventory of " + player.getName());
    }

    private void effect(Player player, String name, int seconds, int amplifier) {
        PotionEffectType type = PotionEffectType.getByName(name);
        if (type == null) {
            throw new IllegalArgumentException("unknown effect " + name);
        }
        player.addPotionEffect(new PotionEffect(type, seconds * 20, amplifier));
        out.accept("Applied " + type + " to " + player.getName());
    }

    private void describe(Player player) {
        Location at = player.getLocation();
        out.accept(player.getName() + " inventory:" + items(player.getInventory().getStorageContents()));
        out.accept(player.getName() + " armor:" + items(player.getInventory().getArmorContents())
                + "; off hand: " + Objects.toString(player.getInventory().getItemInOffHand(), "empty"));
        out.accept(player.getName() + " ender chest:" + items(player.getEnderChest().getContents()));
        out.accept(player.getName() + " health " + player.getHealth() + ", food " + player.getFoodLevel() + ", level "
                + player.getLevel() + ", effects " + player.getActivePotionEffects() + ", at " + at.getWorld().getName() + " "
                + at.getX() + " " + at.getY() + " " + at.getZ() + ", " + player.getGameMode());
    }

    private static String items(ItemStack[] items) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < items.length; index++) {
            if (items[index] != null) {
                text.append(' ').append(index).append('=').append(items[index]);
            }
        }
        return text.length() == 0 ? " empty" : text.toString();
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        if (parts[0].equalsIgnoreCase("save-all")) {
            world.save();
            out.accept("Saved the game");
            return true;
        }
        PluginCommand command = commands.get(key(parts[0]));
        if (command == null) {
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public boolean isPermitted(String permission, boolean op) {
        // Reads '!operator', 'notoperator', '!admin' and 'notadmin' as op, whereas Bukkit's
        // permission defaults read all four as not op.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public org.bukkit.scheduler.BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        // Matches the name case-sensitively, where Paper's world lookup ignores case.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns a snapshot copy, where Paper returns a live read-only view.
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(key(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        // An unknown UUID gives a lambda whose one method returns null, rather than, as in Paper,
        // an OfflinePlayer for that UUID.
        return known.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst()
                .map(OfflinePlayer.class::cast).orElse(() -> null);
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcast(Component message) {
        console.sendMessage(message);
        // There is no permission check, so every online player gets the message, where Paper sends
        // only to holders of the users' broadcast permission.
        online.values().forEach(player -> player.sendMessage(message));
        return online.size();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // The owner is dropped and the size is not checked, whereas Paper keeps the owner as
        // holder and rejects sizes that are not a multiple of nine from 9 to 54.
        return new Inventory(size, title);
    }

    @Override
    public File getWorldContainer() {
        return root;
    }

    /**
     * The console has every permission; what reaches it is printed as plain text.
     */
    private final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Returns true even for a permission whose default is false, which Paper's console,
            // judged as an op, does not hold.
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.accept(message);
        }

        @Override
        public void sendMessage(Component message) {
            out.accept(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }
}
