// Stand-in for the client's operating system lookup, from os.name.
package net.runelite.client.util;

public enum OSType
{
	Windows, MacOS, Linux, Other;

	public static OSType getOSType()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		return os.startsWith("windows") ? Windows : os.startsWith("mac") ? MacOS : os.startsWith("linux") ? Linux : Other;
	}
}
