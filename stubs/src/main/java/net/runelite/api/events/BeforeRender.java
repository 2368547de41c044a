// Stand-in for the game's event posted before each frame is drawn.
package net.runelite.api.events;

public class BeforeRender
{
}
