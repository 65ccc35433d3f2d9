package app.main;

import volume.VolumeInfo;
import volume.VolumeInfo.VolumeType;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Predicate over volumes; instances are Serializable, so subclass fields must be serializable too.
 */
public abstract class TypeFilter implements Serializable {
    /**
     * Filter that includes all volumes.
     */
    public static final TypeFilter acceptAll = new TypeFilter() {
        @Override
        public boolean matches(VolumeInfo element) {
            return true;
        }
    };

    /**
     * Filter that excludes all volumes.
     */
    public static final TypeFilter acceptNone = new TypeFilter() {
        @Override
        public boolean matches(VolumeInfo element) {
            return false;
        }
    };

    /**
     * The types are copied, so later changes to accepted don't affect the filter. Duplicates
     * collapse, an empty collection matches nothing, and EnumSet rejects null elements.
     */
    public static TypeFilter of(Collection<VolumeInfo.VolumeType> accepted) {
        return new SetFilter(accepted);
    }

    /**
     * Returns {@code true} if this filter includes the element, {@code false} otherwise.
     *
     * @param volume element to check
     * @return the boolean result
     */
    public abstract boolean matches(VolumeInfo volume);

    /**
     * Implementation which checks for a {@link Set} containment.
     */
    private static final class SetFilter extends TypeFilter {
        private Set<VolumeType> types = EnumSet.noneOf(VolumeType.class);

        public SetFilter(Collection<VolumeType> accepted) {
            for (VolumeType t : accepted) {
                types.add(t);
            }
        }

        @Override
        public boolean matches(VolumeInfo element) {
            // A volume whose type is not in the set, including a null type, is rejected.
            return types.contains(element.getType());
        }
    }

}
