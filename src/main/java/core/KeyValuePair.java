/* A map key and its value. */
package core;

public final class KeyValuePair extends ChannelPair {
    public KeyValuePair(Object key, Object value) {
        super(key, value);
    }
}
