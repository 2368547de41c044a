// Stand-in for the client's settings: values in ~/.runelite/settings.properties as group.key,
// with ConfigChanged posted when a value changes.
package net.runelite.client.config;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ConfigChanged;

@Singleton
public class ConfigManager
{
	private final File file = new File(System.getProperty("user.home"), ".runelite/settings.properties");
	private final Properties props = new Properties();
	private final EventBus eventBus;

	@Inject
	public ConfigManager(EventBus eventBus)
	{
		this.eventBus = eventBus;
		if (file.isFile())
		{
			try (Reader in = new FileReader(file))
			{
				props.load(in);
			}
			catch (IOException e)
			{
				System.err.println("ConfigManager: " + e);
			}
		}
	}

	public String getConfiguration(String group, String key)
	{
		return props.getProperty(group + "." + key);
	}

	public void setConfiguration(String group, String key, Object value)
	{
		String v = String.valueOf(value);
		synchronized (this)
		{
			if (v.equals(props.setProperty(group + "." + key, v)))
			{
				return;
			}
			// This stub rewrites the whole settings file on each changed value, while RuneLite's
			// ConfigManager queues changes and saves them later on a schedule.
			try (Writer out = new FileWriter(file))
			{
				props.store(out, null);
			}
			catch (IOException e)
			{
				System.err.println("ConfigManager: " + e);
			}
		}
		eventBus.post(new ConfigChanged(group, key));
	}
}
