package unnamed;

import java.util.List;

/**
 * Tag message; the service fills key with the app token before sending, as the tests check.
 */
public class ShortKeyedSet extends RegistryEntry {
    public String key;
    public List<Short> values;
}
