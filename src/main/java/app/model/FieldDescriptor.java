/*
 * Describes a named field together with the annotations attached to it, kept in a map keyed by
 * annotation type. Instances come from named, for a field with no annotations, or from Builder,
 * which collects annotations and freezes a copy on build. Equality and hashing cover both the name
 * and the annotation map.
 */
package app.model;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

    private final String name;

    private final Map<Class<?>, Object> properties;

    private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static FieldDescriptor named(String name) {
        return new FieldDescriptor(name, Collections.<Class<?>, Object>emptyMap());
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T extends Annotation> T getAnnotation(Class<T> type) {
        return (T) properties.get(type);
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FieldDescriptor)) return false;

        FieldDescriptor that = (FieldDescriptor) obj;
        // The name must be non-null, since it is dereferenced here and in hashCode; named("x")
        // equals builder("x").build() with no annotations, because both maps are empty.
        return name.equals(that.name) && properties.equals(that.properties);
    }

    @Override public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + properties.hashCode();
        return result;
    }

    @Override public String toString() {
        return "FieldDescriptor{name=" + name + ", properties=" + properties.values() + "}";
    }

    public static final class Builder {
        private Map<Class<?>, Object> annotations = null;
        private final String name;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            // Copies into an unmodifiable map, so annotations added to this builder later don't
            // change descriptors already built.
            return new FieldDescriptor(name, annotations == null
                    ? Collections.<Class<?>, Object>emptyMap()
                    : Collections.<Class<?>, Object>unmodifiableMap(new HashMap<>(annotations)));
        }

        public <T extends Annotation> Builder addAnnotation(T value) {
            if (null == annotations) annotations = new HashMap<>();
            @SuppressWarnings("unchecked")
            final Class<T> type = (Class<T>) value.annotationType();
            // A second annotation of the same type replaces the first.
            annotations.put(type, value);
            return this;
        }
    }
}
