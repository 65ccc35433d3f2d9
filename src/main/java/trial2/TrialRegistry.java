/*
 * Wires the volume trials together as a static registry. One TrialManager.Callbacks instance and
 * one TrialDurationProvider are shared by the SocialTrialManager used for the FACEBOOK type and by
 * the ActivationProvider used for LSL_GOOGLE. getRegistry maps each TrialType to its catalog and
 * getTypeName maps it to a fixed name; both throw InvalidParameterException for any other value.
 * isAllowedVolume rejects only the combination of an exFAT volume with a FACEBOOK trial.
 */
package trial2;

import android.content.Context;

import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;
import com.torvibex.tcplugins_ntfs_rp.trial.lsl.ActivationFetcher;
import com.torvibex.tcplugins_ntfs_rp.trial.lsl.ActivationProvider;
import com.torvibex.tcplugins_ntfs_rp.trial.lsl.GoogleAccountActivation;

import manager.TrialManager;

import model.ActivationMode;

import signin.GoogleSignInProvider;
import signin.GoogleUserData;
import signin.UserData;
import signin.UserDataSource;

import social.SocialTrialManager;

import trial.TrialItemsLoader;

import volume.VolumeInfo;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.Set;

/**
 * Every member is static, and the trial objects are built once when the class is loaded.
 */
public class TrialRegistry {

//// ----------------------------------  New volume trial item  ------------------------------------------

    /** Defines the callbacks of the volume trials. In this case, we apply the trial item
     * to a {@link VolumeInfo.VolumeType VolumeType} enum. The callbacks are:
     *
     * <ul>
     * <li>{@link TrialManager.Callbacks#handleTrialEnded handleTrialEnded}: What must happen when a trial ends. In our case, unmount
     * the expired volumes</li>
     * <li>{@link TrialManager.Callbacks#getTrialDescription getTrialDescription}: the description shown
     * for a trial offer</li>
     * <li>{@link TrialManager.Callbacks#isForbiddenEntity isForbiddenEntity}: the entities flagged by the trial</li>
     * <li>{@link TrialManager.Callbacks#getEntities getEntities}: gets the set of entities we allow any trials for.</li>
     * </ul>
     */
    private static final TrialManager.Callbacks<VolumeInfo.VolumeType, VolumeTrialItem> volumeTrialCallbacks
            = new TrialManager.Callbacks<VolumeInfo.VolumeType, VolumeTrialItem>() {
        @Override
        public Set<VolumeInfo.VolumeType> getEntities() {
            return TrialItemsLoader.ALL_VOLUME_TYPES;
        }

        @Override
        public String getTrialDescription(Context push, VolumeInfo.VolumeType TrialItemsLoader) {
            int id = StringIds.volumeTrialDescription;
            // The parameter named TrialItemsLoader holds the volume type and shadows the class of
            // that name here; exFAT gets its own description string and every other type gets the
            // generic one.
            if (TrialItemsLoader == VolumeInfo.VolumeType.VOLUME_EXFAT) {
                id = StringIds.exfatTrialDescription;
            }
            // Without a Context the description is the empty string rather than a resource lookup.
            return push != null ? push.getString(id) : "";
        }

        @Override
        public void handleTrialEnded(Context context, VolumeTrialItem associatedKey) {
            VolumesFragment.unmountExpiredVolumes(context, associatedKey.getVolumeType());
        }

        @Override
        public boolean isForbiddenEntity(VolumeInfo.VolumeType entity) {
            // Only exFAT is flagged, and because these callbacks are shared the flag applies to
            // both trial types.
            return entity == VolumeInfo.VolumeType.VOLUME_EXFAT;
        }
    };


    /**This TrialDurationProvider specifies the trial duration for each volume type */
    public static final TrialDurationProvider<VolumeInfo.VolumeType> volumeDurations = new TrialDurationProvider<VolumeInfo.VolumeType>() {
        @Override
        public int durationOf(VolumeInfo.VolumeType entity) {
            // Every listed type gets the same duration, 2880. A null entity fails in the switch
            // itself with NullPointerException, and any unlisted type, VOLUME_EXTFS included,
            // throws IllegalArgumentException, so the factory's createItem and getDuration fail
            // for it too.
            switch (entity) {
                case VOLUME_NTFS:
                case VOLUME_HFS:
                case VOLUME_APFS:
                case VOLUME_FAT:
                    return 2880;
                case VOLUME_EXFAT:
                    return 2880;
                default:
                    throw new IllegalArgumentException();
            }
        }
    };

