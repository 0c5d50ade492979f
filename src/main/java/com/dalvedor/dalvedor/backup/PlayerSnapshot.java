/*
 * Records a player's inventories, health, food, experience, potion effects, position, game mode
 * and fire and freeze timers, and can write them back onto a player or convert to and from YAML.
 * capture and apply clone every item stack, so changes to the live player's items do not alter the
 * snapshot and apply does not hand out the stored stacks. toYaml stores item stacks and effects as
 * Bukkit serializable objects, and fromYaml reads them back with defaults for missing keys.
 */
package com.dalvedor.dalvedor.backup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Arrays and the effects collection are exposed as stored; the record's equals compares the arrays
 * by identity.
 */
public record PlayerSnapshot(
        String playerName,
        String uuid,
        long timestamp,
        ItemStack[] inventory,
        ItemStack[] armor,
        ItemStack offhand,
        ItemStack[] enderChest,
        double health,
        int food,
        float saturation,
        int totalExperience,
        int level,
        float exp,
        Collection<PotionEffect> potionEffects,
        String worldName,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        GameMode gameMode,
        int fireTicks,
        int freezeTicks
) {
    /**
     * Main storage, armor and offhand are taken separately so apply can restore each through its
     * own setter; timestamp is wall-clock milliseconds.
     */
    public static PlayerSnapshot capture(Player player) {
        var location = player.getLocation();
        return new PlayerSnapshot(
                player.getName(),
                player.getUniqueId().toString(),
                System.currentTimeMillis(),
                cloneArray(player.getInventory().getStorageContents()),
                cloneArray(player.getInventory().getArmorContents()),
                cloneItem(player.getInventory().getItemInOffHand()),
                cloneArray(player.getEnderChest().getContents()),
                player.getHealth(),
                player.getFoodLevel(),
                player.getSaturation(),
                player.getTotalExperience(),
                player.getLevel(),
                player.getExp(),
                new ArrayList<>(player.getActivePotionEffects()),
                player.getWorld().getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch(),
                player.getGameMode(),
                player.getFireTicks(),
                player.getFreezeTicks()
        );
    }

    /**
     * Level is set before totalExperience and exp, and every active effect is removed before the
     * saved ones are added so none survive. If the saved world is not loaded the teleport is
     * skipped and the player stays put, but everything else is still applied.
     */
    public void apply(Player player) {
        player.getInventory().setStorageContents(cloneArray(inventory));
        player.getInventory().setArmorContents(cloneArray(armor));
        player.getInventory().setItemInOffHand(cloneItem(offhand));
        player.getEnderChest().setContents(cloneArray(enderChest));
        // Clamped first because Bukkit's setHealth rejects values above the current maximum or
        // below zero.
        player.setHealth(clampHealth(player, health));
        player.setFoodLevel(food);
        player.setSaturation(saturation);
        player.setLevel(level);
        player.setTotalExperience(totalExperience);
        player.setExp(exp);
        for (PotionEffect effect : player.getActivePotionEffects()) {
            player.removePotionEffect(effect.getType());
        }
        player.addPotionEffects(potionEffects);

        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            player.teleport(new Location(world, x, y, z, yaw, pitch));
        }
        player.setGameMode(gameMode);
        player.setFireTicks(fireTicks);
        player.setFreezeTicks(freezeTicks);
    }

    /**
     * Falls back to a maximum of 20 when the attribute is absent, non-positive or not finite. A
     * NaN or infinite saved value gives full health; saved 30 with max 20 gives 20, and saved -1
     * gives 0.
     */
    private static double clampHealth(Player player, double savedHealth) {
        AttributeInstance maxHealthAttribute = player.getAttribute(Attribute.MAX_HEALTH);
        double maxHealth = maxHealthAttribute == null ? 20.0D : maxHealthAttribute.getValue();
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0D) {
            maxHealth = 20.0D;
        }
        if (!Double.isFinite(savedHealth)) {
            return maxHealth;
        }
        return Math.max(0.0D, Math.min(savedHealth, maxHealth));
    }

    /**
     * Item arrays become lists that keep nulls for empty slots, and game mode is stored by enum
     * name.
     */
    public YamlConfiguration toYaml() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("player-name", playerName);
        yaml.set("uuid", uuid);
        yaml.set("timestamp", timestamp);
        yaml.set("inventory", Arrays.asList(inventory));
        yaml.set("armor", Arrays.asList(armor));
        yaml.set("offhand", offhand);
        yaml.set("ender-chest", Arrays.asList(enderChest));
        yaml.set("health", health);
        yaml.set("food", food);
        yaml.set("saturation", saturation);
        yaml.set("total-experience", totalExperience);
        yaml.set("level", level);
        yaml.set("exp", exp);
        yaml.set("potion-effects", new ArrayList<>(potionEffects));
        yaml.set("location.world", worldName);
        yaml.set("location.x", x);
        yaml.set("location.y", y);
        yaml.set("location.z", z);
        yaml.set("location.yaw", yaw);
        yaml.set("location.pitch", pitch);
        yaml.set("game-mode", gameMode.name());
        yaml.set("fire-ticks", fireTicks);
        yaml.set("freeze-ticks", freezeTicks);
        return yaml;
    }

    /**
     * Missing keys fall back to defaults such as 20 health and food, world named world and
     * survival, with coordinates 0. An unknown game-mode name makes valueOf throw
     * IllegalArgumentException.
     */
    public static PlayerSnapshot fromYaml(YamlConfiguration yaml) {
        return new PlayerSnapshot(
                yaml.getString("player-name", "unknown"),
                yaml.getString("uuid", ""),
                yaml.getLong("timestamp", 0L),
                itemArray(yaml.getList("inventory"), 36),
                itemArray(yaml.getList("armor"), 4),
                yaml.getItemStack("offhand"),
                itemArray(yaml.getList("ender-chest"), 27),
                yaml.getDouble("health", 20.0D),
                yaml.getInt("food", 20),
                (float) yaml.getDouble("saturation", 5.0D),
                yaml.getInt("total-experience", 0),
                yaml.getInt("level", 0),
                (float) yaml.getDouble("exp", 0.0D),
                potionEffects(yaml.getList("potion-effects")),
                yaml.getString("location.world", "world"),
                yaml.getDouble("location.x"),
                yaml.getDouble("location.y"),
                yaml.getDouble("location.z"),
                (float) yaml.getDouble("location.yaw"),
                (float) yaml.getDouble("location.pitch"),
                GameMode.valueOf(yaml.getString("game-mode", GameMode.SURVIVAL.name())),
                yaml.getInt("fire-ticks", 0),
                yaml.getInt("freeze-ticks", 0)
        );
    }

    /**
     * The array is at least fallbackSize long and grows to the list's length if longer; nulls and
     * non-ItemStack entries leave empty slots at their index.
     */
    private static ItemStack[] itemArray(List<?> list, int fallbackSize) {
        int size = list == null ? fallbackSize : Math.max(fallbackSize, list.size());
        ItemStack[] contents = new ItemStack[size];
        if (list == null) {
            return contents;
        }
        for (int index = 0; index < list.size(); index++) {
            Object value = list.get(index);
            if (value instanceof ItemStack itemStack) {
                contents[index] = cloneItem(itemStack);
            }
        }
        return contents;
    }

    /**
     * Keeps only entries that deserialized as PotionEffect and drops the rest.
     */
    private static Collection<PotionEffect> potionEffects(List<?> list) {
        List<PotionEffect> effects = new ArrayList<>();
        if (list == null) {
            return effects;
        }
        for (Object value : list) {
            if (value instanceof PotionEffect effect) {
                effects.add(effect);
            }
        }
        return effects;
    }

    /**
     * Clones each slot so the result shares no ItemStack instance with the input; null slots stay
     * null.
     */
    private static ItemStack[] cloneArray(ItemStack[] input) {
        ItemStack[] clone = new ItemStack[input.length];
        for (int index = 0; index < input.length; index++) {
            clone[index] = cloneItem(input[index]);
        }
        return clone;
    }

    private static ItemStack cloneItem(ItemStack itemStack) {
        return itemStack == null ? null : itemStack.clone();
    }
}
