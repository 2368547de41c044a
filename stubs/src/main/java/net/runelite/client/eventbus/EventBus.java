// Stand-in for the client's event bus: calls each @Subscribe method whose one parameter is the
// posted event's type, higher priority first.
package net.runelite.client.eventbus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class EventBus
{
	private static final class Subscriber
	{
		final Object target;
		final Method method;
		final int priority;

		Subscriber(Object target, Method method, int priority)
		{
			this.target = target;
			this.method = method;
			this.priority = priority;
		}
	}

	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	public synchronized void register(Object target)
	{
		List<Subscriber> all = new ArrayList<>(subscribers);
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				Subscribe s = m.getAnnotation(Subscribe.class);
				// A @Subscribe method whose parameter count is not one is skipped without a word
				// in this stub, whereas RuneLite's event bus rejects it with an exception.
				if (s != null && m.getParameterCount() == 1)
				{
					m.setAccessible(true);
					all.add(new Subscriber(target, m, s.priority()));
				}
			}
		}
		// A stable sort keeps registration order among equal priorities.
		all.sort(Comparator.comparingInt((Subscriber s) -> s.priority).reversed());
		subscribers.clear();
		subscribers.addAll(all);
	}

	public synchronized void unregister(Object target)
	{
		subscribers.removeIf(s -> s.target == target);
	}

	public void post(Object event)
	{
		for (Subscriber s : subscribers)
		{
			if (s.method.getParameterTypes()[0] == event.getClass())
			{
				try
				{
					s.method.invoke(s.target, event);
				}
				catch (Exception e)
				{
					System.err.println("EventBus: " + s.method + ": " + (e.getCause() != null ? e.getCause() : e));
				}
			}
		}
	}
}
