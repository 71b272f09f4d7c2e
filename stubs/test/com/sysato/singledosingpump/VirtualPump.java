package com.sysato.singledosingpump;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the single-channel dosing pump, the Bluetooth LE device the app drives (shared/PUMP.md):
 * a plain simulation of the device, not its firmware. It plugs into Robolectric's Bluetooth shadows:
 * it advertises service 00000001-... to the LE scans that are running, serves GATT service ffe0 with
 * characteristic ffe1 (write, indicate, descriptor 0x2902) to each connectGatt of its address, and
 * answers every Modbus RTU frame written to ffe1 with an indication computed from its own coils and
 * holding registers, which it keeps, so a test can read them back. Every event reaches the app through
 * the main looper, as a real stack delivers it asynchronously.
 */
public class VirtualPump {
    private static final UUID ADVERTISED = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int UNIT = 2, MTU_PAYLOAD = 20;

    /** Coils 0-5: light, apply, manual run, plan switch, circle switch, 5 read only. */
    public final int[] coils = new int[6];
    /** Holding registers 0-49; 9-14 are read from the clock instead (see time()). */
    public final int[] registers = new int[50];

    private final String mac, name, model;
    private final int rssi, serialHigh, serialLow;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Clock clock;
    private boolean inRange = true;
    private Link link;

    public VirtualPump(String mac, String name, int rssi, String model, int serialHigh, int serialLow) {
        this(mac, name, rssi, model, serialHigh, serialLow, Clock.systemDefaultZone());
    }

