// Stand-in for the game client: a thread named Client draws frames on the canvas (BeforeRender
// before each, the DrawManager listeners after), posts GameTick every 600 ms, counts frames per
// second, and prints the input that reaches its canvas and the character it switched to.
package net.runelite.client.game;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.GameTick;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.ui.DrawManager;

@Singleton
public class GameClient implements Client
{
	private final Canvas canvas = new Canvas()
	{
		@Override
		public void update(Graphics g)
		{
			// the game thread draws; nothing to clear
		}

		@Override
		public void paint(Graphics g)
		{
		}
	};

	@Inject
	private EventBus eventBus;
	@Inject
	private ClientThread clientThread;
	@Inject
	private DrawManager drawManager;

	private volatile boolean stretched;
	private volatile int scalingFactor = 50;
	private volatile int fps;
	// Set by the GPU plugin while it renders the frames.
	private volatile Runnable gpuFrame;

	public GameClient()
	{
		canvas.setBackground(Color.BLACK);
		canvas.setFocusable(true);
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				print("mouse pressed button " + e.getButton() + " at " + e.getX() + "," + e.getY(), e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				print("mouse released button " + e.getButton() + " at " + e.getX() + "," + e.getY(), e);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				print("mouse dragged to " + e.getX() + "," + e.getY(), e);
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				print("wheel " + e.getWheelRotation() + " at " + e.getX() + "," + e.getY(), e);
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
		canvas.addMouseWheelListener(mouse);
		canvas.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				print("key pressed " + KeyEvent.getKeyText(e.getKeyCode()), e);
			}

			@Override
			public void keyTyped(KeyEvent e)
			{
				print("key typed '" + e.getKeyChar() + "'", e);
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				print("key released " + KeyEvent.getKeyText(e.getKeyCode()), e);
			}
		});
	}

	private static void print(String what, InputEvent e)
	{
		String mods = InputEvent.getModifiersExText(e.getModifiersEx());
		System.out.println("Client: " + what + (mods.isEmpty() ? "" : " [" + mods + "]"));
	}

	/** Starts the game thread, logged in as the given character when one is named. */
	public void start(String character)
	{
		if (character != null)
		{
			System.out.println("Client: logging in as character " + character);
		}
		Thread game = new Thread(this::run, "Client");
		game.setDaemon(true);
		game.start();
	}

	private void run()
	{
		long fpsStart = System.nanoTime();
		long lastTick = fpsStart;
		int frames = 0;
		for (int frame = 0; ; frame++)
		{
			try
			{
				clientThread.runQueued();
				eventBus.post(new BeforeRender());
				Runnable gpu = gpuFrame;
				if (gpu != null)
				{
					gpu.run();
				}
				else
				{
					draw(frame);
				}
				drawManager.processDrawComplete();
				frames++;
				long now = System.nanoTime();
				if (now - fpsStart >= 1_000_000_000L)
				{
					fps = frames;
					frames = 0;
					fpsStart = now;
				}
				if (now - lastTick >= 600_000_000L)
				{
					lastTick = now;
					eventBus.post(new GameTick());
				}
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return;
			}
			catch (RuntimeException e)
			{
				System.err.println("Client: " + e);
			}
		}
	}

	/** Draws the scene at the real size and stretches it over the canvas. */
	private void draw(int frame)
	{
		if (!canvas.isShowing())
		{
			return;
		}
		Dimension real = getRealDimensions();
		BufferedImage img = new BufferedImage(Math.max(1, real.width), Math.max(1, real.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 70, 40));
		g.fillRect(0, 0, real.width, real.height);
		g.setColor(new Color(200, 180, 90));
		int x = (frame * 4) % Math.max(1, real.width);
		g.fillOval(x, real.height / 3, 40, 40);
		for (Widget w : getWidgetRoots()[0].getNestedChildren())
		{
			Rectangle b = w.getBounds();
			g.setColor(w.getType() == GameWidget.RECTANGLE ? new Color(62, 53, 41) : new Color(0, 0, 0, 120));
			g.fill(b);
			g.setColor(Color.YELLOW);
			g.drawString(w.getType() == GameWidget.RECTANGLE ? "panel" : "list (scrolls)", b.x + 8, b.y + 16);
		}
		g.setColor(Color.WHITE);
		g.drawString("frame " + frame + ", " + fps + " fps, " + real.width + "x" + real.height, 10, 20);
		g.dispose();
		Graphics cg = canvas.getGraphics();
		if (cg != null)
		{
			cg.drawImage(img, 0, 0, canvas.getWidth(), canvas.getHeight(), null);
			cg.dispose();
		}
	}

	public void setGpuFrame(Runnable frame)
	{
		gpuFrame = frame;
	}

	public void setStretchedEnabled(boolean enabled)
	{
		stretched = enabled;
		System.out.println("Client: stretched mode " + (enabled ? "on" : "off"));
	}

	@Override
	public Canvas getCanvas()
	{
		return canvas;
	}

	@Override
	public int getFPS()
	{
		return fps;
	}

	/**
	 * A layer over the game holding a panel and a list whose content is taller than itself, in the
	 * game's coordinates: the real, unstretched dimensions.
	 */
	@Override
	public Widget[] getWidgetRoots()
	{
		// This stub builds a new fixed three-widget layout on every call, sized from the canvas,
		// whereas RuneLite's client returns the interface roots the game currently has loaded.
		Dimension real = getRealDimensions();
		int w = real.width, h = real.height;
		return new Widget[]{new GameWidget(new Rectangle(0, 0, w, h), GameWidget.LAYER, 0,
			new GameWidget(new Rectangle(w - 210, h - 280, 200, 270), GameWidget.RECTANGLE, 0),
			new GameWidget(new Rectangle(10, h - 160, 300, 150), GameWidget.LAYER, 600))};
	}

	@Override
	public boolean isStretchedEnabled()
	{
		return stretched;
	}

	@Override
	public Dimension getStretchedDimensions()
	{
		return canvas.getSize();
	}

	@Override
	public Dimension getRealDimensions()
	{
		Dimension d = canvas.getSize();
		return stretched ? new Dimension(d.width * 100 / (100 + scalingFactor), d.height * 100 / (100 + scalingFactor)) : d;
	}

	@Override
	public void setScalingFactor(int factor)
	{
		scalingFactor = factor;
	}

	@Override
	public void invalidateStretching(boolean resize)
	{
		System.out.println("Client: scaling factor " + scalingFactor + ", rendering at " + getRealDimensions());
	}

	@Override
	public void switchJagexAccount(String accountId, String displayName, String sessionId)
	{
		System.out.println("Client: switched to character " + displayName + " (account " + accountId + ", session " + sessionId + ")");
	}
}
