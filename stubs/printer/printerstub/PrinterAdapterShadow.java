/*
 * Part of the printer stand-in: while the phone's adapter discovers, the stand-in printers in
 * range report themselves as found.
 */
package printerstub;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class PrinterAdapterShadow extends ShadowBluetoothAdapter {

    @Override
    @Implementation
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        for (StubPrinter printer : StubPrinter.all()) {
            printer.announce();
        }
        return started;
    }
}
