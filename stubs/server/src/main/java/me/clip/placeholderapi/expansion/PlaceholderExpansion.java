// Stand-in for PlaceholderAPI's PlaceholderExpansion (not the real API): register() hands the
// expansion to the stand-in server, whose papi command fills %identifier_params% through it.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.server.StandInServer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() { return StandInServer.current().register(this); }
}
