// Stand-in for the client's settings plugin: a built-in plugin that is always on.
package net.runelite.client.plugins.config;

import net.runelite.client.plugins.Plugin;

public class ConfigPlugin extends Plugin
{
}
