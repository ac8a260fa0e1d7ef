/* A map key and its value. */
package pairs;

public final class ChannelPair extends core.ChannelPair {
    public ChannelPair(Object key, Object value) {
        super(key, value);
    }
}
