// Stand-in for Bukkit's ChatColor: only the colour the plug-in uses.
package org.bukkit;

public enum ChatColor {
    RED;

    @Override
    public String toString() {
        return "\u00A7c";
    }
}
