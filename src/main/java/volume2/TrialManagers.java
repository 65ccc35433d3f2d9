/*
 * Two shared managers, each built at class load from a registry catalog and thereby registered as
 * that catalog's listener.
 */
package volume2;

import login.FacebookAccount;
import signin.GoogleUserData;

// One trial manager per trial catalog.
public class TrialManagers {
    public static final TrialManager<GoogleUserData> primaryTrial = new TrialManager<>(trial2.TrialRegistry.googleTrial);
    public static final TrialManager<FacebookAccount> secondaryTrial = new TrialManager<>(trial2.TrialRegistry.volumeTrialManager);
}