    /** Trial catalog of the Facebook volume trials */
    public static SocialTrialManager volumeTrialManager = new SocialTrialManager(volumeTrialCallbacks);


//// ------------------------------------ Google activation ----------------------------------------

    public static ActivationProvider<GoogleUserData, VolumeInfo.VolumeType, VolumeTrialItem>
            googleTrial = new ActivationProvider<GoogleUserData, VolumeInfo.VolumeType, VolumeTrialItem>(
            "lsl_google_cache3", "FSL Android", ActivationMode.OLS_SERVER_UC41_PRODUCTION,
            "",
            new VolumeTrialItem.VolumeTrialItemFactory(TrialType.LSL_GOOGLE, volumeDurations),
            "lsl_google_trial_prefs_3", "lsl_google_signin_prefs3", volumeTrialCallbacks) {
        // Each call constructs a new GoogleSignInProvider with the name "GOOGLE" as the user data
        // source.
        @Override public UserDataSource<GoogleUserData> createProvider() {
            return new GoogleSignInProvider("GOOGLE");
        }
        @Override protected ActivationFetcher<GoogleUserData, VolumeInfo.VolumeType, VolumeTrialItem> createFetcher() {
            return new GoogleAccountActivation<>(this);
        }
        @Override public String getProductCode(VolumeInfo.VolumeType entity) {
            // Each of the six listed volume types maps to its own product code string; a null
            // entity or any other value yields null, so callers must handle a missing code.
            if (entity != null) {
                switch (entity) {
                    case VOLUME_NTFS:
                        return "PCJ-51811-FRU-CUS04-TL3D";
                    case VOLUME_HFS:
                        return "PCJ-51811-FRU-CUS03-TL3D";
                    case VOLUME_APFS:
                        return "PCJ-51811-FRU-CUS06-TL3D";
                    case VOLUME_FAT:
                        return "PCJ-51811-FRU-CUS01-TL3D";
                    case VOLUME_EXFAT:
                        return "PCJ-51811-FRU-CUS02-TL3D";
                    case VOLUME_EXTFS:
                        return "PCJ-51811-FRU-CUS05-TL3D";
                    default:
                        break;
                }
            }

            return null;
        }
    };


// ------------------------------------ Facebook activation ----------------------------------------

    private static okhttp3.Call activeSession = null;
    private static String cachedToken = null;
    private static String cachedSecret = null;



// + + + + + + + + + + + + + + + + Required methods  + + + + + + + + + + + + + + + + + + + + +

    public static TrialCatalog<? extends UserData, ? extends Serializable, ? extends TrialItem<? extends Serializable>> getRegistry(TrialType type) {
        // Returns the shared static instances, so every caller sees the same catalog and state for
        // a type; a null type throws NullPointerException, and the default branch throws
        // InvalidParameterException.
        switch (type) {
            case FACEBOOK:
                return volumeTrialManager;


            case LSL_GOOGLE:
                return googleTrial;

            default:
                throw new InvalidParameterException();
        }
    }


    /**
     * The returned names equal the enum constant names.
     */
    public static String getTypeName(TrialType type) {
        switch (type) {
            case FACEBOOK:
                return "FACEBOOK";

            case LSL_GOOGLE:
                return "LSL_GOOGLE";


            default:
                throw new InvalidParameterException();
        }
    }

    public static boolean isAllowedVolume(VolumeTrialItem item) {
        // Both checks call equals on the constant, so a null volume type or a null trial type
        // simply counts as allowed.
        if (VolumeInfo.VolumeType.VOLUME_EXFAT.equals(item.getVolumeType()) &&
                TrialType.FACEBOOK.equals(item.getType())) {
            // no Facebook trial for exFAT volumes
            return false;
        } else {
            return true;
        }
    }
}
