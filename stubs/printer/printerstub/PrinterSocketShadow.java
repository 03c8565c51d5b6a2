/*
 * Part of the printer stand-in: the phone's RFCOMM socket reaches the stand-in printer with that
 * address, and fails to connect where there is none.
 */
package printerstub;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class PrinterSocketShadow extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;

    @Override
    @Implementation
    protected void connect() throws IOException {
        StubPrinter printer = StubPrinter.find(socket.getRemoteDevice().getAddress());
        if (printer == null || printer.ble) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        super.connect();
        printer.serve(this, this::isConnected);
    }
}
