package signin;

import java.io.Serializable;

/**
 * Serializable, so implementations and their fields must be serializable too.
 */
public interface UserData extends Serializable {

    boolean isEmpty();  // returns true if data is empty

    String getKey();  // key for data indexing
}
