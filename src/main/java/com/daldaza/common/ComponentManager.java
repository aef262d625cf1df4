/*
 * Keeps components by name in insertion order and finds them by type for the static bridges.
 */
package com.daldaza.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the activity's components by name; a component is initialised when it is added.
 */
public class ComponentManager {
    private static final String TAG = ComponentManager.class.getSimpleName();
    private final Map<String, Component> components = new LinkedHashMap<>();

    public void addComponent(String name, Component component) {
        LoggerUtil.d(TAG, "addComponent " + name + ": " + component.getClass().getName());
        // Putting before init lets a component find itself during init; a repeated name replaces
        // the earlier entry.
        components.put(name, component);
        component.init();
    }

    /**
     * Returns an empty list, never null, when nothing matches; matches come in insertion order.
     */
    public List<Component> findComponent(Class<?> type) {
        List<Component> found = new ArrayList<>();
        for (Component component : components.values()) {
            if (type.isInstance(component)) {
                found.add(component);
            }
        }
        return found;
    }
}
