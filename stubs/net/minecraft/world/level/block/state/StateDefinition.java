// Stand-in for Minecraft's StateDefinition: the properties of an owner and its canonical states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private final Factory<O, S> factory;
    private List<S> possibleStates;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.propertiesByName = Collections.unmodifiableMap(properties);
        this.factory = factory;
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    /** The state with every property at its first value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : propertiesByName.values()) values.put(p, p.getPossibleValues().iterator().next());
        return state(values);
    }

    /** The canonical state for these values (one instance per combination). */
    public synchronized S state(Map<Property<?>, Comparable<?>> values) {
        // Each state is created on its first request here, whereas Minecraft builds every
        // combination when the definition is created.
        S s = states.get(values);
        if (s == null) {
            Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
            for (Property<?> p : propertiesByName.values()) ordered.put(p, values.get(p));
            Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(ordered);
            s = factory.create(owner, copy);
            states.put(copy, s);
        }
        return s;
    }

    public List<S> getPossibleStates() {
        if (possibleStates == null) {
            List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
            combos.add(new LinkedHashMap<>());
            for (Property<?> p : propertiesByName.values()) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> c : combos) {
                    for (Comparable<?> v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                        m.put(p, v);
                        next.add(m);
                    }
                }
                combos = next;
            }
            List<S> list = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) list.add(state(c));
            possibleStates = List.copyOf(list);
        }
        return possibleStates;
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new TreeMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                // Only duplicate names are rejected here; Minecraft also rejects property or value
                // names outside lowercase letters, digits and underscores, and properties with
                // fewer than two values.
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + p.getName());
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
