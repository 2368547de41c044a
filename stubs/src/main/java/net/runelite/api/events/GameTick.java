// Stand-in for the game's event posted every game tick (600 ms).
package net.runelite.api.events;

public class GameTick
{
}
