// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    void setGlowing(boolean glowing);

    void setDisplayName(String name);

    void setPlayerListName(String name);

    Player getKiller();
}
