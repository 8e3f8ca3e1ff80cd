// Stand-in for the Bukkit API (no registry serves it): only what ChatTranslator and its hooks call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(EventPriority priority, Method method, Listener listener) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private volatile List<Handler> handlers = List.of();
    /** Each permission that a plugin.yml declares, with its default: true, false, op or not op. */
    public final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public void addPlugin(String name, Plugin plugin) { plugins.put(name, plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        List<Handler> all = new ArrayList<>(handlers);
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) all.add(new Handler(annotation.priority(), method, listener));
        }
        all.sort(Comparator.comparing(Handler::priority));
        handlers = all;
    }

    /** Runs the handlers that take this event, in priority order, and returns the event. */
    public <T> T callEvent(T event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                System.out.println("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to " + handler.method().getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
