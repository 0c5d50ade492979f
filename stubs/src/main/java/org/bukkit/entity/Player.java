// Stand-in for Paper's org.bukkit.entity.Player (not Paper): a connected client's state; all the
// plug-in sends it is printed with the player's name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Player implements CommandSender, OfflinePlayer {
    private static final double MAX_HEALTH = 20.0D;

    private final Server server;
    private final Consumer<String> out;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(27, Component.text("Ender Chest"));
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private double health = MAX_HEALTH;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private int totalExperience;
    private int level;
    private float exp;
    private int fireTicks;
    private int freezeTicks;
    private InventoryView openView;

    public Player(Server server, Consumer<String> out, String name, Location location) {
        this.server = server;
        this.out = out;
        this.name = name;
        // The UUID an offline-mode server gives this name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.isPermitted(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        out.accept("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(plain(message));
    }

    @Override
    public void showTitle(Title title) {
        out.accept("[" + name + " title] " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void sendActionBar(Component message) {
        out.accept("[" + name + " action bar] " + plain(message));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; the sound is only printed.
        out.accept("[" + name + " sound] " + sound);
    }

    public InventoryView openInventory(Inventory opened) {
        openView = new InventoryView(opened);
        StringBuilder slots = new StringBuilder();
        for (int index = 0; index < opened.getSize(); index++) {
            if (opened.getItem(index) != null) {
                slots.append(" ").append(index).append("=").append(opened.getItem(index));
            }
        }
        out.accept("[" + name + " inventory] " + plain(opened.title()) + ":" + slots);
        return openView;
    }

    /**
     * Not in the real API: the inventory view the stand-in's click command acts on.
     */
    public InventoryView getOpenView() {
        return openView;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location target) {
        // Always succeeds and fires no teleport event, unlike Paper, where a cancelled
        // PlayerTeleportEvent makes this return false.
        location = target.clone();
        return true;
    }

    /**
     * On the ground while the block under the feet is not air.
     */
    public boolean isOnGround() {
        // Judged from the block below the feet, where Paper uses the client's reported ground
        // flag.
        return !getLocation().subtract(0.0D, 1.0D, 0.0D).getBlock().getType().isAir();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute reports a fixed value of 20, whatever is asked, unlike Paper's
        // per-attribute instances.
        return () -> MAX_HEALTH;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // Takes any value without checks, unlike Paper, which throws IllegalArgumentException
        // outside zero to max health.
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void setTotalExperience(int totalExperience) {
        this.totalExperience = totalExperience;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        // Effects here never tick down, so none expire however long the player stays.
        return new ArrayList<>(effects.values());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> added) {
        added.forEach(this::addPotionEffect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    public void setFreezeTicks(int freezeTicks) {
        this.freezeTicks = freezeTicks;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
