package trial2;

import volume.VolumeInfo;

/**
 * Trial item holding the {@link VolumeInfo.VolumeType} as its entity
 */
public class VolumeTrialItem extends TrialItem<VolumeInfo.VolumeType> {

    /**
     * Protected, so items are normally built through VolumeTrialItemFactory.
     */
    protected VolumeTrialItem(TrialType type, VolumeInfo.VolumeType entity, Long endTime, int duration) {
        super(type, entity, endTime, duration);
    }

    public VolumeInfo.VolumeType getVolumeType() {
        return getEntity();
    }

    /**
     * Factory object for creating {@link VolumeTrialItem}s containing a {@link VolumeInfo.VolumeType}
     * entity. The duration depends on the provided {@link TrialDurationProvider duration provider}
     */
    public static class VolumeTrialItemFactory extends TrialItemFactory<VolumeInfo.VolumeType, VolumeTrialItem> {

        private final TrialType type;
        private final TrialDurationProvider<VolumeInfo.VolumeType> durations;

        public VolumeTrialItemFactory(TrialType type,
                                      TrialDurationProvider<VolumeInfo.VolumeType> durations) {
            this.type = type;
            this.durations = durations;
        }

        @Override
        public TrialType getType() {
            return this.type;
        }

        @Override
        protected VolumeTrialItem createItem(TrialType type, VolumeInfo.VolumeType entity, Long endTime) {
            // The duration is looked up for every new item. An entity the provider rejects makes
            // creation fail, for example IllegalArgumentException from volumeDurations.
            return new VolumeTrialItem(type, entity, endTime, durations.durationOf(entity));
        }

        @Override
        public int getDuration(VolumeInfo.VolumeType entity) {
            // Reads the same provider as createItem, so this agrees with the duration stored in
            // created items.
            return durations.durationOf(entity);
        }

    }

}
