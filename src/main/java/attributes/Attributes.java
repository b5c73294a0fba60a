/*
 * Stores values in a map keyed by Key objects and builds new sets by layering entries over an
 * existing one. newBuilder starts from EMPTY and toBuilder from this instance; put fills a fresh
 * identity map, and build adds the base entries that put did not replace. The constructor stores
 * the given map itself, so the builder drops its map once build hands it over.
 */
package attributes;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/** Set of values looked up by the identity of their {@link Key}. */
public final class Attributes {
    /**
     * Key does not override equals or hashCode, so any map here matches keys only by identity.
     */
    public final Map<Key<?>, Object> data;

    public Attributes(Map<Key<?>, Object> data) {
        this.data = data;
    }

    public static Builder newBuilder() {
        return new Builder(EMPTY);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /** A key for associating a value with an {@link Attributes}. */
    public static final class Key<T> {
        public final String name;

        public Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final class Builder {
        public Attributes base;
        public Map<Key<?>, Object> map;

        private Builder(Attributes base) {
            this.base = base;
        }

        /**
         * The map is created on the first put; a later put with the same key replaces the earlier
         * value.
         */
        public <T> Builder put(Key<T> key, T value) {
            if (map == null) {
                map = new IdentityHashMap<>(1);
            }
            map.put(key, value);
            return this;
        }

        public Attributes build() {
            if (map != null) {
                // Example: base {a=1}, then put(a, 2) and put(b, 3), builds {a=2, b=3}, so builder
                // values win.
                for (Map.Entry<Key<?>, Object> entry : base.data.entrySet()) {
                    if (!map.containsKey(entry.getKey())) {
                        map.put(entry.getKey(), entry.getValue());
                    }
                }
                base = new Attributes(map);
                // Don't allow this builder to mutate the data now assigned to base
                map = null;
            }
            // With no put since the last build, the base instance itself is returned.
            return base;
        }
    }

    @Override
    public String toString() {
        return data.toString();
    }

    public static final Attributes EMPTY = new Attributes(Collections.<Key<?>, Object>emptyMap());

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Attributes that = (Attributes) o;

        if (data.size() != that.data.size()) {
            return false;
        }
        for (Map.Entry<Key<?>, Object> e : data.entrySet()) {
            if (!that.data.containsKey(e.getKey())) {
                return false;
            }
            if (!java.util.Objects.equals(e.getValue(), that.data.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (Map.Entry<Key<?>, Object> e : data.entrySet()) {
            // Each entry adds 31*(31+hash(key))+hash(value); summing keeps the result independent
            // of iteration order.
            hashCode += Arrays.hashCode(new Object[] { e.getKey(), e.getValue() });
        }
        return hashCode;
    }
}
