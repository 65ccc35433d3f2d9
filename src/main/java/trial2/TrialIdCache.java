package trial2;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class TrialIdCache {

    private static Map<TrialType, Integer> idCache = new HashMap<>(TrialType.values().length);

    /**
     * Retrieve a unique request id for a given trial type.
     * The id will be the same everytime this method is called with the same type.
     *
     * @param type the trial type to retrieve the id for.
     * @return the unique request id for the provided type.
     */
    public static int getTrialId(TrialType type) {
        // Holding the class lock makes check-then-put atomic over the plain HashMap. Concurrent
        // first calls for one type therefore cannot hand out two different ids.
        synchronized (TrialIdCache.class) {
            if (idCache.containsKey(type)) {
                return idCache.get(type);
            } else {
                int id = AppUtils.nextUniqueRequestCode();
                idCache.put(type, id);
                return id;
            }
        }
    }


}
