/*
 * Adds two insertion-ordered string maps to an Information: one holds the information values and
 * the other holds properties that describe them.
 */
package lac.cnclib.net.pubsub;

import java.util.LinkedHashMap;
import java.util.Map;

// The information of one class that a publisher provides, with properties that describe it
public class InformationData extends Information {
    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps insertion order, so the key arrays below list keys in the order they
     * were first added; re-adding a key replaces its value without moving it.
     */
    private final Map<String, String> informations = new LinkedHashMap<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    public InformationData(String informationClass) {
        super(informationClass);
    }

    public void addInformation(String key, String value) {
        informations.put(key, value);
    }

    /**
     * Returns null for a key that was never added.
     */
    public String getInformation(String key) {
        return informations.get(key);
    }

    public String[] getInformationsProvided() {
        return informations.keySet().toArray(new String[0]);
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public String[] getPropertiesProvided() {
        return properties.keySet().toArray(new String[0]);
    }
}
