/* Two values taken together: a map key and its value, or a label and what it names. */
package core;

public class ChannelPair {
    public final Object first;
    public final Object second;

    public ChannelPair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
