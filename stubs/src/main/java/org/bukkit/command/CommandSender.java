// Stand-in for Paper's org.bukkit.command.CommandSender (not Paper): an Adventure audience that
// also takes plain strings.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);

    void sendMessage(String message);
}
