/* Builds the maps sent over the channels, keeping the pairs' order. */
package maps;

import core.ChannelPair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChannelMaps {
    private ChannelMaps() {
    }

    public static Map<String, Object> mapOf(ChannelPair... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (ChannelPair pair : pairs) map.put((String) pair.first, pair.second);
        return map;
    }

    public static Map<String, Object> of(ChannelPair[] pairs) {
        return mapOf(pairs);
    }

    public static Map<String, Object> singleMap(ChannelPair pair) {
        return mapOf(pair);
    }

    /** A new map with the entries of map and then the pair. */
    public static Map<String, Object> plus(Map<String, Object> map, ChannelPair pair) {
        Map<String, Object> result = new LinkedHashMap<>(map);
        result.put((String) pair.first, pair.second);
        return result;
    }
}
