/*
 * Runs one Bluetooth LE connection to the timer and serialises every exchange on it. Each GATT
 * callback is posted to the main-thread handler, so all fields are read and changed on one thread.
 * The `phase` string moves from connect to mtu to discover and then ready. Each operation then
 * moves through write, read and poll, and every callback checks `phase` and ignores events that do
 * not match it. Only one operation or pairing runs at a time. It ends through finish, which
 * reports the reply, or fail, which closes the link and reports the error to both the listener and
 * the caller.
 */
package za.co.branevia.timer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** GATT client for the timer: bonding, characteristic reads, and command writes confirmed by reading back. */
public final class BleClient {
    /**
     * Each operation's caller receives exactly one of these callbacks, unless close is called
     * directly while the operation is still running.
     */
    public interface Result { void ok(String text); void error(String message); }
    /**
     * The connection owner is told once the required characteristics have been checked, whenever
     * the link is dropped through fail, and whenever pairing begins or is still in progress.
     */
    public interface Listener { void ready(); void disconnected(String message); void pairingStarted(); }
    /**
     * Characteristic id 8 is not among the ids checked during discovery, so an operation on it
     * ends with ERR UNSUPPORTED when the timer does not expose it.
     */
    public static final int SECURITY_CHARACTERISTIC = 8;
    private static final long BOND_TIMEOUT_MS = 90_000;
    private final Context context; private final Handler handler = new Handler(Looper.getMainLooper()); private final Listener listener;
    /**
     * A null gatt means there is no live link, and callbacks that arrive from an older gatt object
     * are ignored by their `changed != gatt` checks.
     */
    private BluetoothDevice device; private BluetoothGatt gatt; private BluetoothGattService service; private String phase = "";
    /**
     * Starts at the Bluetooth LE default of 23 and is raised only by a successful MTU exchange;
     * command payloads are limited to mtu minus 3 bytes.
     */
    private int mtu = 23; private boolean ready;
    private boolean bonding; private Runnable bondDone; private Result bondFail;
    /**
     * These fields describe the single operation in flight: a non-null result means busy, pending
     * is the target characteristic, and commandDeadline bounds how long PENDING replies are
     * polled.
     */
    private UUID pending; private Result result; private boolean commandMode; private String command; private long commandDeadline;
    /**
     * Re-armed for each stage by arm, so the limit applies to each stage separately and not to the
     * whole operation.
     */
    private final Runnable timeout = () -> fail("Bluetooth timed out. Reconnect and check the timer before repeating any change.");
    /**
     * Checks bonding because close clears that flag, so a late run does nothing once pairing has
     * ended some other way.
     */
    private final Runnable bondTimeout = () -> { if (bonding) endBond(false, "Pairing took too long. Try again and enter the 6-digit Bluetooth PIN from the timer's label."); };

