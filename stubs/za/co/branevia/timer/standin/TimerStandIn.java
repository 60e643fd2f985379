/*
 * A stand-in for the ITC Timer device, not the device itself: it keeps the timer's state in
 * memory (clock, relay names, four profiles of schedule, password, PIN) and answers the protocol
 * of ../shared/JOBS.md through Robolectric's Bluetooth shadows, so that the app's BleClient runs
 * for real against it. System properties: timer.firmware (default 0.5.19) is its version, and
 * timer.pin (default 123456) is the PIN that the user enters when Android pairs.
 */
package za.co.branevia.timer.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import za.co.branevia.timer.BleClient;
import za.co.branevia.timer.Protocol;

public final class TimerStandIn {
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    private static final DateTimeFormatter DIGITS = DateTimeFormatter.ofPattern("uuuuMMddHHmmss", Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);
    /** The timer that the bonding shadow answers for; install replaces it, so each test starts afresh. */
    static TimerStandIn current;
    public final String firmware = System.getProperty("timer.firmware", "0.5.19");
    public String password = "timer1234", pin = "123456";
    private final String[] names = {"Relay 1", "Relay 2"};
    private LocalDateTime clock = LocalDateTime.of(2000, 1, 1, 0, 0); private long clockSet = SystemClock.elapsedRealtime();
    /** Each row is {index, relay, days, time as HHMMSS, action, seconds, enabled}. */
    private final List<List<int[]>> profiles = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /** A listing is valid while the profile's change count equals the one seen at its page 0; -1 means none started. */
    private final int[] changes = new int[4], listed = {-1, -1, -1, -1};
    private int wrong; private long lockedUntil;

