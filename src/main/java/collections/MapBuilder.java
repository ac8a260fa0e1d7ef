/* Builds an event or reply map from key-value pairs, in their order. */
package collections;

import core.KeyValuePair;

import java.util.Map;

import maps.ChannelMaps;

public final class MapBuilder {
    private MapBuilder() {
    }

    public static Map<String, Object> mapOf(KeyValuePair... pairs) {
        return ChannelMaps.mapOf(pairs);
    }
}
