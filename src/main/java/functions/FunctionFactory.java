/*
 * The filters of the device lists: USB lists every attached device, with or without a driver, and
 * Bluetooth every bonded device. Each passes every element.
 */
package functions;

import com.taltevik.taltevik_mobile.MainActivity;

import java.util.function.Predicate;

public final class FunctionFactory implements Predicate<Object> {
    public FunctionFactory(int kind) {
    }

    public FunctionFactory(MainActivity activity) {
    }

    @Override
    public boolean test(Object value) {
        return true;
    }
}