    /** Puts the timer in range: it advertises as "ITC Timer" and serves its GATT service on connect. */
    public static TimerStandIn install() {
        TimerStandIn timer = new TimerStandIn(); current = timer;
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        byte[] name = "ITC Timer".getBytes(StandardCharsets.UTF_8), advert = new byte[name.length + 2];
        advert[0] = (byte) (name.length + 1); advert[1] = 0x09; System.arraycopy(name, 0, advert, 2, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, SystemClock.elapsedRealtimeNanos()));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(Protocol.uuid(1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int id = 2; id <= (Protocol.firmwareHasSecurityChange(timer.firmware) ? BleClient.SECURITY_CHARACTERISTIC : 7); id++) service.addCharacteristic(timer.new Point(id));
            shadowOf(gatt).addDiscoverableService(service); shadowOf(gatt).notifyConnection(ADDRESS);
        });
        return timer;
    }

    /** Runs the main looper until only tasks more than a second away are left, so each 150 ms poll runs. */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 10_000; i++) {
            looper.idle(); Duration next = looper.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() - SystemClock.uptimeMillis() > 1000) return;
            looper.runToNextTask();
        }
    }

    /**
     * One characteristic. Robolectric's write reads the value back once right after storing it,
     * so a write leaves the written bytes for that read, then PENDING for the app's first read,
     * then the reply.
     */
    private final class Point extends BluetoothGattCharacteristic {
        private final int id; private byte[] written; private boolean pending; private String reply = "";
        Point(int id) {
            super(Protocol.uuid(id), PROPERTY_READ | (id == 5 || id == 6 || id == BleClient.SECURITY_CHARACTERISTIC ? PROPERTY_WRITE : 0), PERMISSION_READ | PERMISSION_WRITE); this.id = id;
        }
        @Override public boolean setValue(byte[] value) { written = value; pending = true; reply = answer(id, new String(value, StandardCharsets.UTF_8)); return true; }
        @Override public byte[] getValue() {
            if (written != null) { byte[] value = written; written = null; return value; }
            if (pending) { pending = false; return "PENDING".getBytes(StandardCharsets.UTF_8); }
            String text = id == 2 ? firmware : id == 3 ? now().format(DIGITS) : id == 4 ? namesJson() : id == 7 ? "READY" : reply;
            return text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private LocalDateTime now() { return clock.plus(Duration.ofMillis(SystemClock.elapsedRealtime() - clockSet)); }
    private String namesJson() {
        try { return new JSONObject().put("relay1", names[0]).put("relay2", names[1]).toString(); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Answers one written command from the state, as the table in JOBS.md gives. */
    public String answer(int id, String command) {
        int equals = command.indexOf('='); String verb = equals < 0 ? command : command.substring(0, equals), value = equals < 0 ? "" : command.substring(equals + 1);
        try {
            if (id == 5 && verb.equals("RTC")) {
                LocalDateTime set; try { set = LocalDateTime.parse(value, DIGITS); } catch (DateTimeParseException e) { return "ERR RTC"; }
                if (set.getYear() < 2000 || set.getYear() > 2099) return "ERR RTC";
                clock = set; clockSet = SystemClock.elapsedRealtime(); return "OK " + command;
            }
            if (id == 5 && verb.matches("RELAY[12]")) {
                if (value.isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > 48) return "ERR SIZE";
                names[verb.charAt(5) - '1'] = value; return "OK " + command;
            }
            if (id == 6 && verb.equals("LIST")) return list(numbers(value, 2));
            if (id == 6 && verb.equals("NEW")) return store(numbers(value, 6), true);
            if (id == 6 && verb.equals("EDIT")) return store(numbers(value, 8), false);
            if (id == BleClient.SECURITY_CHARACTERISTIC && (verb.equals("PASS") || verb.equals("PIN"))) return security(verb, value);
        } catch (NumberFormatException | IndexOutOfBoundsException | JSONException e) { return "ERR FORMAT"; }
        return "ERR UNKNOWN";
    }
    private static int[] numbers(String value, int count) {
        String[] parts = value.split(",", -1); if (parts.length != count) throw new NumberFormatException(value);
        return Arrays.stream(parts).mapToInt(Integer::parseInt).toArray();
    }

    private String list(int[] ask) throws JSONException {
        int profile = ask[0] - 1, page = ask[1]; List<int[]> rows = profiles.get(profile);
        if (page == 0) listed[profile] = changes[profile];
        else if (listed[profile] < 0) return "ERR STARTPAGE0";
        else if (listed[profile] != changes[profile] || page >= rows.size()) return "ERR REFRESH";
        JSONObject reply = new JSONObject().put("profile", ask[0]).put("page", page).put("total", rows.size());
        if (rows.isEmpty()) return reply.put("next", JSONObject.NULL).put("schedule", JSONObject.NULL).toString();
        int[] row = rows.get(page);
        JSONObject entry = new JSONObject().put("index", row[0]).put("relay", row[1]).put("days", row[2])
                .put("time", String.format(Locale.ROOT, "%02d:%02d:%02d", row[3] / 10000, row[3] / 100 % 100, row[3] % 100))
                .put("action", new String[]{"PULSE", "ON", "OFF"}[row[4]]).put("durationSeconds", row[5]).put("enabled", row[6] == 1);
        return reply.put("next", page + 1 < rows.size() ? page + 1 : -1).put("schedule", entry).toString();
    }

    /** NEW is profile,relay,days,HHMMSS,action,seconds; EDIT adds the page after the profile and enabled at the end. */
    private String store(int[] v, boolean create) {
        List<int[]> rows = profiles.get(v[0] - 1); int at = create ? -1 : v[1], f = create ? 1 : 2;
        if (!create && (at < 0 || at >= rows.size())) return "ERR REFRESH";
        int[] row = {create ? freeIndex() : rows.get(at)[0], v[f], v[f + 1], v[f + 2], v[f + 3], v[f + 4], create ? 1 : v[f + 5]};
        if (row[0] < 0) return "ERR FULL";
        if (row[1] < 1 || row[1] > 2 || row[2] < 1 || row[2] > 127 || row[3] / 10000 > 23 || row[3] / 100 % 100 > 59 || row[3] % 100 > 59
                || row[4] < 0 || row[4] > 2 || (row[4] == 0 ? row[5] < 1 || row[5] > 3600 : row[5] != 0) || row[6] < 0 || row[6] > 1) return "ERR FORMAT";
        for (int[] other : rows)
            if (other[0] != row[0] && row[6] == 1 && other[6] == 1 && other[1] == row[1] && other[3] == row[3] && (other[2] & row[2]) != 0) return "ERR CONFLICT";
        if (create) rows.add(row); else rows.set(at, row);
        changes[v[0] - 1]++; return "OK";
    }
    /** Indexes are storage slots shared by all four profiles: 200 in all. */
    private int freeIndex() {
        for (int index = 0; index < 200; index++) {
            boolean used = false; for (List<int[]> rows : profiles) for (int[] row : rows) used |= row[0] == index;
            if (!used) return index;
        }
        return -1;
    }

    private String security(String verb, String value) {
        int line = value.indexOf('\n'); if (line < 0) return "ERR FORMAT";
        if (SystemClock.elapsedRealtime() < lockedUntil) return "ERR LOCKED";
        if (!value.substring(0, line).equals(password)) { if (++wrong >= 3) { wrong = 0; lockedUntil = SystemClock.elapsedRealtime() + 60_000; } return "ERR PASSWORD"; }
        wrong = 0; String next = value.substring(line + 1);
        if (verb.equals("PASS")) { if (Protocol.checkNewPassword(next) != null) return "ERR NEWPASS"; password = next; }
        else { if (Protocol.checkNewPin(next) != null) return "ERR NEWPIN"; pin = next; }
        return "OK";
    }

    /** Bonding: BONDING, then BONDED when the PIN entered (timer.pin) is the timer's PIN, else BOND_NONE. */
    @Implements(BluetoothDevice.class)
    public static class Bonding extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice real;
        @Implementation @Override protected boolean createBond() {
            setBondState(BluetoothDevice.BOND_BONDING); send(BluetoothDevice.BOND_BONDING);
            int state = current != null && current.pin.equals(System.getProperty("timer.pin", "123456")) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
            setBondState(state); send(state); return true;
        }
        private void send(int state) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, real).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
    }
}