    public VirtualPump(String mac, String name, int rssi, String model, int serialHigh, int serialLow, Clock clock) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.model = model;
        this.serialHigh = serialHigh;
        this.serialLow = serialLow;
        this.clock = clock;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connectGatt);
    }

    /** The pump's clock now (registers 9-14). */
    public LocalDateTime time() {
        return LocalDateTime.now(clock);
    }

    /** True while the app holds an open link to the pump. */
    public boolean isLinked() {
        return link != null && shadowOf(link.gatt).isConnected();
    }

    /** Out of range: no advertising, connections time out, an open link is lost. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            dropLink();
        }
    }

    /** The link drops from the pump's side (the app's callback hears STATE_DISCONNECTED). */
    public void dropLink() {
        final Link lost = link;
        main.post(() -> {
            if (lost != null) {
                shadowOf(lost.gatt).notifyDisconnection(mac);
            }
        });
    }

    /** One advertisement: each running LE scan whose filters match (or that has none) gets a ScanResult. */
    public void advertise() {
        main.post(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (!inRange || !adapter.isEnabled() || scanner == null) {
                return;
            }
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                    SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                List<ScanFilter> filters = scan.scanFilters();
                ScanCallback callback = scan.scanCallback();
                if (callback != null && (filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        });
    }

    /** Advertising data plus scan response: flags, complete list of 128-bit service UUIDs, complete local name. */
    private byte[] scanRecord() {
        byte[] n = name.getBytes();
        return ByteBuffer.allocate(3 + 18 + 2 + n.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 0x01, 0x06, 17, 0x07})
                .putLong(ADVERTISED.getLeastSignificantBits()).putLong(ADVERTISED.getMostSignificantBits())
                .put((byte) (n.length + 1)).put((byte) 0x09).put(n).array();
    }

    /** Robolectric's connectGatt made a BluetoothGatt for this address: serve it, and report the link up. */
    private void connectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (!inRange) {
            // No answer from the device: the stack gives up with GATT_ERROR after its connect timeout.
            main.postDelayed(() -> {
                if (!shadow.isClosed()) {
                    shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
                }
            }, 30000);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        Link l = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(l);
        main.post(() -> {
            if (inRange && !shadow.isClosed()) {
                link = l;
                shadow.notifyConnection(mac);
            }
        });
    }

    /** Runs the frame on the pump; the answer goes back as indications of at most 20 bytes. */
    private void received(Link l, BluetoothGattCharacteristic characteristic, byte[] frame) {
        if (l != link || !isLinked()) {
            return;
        }
        byte[] answer = answer(frame);
        for (int i = 0; answer != null && l.indicating && i < answer.length; i += MTU_PAYLOAD) {
            byte[] part = Arrays.copyOfRange(answer, i, Math.min(answer.length, i + MTU_PAYLOAD));
            characteristic.setValue(part);
            l.app.onCharacteristicChanged(l.gatt, characteristic, part);
        }
    }

    /** Modbus RTU slave 2: the answer to one request, or null when it gets none (other unit, bad CRC, too short). */
    private byte[] answer(byte[] f) {
        int n = f.length;
        if (n < 8 || (f[0] & 0xFF) != UNIT || crc(f, n - 2) != ((f[n - 2] & 0xFF) | (f[n - 1] & 0xFF) << 8)) {
            return null;
        }
        int function = f[1] & 0xFF, address = word(f, 2), value = word(f, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(UNIT);
        out.write(function);
        switch (function) {
            case 0x01: // read coils: value = count, bit 0 of the first byte is the first coil
                if (value < 1 || address + value > coils.length) {
                    return exception(function, 2);
                }
                out.write((value + 7) / 8);
                for (int b = 0; b < value; b += 8) {
                    int bits = 0;
                    for (int i = b; i < value && i < b + 8; i++) {
                        bits |= (coils[address + i] & 1) << (i - b);
                    }
                    out.write(bits);
                }
                break;
            case 0x03: // read holding registers: value = count
                if (value < 1 || value > 125) {
                    return exception(function, 3);
                }
                out.write(2 * value);
                for (int i = 0; i < value; i++) {
                    int r = read(address + i);
                    if (r < 0) {
                        return exception(function, 2);
                    }
                    out.write(r >> 8);
                    out.write(r);
                }
                break;
            case 0x05: // write single coil: FF00 on, 0000 off; coil 5 is read only
                if (address >= 5) {
                    return exception(function, 2);
                }
                if (value != 0xFF00 && value != 0) {
                    return exception(function, 3);
                }
                coils[address] = value == 0 ? 0 : 1;
                return echo(f, address + 1, value);
            case 0x06: // write single register
                if (!writable(address, 1)) {
                    return exception(function, 2);
                }
                registers[address] = value;
                return echo(f, address + 1, value);
            case 0x10: // write multiple registers: value = count, then byte count and the values
                if (value < 1 || n != 9 + 2 * value || (f[6] & 0xFF) != 2 * value) {
                    return exception(function, 3);
                }
                if (address == 9 && value == 3) { // the clock, packed: (year-2000)<<8|month, day<<8|hour, minute<<8|second
                    try {
                        LocalDateTime set = LocalDateTime.of(2000 + (f[7] & 0xFF), f[8] & 0xFF, f[9] & 0xFF,
                                f[10] & 0xFF, f[11] & 0xFF, f[12] & 0xFF);
                        clock = Clock.offset(clock, Duration.between(time(), set));
                    } catch (DateTimeException e) {
                        return exception(function, 3);
                    }
                } else if (writable(address, value)) {
                    for (int i = 0; i < value; i++) {
                        registers[address + i] = word(f, 7 + 2 * i);
                    }
                } else {
                    return exception(function, 2);
                }
                return echo(f, address + 1, value);
            default:
                return exception(function, 1);
        }
        return withCrc(out.toByteArray());
    }

    /** Registers 0-49 (9-14 the clock), 0x3005-0x3007 serial high, serial low, model letters; -1 elsewhere. */
    private int read(int address) {
        LocalDateTime t = time();
        switch (address) {
            case 9: return t.getYear();
            case 10: return t.getMonthValue();
            case 11: return t.getDayOfMonth();
            case 12: return t.getHour();
            case 13: return t.getMinute();
            case 14: return t.getSecond();
            case 0x3005: return serialHigh;
            case 0x3006: return serialLow;
            case 0x3007: return (letter(0) << 8) | letter(1);
            default: return address < registers.length ? registers[address] : -1;
        }
    }

    private int letter(int i) {
        return i < model.length() ? model.charAt(i) & 0xFF : 0;
    }

    /** 0-49, except the clock registers 9-14, which only the packed write at 9 sets. */
    private boolean writable(int address, int count) {
        return address + count <= registers.length && (address + count <= 9 || address > 14);
    }

    /** A write's answer: the request's first bytes with the address plus one and the value bytes as written. */
    private static byte[] echo(byte[] f, int address, int value) {
        return withCrc(new byte[]{f[0], f[1], (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value});
    }

    private static byte[] exception(int function, int code) {
        return withCrc(new byte[]{UNIT, (byte) (function | 0x80), (byte) code});
    }

    private static int word(byte[] f, int i) {
        return (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
    }

    private static byte[] withCrc(byte[] body) {
        byte[] f = Arrays.copyOf(body, body.length + 2);
        int crc = crc(body, body.length);
        f[body.length] = (byte) crc;
        f[body.length + 1] = (byte) (crc >> 8);
        return f;
    }

    /** Modbus CRC16: polynomial 0xA001, start 0xFFFF. */
    private static int crc(byte[] b, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= b[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * The app's gatt callback as the pump's end of the link sees it: Robolectric reports a write to the
     * callback as soon as it is made (no other hook sees it), so this stands between, passing on the events the
     * app takes and taking the frames written to ffe1 and the 0x2902 writes.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean indicating;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (CHARACTERISTIC.equals(c.getUuid())) {
                main.post(() -> received(this, c, frame));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                indicating = d.getValue() != null && d.getValue().length > 0 && (d.getValue()[0] & 0x02) != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { app.onConnectionStateChange(g, s, n); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { app.onServicesDiscovered(g, s); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
    }
}
