// Stand-in for Paper's org.bukkit.event.Event (not Paper).
package org.bukkit.event;

public abstract class Event {
}
