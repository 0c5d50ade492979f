/*
 * Keeps running removal counts from when this object is created: a grand total, one per material
 * and one per player. Every recordRemoval call adds to all three. The counters are LongAdder
 * values in concurrent maps, so callers on several threads can add at once. topPlayer and
 * topMaterial read the largest entry back as text.
 */
package com.dalvedor.dalvedor.stats;

import com.dalvedor.dalvedor.block.MaterialUtil;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class StatsManager {
    private final LongAdder removedSinceStart = new LongAdder();
    private final Map<Material, LongAdder> removedByMaterial = new ConcurrentHashMap<>();
    private final Map<String, LongAdder> removedByPlayer = new ConcurrentHashMap<>();

    public void recordRemoval(Material material, Player player, int count) {
        removedSinceStart.add(count);
        removedByMaterial.computeIfAbsent(material, ignored -> new LongAdder()).add(count);
        // A null player is counted under the name "server", so removals with no player share one
        // bucket.
        String playerName = player == null ? "server" : player.getName();
        removedByPlayer.computeIfAbsent(playerName, ignored -> new LongAdder()).add(count);
    }

    public long removedSinceStart() {
        return removedSinceStart.sum();
    }

    public Optional<String> topPlayer() {
        // An empty map gives an empty Optional. Otherwise the entry with the largest sum wins, so
        // sums 3 and 7 give "name (7)". Which entry wins a tie depends on the map's iteration
        // order.
        return removedByPlayer.entrySet().stream()
                .max(Comparator.comparingLong(entry -> entry.getValue().sum()))
                .map(entry -> entry.getKey() + " (" + entry.getValue().sum() + ")");
    }

    public Optional<String> topMaterial() {
        // Works like topPlayer, but the label comes from MaterialUtil.key for the material.
        return removedByMaterial.entrySet().stream()
                .max(Comparator.comparingLong(entry -> entry.getValue().sum()))
                .map(entry -> MaterialUtil.key(entry.getKey()) + " (" + entry.getValue().sum() + ")");
    }
}
