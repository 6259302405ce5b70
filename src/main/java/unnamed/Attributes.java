package unnamed;

import java.util.HashMap;

/**
 * Name-to-value map; putting an existing name replaces its earlier value.
 */
public class Attributes {
    private HashMap<String, String> values = new HashMap<>();

    public void put(String name, String value) {
        values.put(name, value);
    }
}
