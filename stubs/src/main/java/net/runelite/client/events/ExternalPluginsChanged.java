// Stand-in for the client's event posted when the set of hub plugins changed.
package net.runelite.client.events;

public class ExternalPluginsChanged
{
}
