/*
 * Stand-in for the cocos2d-x engine's plugin wrapper: only the ids that the game's scripts set.
 */
package org.cocos2dx.plugin;

public class PluginWrapper {
    public static String gameId = "";
    public static String userId = "";
}
