// Stand-in for Bukkit's Player, with the members it inherits that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    void setGlowing(boolean glowing);

    void setDisplayName(String name);

    void setPlayerListName(String name);

    Player getKiller();
}
