/*
 * Stand-in for the host (Jira): the registry of the stand-in's components, which the host fills at
 * start. It answers lookups by type and supplies the constructor arguments of the modules it
 * creates.
 */
package com.atlassian.jira;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentManager {

    private static final List<Object> components = new CopyOnWriteArrayList<Object>();

    public static <T> T getComponent(Class<T> type) {
        return getComponentInstanceOfType(type);
    }

    public static <T> T getComponentInstanceOfType(Class<T> type) {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }

    /**
     * Empties the registry, then registers the given components.
     */
    public static void register(Object... registered) {
        components.clear();
        for (Object component : registered) {
            add(component);
        }
    }

    public static void add(Object component) {
        components.add(component);
    }

    /**
     * Creates an instance through its public constructor, each argument taken from the registry.
     */
    public static <T> T create(Class<T> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getConstructors()[0];
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = getComponentInstanceOfType(parameterTypes[i]);
            if (arguments[i] == null) {
                throw new IllegalStateException("No component " + parameterTypes[i].getName() + " for " + type.getName());
            }
        }
        return type.cast(constructor.newInstance(arguments));
    }
}