    public BleClient(Context context, Listener listener) {
        this.context = context; this.listener = listener;
        // The listener for bond changes is registered for the whole life of the client and is
        // removed only in shutdown.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(bondReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else context.registerReceiver(bondReceiver, filter);
    }
    /**
     * Call once when the client is finished with; the receiver is unregistered before the link is
     * closed.
     */
    public void shutdown() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // for example on a second shutdown, and that case is ignored here.
        try { context.unregisterReceiver(bondReceiver); } catch (IllegalArgumentException ignored) {}
        close();
    }
    /**
     * busy covers both a pending read or command and a pairing in progress, the same two
     * conditions that begin refuses.
     */
    public boolean connected() { return ready; } public boolean busy() { return result != null || bonding; } public int mtu() { return mtu; }
    public String address() { return device == null ? null : device.getAddress(); }
    public boolean bonded() {
        try { return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED; } catch (SecurityException ignored) { return false; }
    }
    /**
     * Replaces any earlier pending timeout, so at most one timeout is pending at a time.
     */
    private void arm(long ms) { handler.removeCallbacks(timeout); handler.postDelayed(timeout, ms); }

    @SuppressWarnings("MissingPermission") public void connect(BluetoothDevice next) {
        // Any previous link is closed first, which drops its operation silently; the 20 s limit
        // covers only the connection stage, and onConnectionStateChange moves on to the MTU stage.
        close(); device = next; phase = "connect"; arm(20_000);
        try {
            // autoConnect is false, so this is a direct connection attempt bounded by the timeout
            // armed above.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE); if (gatt == null) fail("Could not open Bluetooth.");
        } catch (SecurityException | IllegalArgumentException e) { fail("Bluetooth permission or connection was refused."); }
    }

    public void close() {
        // Removing every handler callback also cancels the bond timeout, any poll that is waiting
        // and any callbacks already posted; gatt is cleared before disconnecting so that the old
        // object's callbacks fail the `changed != gatt` test.
        handler.removeCallbacksAndMessages(null); bonding = false; bondDone = null; bondFail = null; BluetoothGatt old = gatt; gatt = null; ready = false;
        service = null; result = null; pending = null; phase = ""; mtu = 23;
        // disconnect can throw SecurityException if the permission was revoked, and close still
        // runs in that case so the GATT client is released.
        if (old != null) { try { old.disconnect(); } catch (SecurityException ignored) {} old.close(); }
    }

    private void fail(String message) {
        // The caller's Result is saved before close clears it, so it still receives the error
        // after the listener has been told of the disconnect.
        Result old = result; close(); listener.disconnected(message); if (old != null) old.error(message);
    }

    /** Runs {@code ok} once the connected timer is bonded, starting pairing if needed. */
    @SuppressWarnings("MissingPermission") public void ensureBonded(Runnable ok, Result bad) {
        // Requires a finished connection and no pairing or operation in progress; the ok or bad
        // callback runs exactly once, either right away or later through endBond.
        if (!ready || device == null) { bad.error("Reconnect to the timer first."); return; }
        if (result != null || bonding) { bad.error("Wait for the current operation to finish."); return; }
        int state; try { state = device.getBondState(); } catch (SecurityException e) { bad.error("Bluetooth permission was removed."); return; }
        if (state == BluetoothDevice.BOND_BONDED) { ok.run(); return; }
        // State is set and the timeout is armed before createBond, so a bond broadcast that
        // arrives at once is matched by the receiver.
        bonding = true; bondDone = ok; bondFail = bad; handler.postDelayed(bondTimeout, BOND_TIMEOUT_MS); listener.pairingStarted();
        // When Android is already bonding, this waits on that pairing and does not start a second
        // one.
        boolean started = false; try { started = state == BluetoothDevice.BOND_BONDING || device.createBond(); } catch (SecurityException ignored) {}
        if (!started) endBond(false, "Pairing could not be started. Open Android Bluetooth settings, forget 'ITC Timer' if it is listed, and try again.");
    }
    private void endBond(boolean success, String message) {
        // The callbacks are captured and cleared before either one runs, so a callback may start a
        // new pairing or operation without being refused as busy.
        handler.removeCallbacks(bondTimeout); Runnable ok = bondDone; Result bad = bondFail; bonding = false; bondDone = null; bondFail = null;
        if (success) { if (ok != null) ok.run(); } else if (bad != null) bad.error(message);
    }
    /**
     * Broadcasts come for every device, so they are filtered by address, and a broadcast only has
     * an effect while ensureBonded is waiting.
     */
    @SuppressWarnings("MissingPermission") private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context unused, Intent intent) {
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction()) || device == null) return;
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Compares addresses and not objects, because the extra is a separate BluetoothDevice
            // instance.
            if (changed == null || !device.getAddress().equals(changed.getAddress())) return;
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            // The filter runs after reading the state, so bond changes made outside ensureBonded,
            // for example from system settings, are ignored.
            if (!bonding) return;
            if (state == BluetoothDevice.BOND_BONDED) endBond(true, null);
            else if (state == BluetoothDevice.BOND_NONE) endBond(false, "Pairing was cancelled or the PIN was not accepted. Try again and enter the 6-digit Bluetooth PIN from the timer's label.");
            else listener.pairingStarted();
        }
    };

    /**
     * A read sends a GATT read to the characteristic for the given id; a command writes the text
     * and then reads the same characteristic to get the timer's answer.
     */
    public void read(int id, Result next) { begin(id, null, next); }
    public void command(int id, String cmd, Result next) { begin(id, cmd, next); }

    @SuppressWarnings("MissingPermission") private void begin(int id, String cmd, Result next) {
        if (!ready) { next.error("Reconnect to the timer first."); return; }
        // Only one operation may run at a time; a second request fails right away and the one in
        // progress is left untouched.
        if (result != null || bonding) { next.error("Wait for the current operation to finish."); return; }
        byte[] command = cmd == null ? null : cmd.getBytes(StandardCharsets.UTF_8);
        // The write must fit in one ATT packet: at the default MTU of 23 the limit is 20 bytes,
        // and after a 185 MTU it is 182 UTF-8 bytes.
        if (command != null && command.length > mtu - 3) { next.error("Bluetooth negotiated a small packet size. Reconnect before saving this change."); return; }
        result = next; pending = Protocol.uuid(id); this.command = cmd; commandMode = cmd != null;
        if (cmd == null) readNow();
        else {
            // The deadline of 10 s covers the write and all PENDING polling, while each separate
            // stage still has its own 8 s timeout.
            phase = "write"; commandDeadline = SystemClock.elapsedRealtime() + 10_000; arm(8_000);
            BluetoothGattCharacteristic item = service == null ? null : service.getCharacteristic(pending);
            if (item == null) { finish("ERR UNSUPPORTED"); return; }
            try {
                boolean wrote;
                // From API 33 writeCharacteristic takes the value directly and returns a status
                // code; on older releases the value is stored on the characteristic first and a
                // boolean is returned.
                if (Build.VERSION.SDK_INT >= 33) wrote = gatt.writeCharacteristic(item, command, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
                else { item.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); item.setValue(command); wrote = gatt.writeCharacteristic(item); }
                if (!wrote) fail("Bluetooth could not send the change. Reconnect and check the timer.");
            } catch (RuntimeException e) { fail("Bluetooth could not send the change. Reconnect and check the timer."); }
        }
    }

    /**
     * Also used for each poll after PENDING; it returns quietly if the operation has already ended
     * while the delayed call was waiting.
     */
    @SuppressWarnings("MissingPermission") private void readNow() {
        if (result == null || !ready) return;
        phase = "read"; arm(8_000);
        try {
            BluetoothGattCharacteristic item = service == null ? null : service.getCharacteristic(pending);
            if (item == null) { finish("ERR UNSUPPORTED"); return; }
            if (!gatt.readCharacteristic(item)) fail("Bluetooth could not read the timer. Reconnect and check it.");
        } catch (RuntimeException e) { fail("Bluetooth access was interrupted. Reconnect and check the timer."); }
    }

    /**
     * Reports an ERR reply as an error whose text comes from Protocol.error, and any other reply
     * as ok; an operation that ended earlier is not reported again.
     */
    private void finish(String response) {
        // The timeout is removed first, so a completed operation cannot later trigger a
        // disconnect.
        handler.removeCallbacks(timeout); Result old = result; result = null; pending = null; phase = ""; commandMode = false; command = null;
        if (old != null) { if (response.startsWith("ERR")) old.error(Protocol.error(response)); else old.ok(response); }
    }

    @SuppressWarnings("MissingPermission") private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        // Any non-success status or any disconnect fails the link; a connect event only matters
        // during the connect stage.
        @Override public void onConnectionStateChange(BluetoothGatt changed, int status, int state) { handler.post(() -> {
            if (changed != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) fail("Timer disconnected.");
            else if (state == BluetoothProfile.STATE_CONNECTED && phase.equals("connect")) {
                // Asks for 185 bytes; if the request cannot be sent, discovery goes ahead with the
                // 23-byte default.
                phase = "mtu"; arm(10_000); try { if (!changed.requestMtu(185)) discover(changed); } catch (SecurityException e) { fail("Bluetooth permission was removed."); }
            }
        }); }
        @Override public void onMtuChanged(BluetoothGatt changed, int negotiated, int status) { handler.post(() -> {
            // A failed exchange keeps 23, and Math.max stops a reported value below the default
            // from shrinking the packet limit.
            if (changed != gatt || !phase.equals("mtu")) return; mtu = status == BluetoothGatt.GATT_SUCCESS ? Math.max(23, negotiated) : 23; discover(changed);
        }); }
        @Override public void onServicesDiscovered(BluetoothGatt changed, int status) { handler.post(() -> {
            if (changed != gatt || !phase.equals("discover")) return;
            if (status != BluetoothGatt.GATT_SUCCESS) { fail("Could not read Bluetooth services."); return; }
            // The service is found by UUID id 1, and its characteristics by ids 2 to 7.
            service = changed.getService(Protocol.uuid(1)); if (service == null) { fail("This is not a compatible ITC Timer."); return; }
            // All six characteristics must be readable, and ids 5 and 6 must also be writable; if
            // any check fails the link is closed before ready is set.
            for (int i = 2; i <= 7; i++) {
                BluetoothGattCharacteristic item = service.getCharacteristic(Protocol.uuid(i));
                if (item == null || (item.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0 ||
                        ((i == 5 || i == 6) && (item.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0)) {
                    fail("This timer needs firmware v0.5.17 or newer for this app."); return;
                }
            }
            // Clearing phase and the timeout here means ready is set only after the full connect,
            // MTU and discovery sequence.
            handler.removeCallbacks(timeout); phase = ""; ready = true; listener.ready();
        }); }
        @Override public void onCharacteristicWrite(BluetoothGatt changed, BluetoothGattCharacteristic item, int status) { handler.post(() -> {
            // Drops a write confirmation that belongs to a different characteristic or stage,
            // including late ones from an operation that has already finished.
            if (changed != gatt || result == null || !phase.equals("write") || !item.getUuid().equals(pending)) return;
            if (status != BluetoothGatt.GATT_SUCCESS) fail("Bluetooth did not confirm delivery (" + status + "). Reconnect and inspect the timer.");
            else readNow();
        }); }
        @SuppressWarnings("deprecation") @Override public void onCharacteristicRead(BluetoothGatt changed, BluetoothGattCharacteristic item, int status) {
            // On API 33 and newer the value comes through the byte-array overload, so this older
            // overload reads item.getValue only on earlier releases and copies it before posting.
            if (Build.VERSION.SDK_INT < 33) { byte[] value = item.getValue(); byte[] copy = value == null ? new byte[0] : value.clone(); handler.post(() -> received(changed, item, copy, status)); }
        }
        @Override public void onCharacteristicRead(BluetoothGatt changed, BluetoothGattCharacteristic item, byte[] value, int status) {
            // Copy before asynchronous processing.
            byte[] copy = value.clone(); handler.post(() -> received(changed, item, copy, status));
        }
    };

    /**
     * Validates a read reply on the main thread; it then finishes the operation, keeps polling, or
     * fails the link.
     */
    private void received(BluetoothGatt changed, BluetoothGattCharacteristic item, byte[] value, int status) {
        if (changed != gatt || result == null || !phase.equals("read") || !item.getUuid().equals(pending)) return;
        if (status != BluetoothGatt.GATT_SUCCESS) { fail("Bluetooth read failed (" + status + "). Reconnect and check the timer."); return; }
        String response;
        // The decoder reports malformed input instead of replacing it, so a truncated multibyte
        // sequence leads to fail and not to altered text.
        try { response = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(value)).toString(); }
        catch (CharacterCodingException e) { fail("The timer sent incomplete text. Reconnect and refresh."); return; }
        // PENDING means the timer has not finished the command; it is read again every 150 ms
        // until commandDeadline, which is 10 s after begin.
        if (commandMode && response.equals("PENDING")) {
            if (SystemClock.elapsedRealtime() > commandDeadline) { fail("The timer did not confirm the change. Reconnect and inspect it before trying again."); return; }
            // The timeout is removed while the delayed read waits, and readNow arms a new 8 s one.
            phase = "poll"; handler.removeCallbacks(timeout); handler.postDelayed(this::readNow, 150); return;
        }
        // Commands to id 5 must be echoed exactly: a command "X" must return "OK X", otherwise the
        // link is dropped and not reported as success, while ERR replies still go to finish.
        if (commandMode && pending.equals(Protocol.uuid(5)) && !response.startsWith("ERR") && !response.equals("OK " + command))
            fail("The timer did not confirm the requested change. Reconnect and inspect it.");
        else finish(response);
    }

    /**
     * Sets the discover stage before starting, so onServicesDiscovered accepts the result; it is
     * used both after the MTU exchange and when the MTU request could not be sent.
     */
    @SuppressWarnings("MissingPermission") private void discover(BluetoothGatt target) {
        phase = "discover"; arm(12_000); if (!target.discoverServices()) fail("Could not read the timer's Bluetooth services.");
    }
}
