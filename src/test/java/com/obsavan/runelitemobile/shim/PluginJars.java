/*
 * Builds plugin jars for tests. plugin writes the Java source of a Plugin subclass that prints
 * when it starts and stops. build compiles such sources with the system Java compiler against the
 * test class path and packs the class files into a jar.
 */
package com.obsavan.runelitemobile.shim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/** Plugin jars for the hub and the dev folder, compiled from small plugin sources. */
final class PluginJars
{
	private PluginJars()
	{
	}

	/** A plugin class that prints when it starts and stops. */
	static String plugin(String className, boolean enabledByDefault)
	{
		// className must contain a dot: for com.x.Foo the package is com.x and the class is Foo,
		// which prints Foo: up and Foo: down. Without a dot, substring(0, -1) throws.
		int dot = className.lastIndexOf('.');
		String simple = className.substring(dot + 1);
		return "package " + className.substring(0, dot) + ";\n"
			+ "public class " + simple + " extends net.runelite.client.plugins.Plugin {\n"
			+ "protected boolean isEnabledByDefault() { return " + enabledByDefault + "; }\n"
			+ "protected void startUp() { System.out.println(\"" + simple + ": up\"); }\n"
			+ "protected void shutDown() { System.out.println(\"" + simple + ": down\"); }\n}\n";
	}

	/** Compiles the sources (class name, source, ...) against the client and packs them into the jar. */
	static File build(File jar, String... namesAndSources) throws IOException
	{
		Path src = Files.createTempDirectory("src");
		Path classes = Files.createTempDirectory("classes");
		List<String> args = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path"), "-d", classes.toString()));
		// Arguments come in pairs, name then source; an odd count runs past the array on the last
		// name.
		for (int i = 0; i < namesAndSources.length; i += 2)
		{
			Path file = src.resolve(namesAndSources[i].replace('.', '/') + ".java");
			Files.createDirectories(file.getParent());
			Files.writeString(file, namesAndSources[i + 1]);
			args.add(file.toString());
		}
		// Compiler diagnostics go to standard error, and a non-zero result aborts before any jar
		// is written.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
		{
			throw new IOException("plugin sources did not compile");
		}
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes))
		{
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
			{
				// Entry names are paths relative to the classes folder, so packages become folders
				// in the jar.
				out.putNextEntry(new JarEntry(classes.relativize(p).toString()));
				out.write(Files.readAllBytes(p));
			}
		}
		return jar;
	}
}
