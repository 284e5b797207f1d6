// Stand-in for Bukkit's HandlerList (not the real API): the member StillShop calls.
package org.bukkit.event;

import standin.server.StandInServer;

public final class HandlerList {

    private HandlerList() {}

    public static void unregisterAll(Listener listener) { StandInServer.current().unregister(listener); }
}
