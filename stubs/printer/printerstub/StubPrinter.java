/*
 * Stand-in for a Bluetooth thermal printer, a device: over classic SPP or BLE (service 18F0,
 * write 2AF1, notify 2AF0) it keeps every byte it is sent, also in a file, and answers from its own
 * state the queries the plug-in sends: model (00 10 05 03), paper (10 04 02, bit 0x20 while out of
 * paper) and motor (10 04 01, always idle). Over BLE it answers by notification once the phone has
 * enabled notifications in the notify characteristic's client configuration descriptor (2902). It
 * makes no key and so gives no answer to 1F 55 F1.
 */
package printerstub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public class StubPrinter {
    private static final Map<String, StubPrinter> PRINTERS = new ConcurrentHashMap<>();
    private static final UUID SERVICE = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] QUERY_MODEL = {0x00, 0x10, 0x05, 0x03};
    private static final byte[] QUERY_PAPER = {0x10, 0x04, 0x02};
    private static final byte[] QUERY_MOTOR = {0x10, 0x04, 0x01};
    private static final int CONNECT_DELAY_MS = 20;

    public final String mac;
    public final boolean ble;
    public final File file;
    public volatile boolean paperOut = false;
    public volatile int model = 0;
    private final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * Puts a printer in range of this phone's adapter.
     */
    public static StubPrinter add(String mac, String name, boolean ble, File file) {
        StubPrinter printer = new StubPrinter(mac, name, ble, file);
        PRINTERS.put(mac, printer);
        return printer;
    }

    public static Collection<StubPrinter> all() {
        return PRINTERS.values();
    }

    public static void removeAll() {
        PRINTERS.clear();
    }

    public static StubPrinter find(String mac) {
        return PRINTERS.get(mac);
    }

    private StubPrinter(String mac, String name, boolean ble, File file) {
        this.mac = mac;
        this.ble = ble;
        this.file = file;
        file.getParentFile().mkdirs();
        file.delete();
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        if (ble) {
            shadow.setGattConnectionInterceptor(this::serve);
        } else {
            shadow.setBondState(BluetoothDevice.BOND_BONDED);
            shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, 0x040680)));
        }
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    /**
     * Tells the discovering phone about this printer.
     */
    void announce() {
        if (!ble) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /**
     * Keeps the bytes and gives the answer to a query that they end, or null.
     */
    private synchronized byte[] receive(byte[] data, int length) {
        received.write(data, 0, length);
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(data, 0, length);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        byte[] all = received.toByteArray();
        // The stub recognises a query only by the last bytes of everything received so far, not by
        // parsing each write as a command. So a query split over several writes is still answered,
        // and any print data that happens to end in those bytes is answered too. A printer that
        // parses its command stream treats such bytes as part of the data.
        if (endsWith(all, QUERY_MODEL)) return new byte[]{(byte) model};
        if (endsWith(all, QUERY_PAPER)) return new byte[]{(byte) (paperOut ? 0x32 : 0x12)};
        if (endsWith(all, QUERY_MOTOR)) return new byte[]{0x12};
        return null;
    }

    private static boolean endsWith(byte[] data, byte[] tail) {
        return data.length >= tail.length
                && Arrays.equals(Arrays.copyOfRange(data, data.length - tail.length, data.length), tail);
    }

    /**
     * SPP: reads what the phone writes on the socket and answers on it, until the phone closes it.
     */
    void serve(ShadowBluetoothSocket socket, BooleanSupplier open) {
        Thread thread = new Thread(() -> {
            InputStream in = socket.getOutputStreamSink();
            OutputStream out = socket.getInputStreamFeeder();
            byte[] buffer = new byte[4096];
            try {
                while (open.getAsBoolean() || in.available() > 0) {
                    int count = in.available() > 0 ? in.read(buffer, 0, Math.min(in.available(), buffer.length)) : 0;
                    byte[] answer = count > 0 ? receive(buffer, count) : null;
                    if (answer != null) {
                        out.write(answer);
                        out.flush();
                    } else if (count == 0) {
                        Thread.sleep(1);
                    }
                }
                out.close();
            } catch (IOException | InterruptedException e) {
                // the phone went away
            }
        }, "printer " + mac);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * BLE: offers the printer's service on a new GATT connection and stands between it and the
     * phone's callback.
     */
    private void serve(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        AtomicBoolean notifying = new AtomicBoolean(false);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    shadow.removeDiscoverableService(service);
                }
                // a radio reports the link later, on its own thread
                new Thread(() -> {
                    try {
                        Thread.sleep(CONNECT_DELAY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    phone.onConnectionStateChange(g, status, newState);
                }).start();
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (CLIENT_CONFIG.equals(d.getUuid())) {
                    notifying.set(Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
                }
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] answer = receive(c.getValue(), c.getValue().length);
                phone.onCharacteristicWrite(g, c, status);
                if (answer != null && notifying.get()) {
                    notify.setValue(answer);
                    phone.onCharacteristicChanged(g, notify, answer);
                }
            }
        });
    }
}
