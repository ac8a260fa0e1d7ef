/*
 * The filters of the device lists: USB lists every attached device, with or without a driver, and
 * Bluetooth every bonded device. Each passes every element.
 */
package functions;

import com.taltevik.taltevik_mobile.MainActivity;

import kotlin.jvm.functions.Function1;

public final class DeviceListFilter implements Function1<Object, Boolean> {
    public DeviceListFilter(int kind) {
    }

    public DeviceListFilter(MainActivity activity) {
    }

    @Override
    public Boolean invoke(Object value) {
        return true;
    }
}
