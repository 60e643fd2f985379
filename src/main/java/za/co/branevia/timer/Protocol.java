/*
 * Turns schedule entries, names, clock values and passwords into the text commands sent over GATT,
 * and checks values against fixed ranges before anything is sent. Parses paged JSON schedule
 * replies, checking each one against the page that was requested. Maps ERR reply prefixes to
 * readable messages and compares firmware version strings. Validation problems in commands and
 * parsing are raised as IllegalArgumentException, while the check methods return a message or
 * null.
 */
package za.co.branevia.timer;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Timer protocol helpers: UUIDs, command formatting, validation and response parsing. */
public final class Protocol {
    public static final String SUFFIX = "-8f7a-4b2c-9a56-1d4e3f7a1001";
    public static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * Puts the id into the first UUID group: uuid(5) builds "6d7e1005" followed by SUFFIX; id 1 is
     * the service and the other ids are its characteristics.
     */
    public static UUID uuid(int id) { return UUID.fromString("6d7e100" + id + SUFFIX); }
    /**
     * Matches either the advertised name or the service UUID; because && binds tighter than ||,
     * the null check only guards the UUID list.
     */
    public static boolean isTimerAdvertisement(String adv, Collection<UUID> uuids) {
        return "ITC Timer".equals(adv) || uuids != null && uuids.contains(uuid(1));
    }

    /**
     * Holds one schedule page: total is the number of entries, next is the following page or -1
     * after the last page, and entry is null only when the schedule is empty.
     */
    public static final class Page {
        public final int total, next; public final Entry entry;
        public Page(String json, int profile, int page) throws JSONException {
            // The profile and page fields must echo the request, so a stale or crossed reply is
            // rejected instead of being stored under the wrong page.
            JSONObject o = new JSONObject(json); if (o.getInt("profile") != profile || o.getInt("page") != page) throw new IllegalArgumentException("The timer returned a different schedule page.");
            total = o.getInt("total"); range(total, 0, 200, "Schedule count");
            if (!o.has("next") || !o.has("schedule")) throw new IllegalArgumentException("Incomplete schedule response.");
            // Both keys must be present, although their values may be JSON null; a null next
            // becomes -1.
            next = o.isNull("next") ? -1 : o.getInt("next");
            // An empty schedule must be page 0 with null next and null schedule.
            if (total == 0) {
                if (page != 0 || next != -1 || !o.isNull("schedule")) throw new IllegalArgumentException("Invalid empty schedule response.");
                entry = null;
            } else {
                range(page, 0, total - 1, "Page");
                // Pages must follow one another: with total 3, page 0 must give next 1 and page 2
                // must give next -1.
                if (next != (page + 1 < total ? page + 1 : -1)) throw new IllegalArgumentException("Invalid schedule sequence.");
                entry = Entry.parse(o.getJSONObject("schedule"), page);
            }
        }
    }

    /**
     * One schedule row: days is a bitmask with bit 0 for Mon through bit 6 for Sun, matching DAYS,
     * and action is 0 for pulse, 1 for on and 2 for off.
     */
    public static final class Entry {
        public int page, index, relay, days, action, duration; public String time; public boolean enabled;
        /**
         * The fields are public and can be edited after construction, so command calls validate
         * again before building text.
         */
        public Entry(int pageNumber, int slot, int relayNumber, int dayMask, String clock, int actionCode, int seconds, boolean active) {
            page = pageNumber; index = slot; relay = relayNumber; days = dayMask; time = clock; action = actionCode; duration = seconds; enabled = active;
            range(page, 0, 199, "Page"); range(index, 0, 199, "Index"); validate();
        }
        public void validate() {
            range(relay, 1, 2, "Relay");
            // At least one day must be set, and 127 sets all seven.
            range(days, 1, 127, "Days");
            time(time);
            range(action, 0, 2, "Action");
            // Only a pulse has a duration, 1 to 3600 seconds, while on and off must carry 0.
            if (action == 0) range(duration, 1, 3600, "Pulse seconds");
            else if (duration != 0) throw new IllegalArgumentException("ON/OFF duration must be zero.");
        }
        /**
         * Relay 1, days 31, time 07:30:00, pulse 5 s and profile 2 give "NEW=2,1,31,073000,0,5";
         * the edit form adds the page and enabled flag: "EDIT=2,4,1,31,073000,0,5,1".
         */
        public String command(int profile, boolean create) {
            range(profile, 1, 4, "Profile"); validate();
            String body = relay + "," + days + "," + time(time) + "," + action + "," + duration;
            return create ? "NEW=" + profile + "," + body : "EDIT=" + profile + "," + page + "," + body + "," + (enabled ? 1 : 0);
        }
        /**
         * Compares every field except page, so the same row read back on a different page still
         * matches.
         */
        public boolean same(Entry other) {
            return other != null && index == other.index && relay == other.relay && days == other.days && time.equals(other.time) &&
                    action == other.action && duration == other.duration && enabled == other.enabled;
        }
        public static Entry parse(JSONObject o, int page) throws JSONException {
            // An unknown action name gives indexOf -1, which range then rejects; names are
            // case-sensitive.
            int action = Arrays.asList("PULSE", "ON", "OFF").indexOf(o.getString("action"));
            range(action, 0, 2, "Action");
            return new Entry(page, o.getInt("index"), o.getInt("relay"), o.getInt("days"), o.getString("time"),
                    action, o.getInt("durationSeconds"), o.getBoolean("enabled"));
        }
    }

    /**
     * The message uses an en dash, for example "Relay must be 1–2.".
     */
    public static void range(int value, int min, int max, String name) {
        if (value < min || value > max) throw new IllegalArgumentException(name + " must be " + min + "–" + max + ".");
    }
    public static String time(String value) {
        // The pattern allows hours 00 to 29, and the parse check then narrows that to 23, so
        // 24:00:00 is rejected.
        if (!value.matches("[0-2][0-9]:[0-5][0-9]:[0-5][0-9]") || Integer.parseInt(value.substring(0, 2)) > 23)
            throw new IllegalArgumentException("Enter the time as HH:MM:SS, for example 07:30:00.");
        // Strips the separators to the six-digit form used in commands, so 07:30:00 becomes
        // 073000.
        return value.replace(":", "");
    }
    public static String name(String command, String value) {
        // The limit counts UTF-8 bytes, not chars, so é uses 2 of the 48 and an emoji uses 4;
        // names made only of spaces are rejected.
        if (value.trim().isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > 48) throw new IllegalArgumentException("Use a name of 1–48 UTF-8 bytes.");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) throw new IllegalArgumentException("Names cannot contain line breaks or control characters.");
            // A high surrogate must be followed by a low one, and the index is advanced past the
            // pair; a low surrogate on its own is rejected.
            if (Character.isHighSurrogate(c)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i))) throw new IllegalArgumentException("Invalid character in name.");
            } else if (Character.isLowSurrogate(c)) throw new IllegalArgumentException("Invalid character in name.");
        }
        return command + "=" + value;
    }
    public static String clock(LocalDateTime value) {
        range(value.getYear(), 2000, 2099, "Year");
        // Produces 14 digits: year, month, day, hour, minute and second, each zero-padded;
        // Locale.ROOT keeps ASCII digits.
        return "RTC=" + value.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT));
    }

    /**
     * Three common masks have names: 127 is all days, 31 is bits 0 to 4 (Mon to Fri), and 96 is
     * bits 5 and 6 (Sat and Sun).
     */
    public static String days(int mask) {
        if (mask == 127) return "Every day";
        if (mask == 31) return "Weekdays";
        if (mask == 96) return "Weekends";
        List<String> result = new ArrayList<>();
        // Other masks list days in Monday-first order, so 5 gives "Mon · Wed"; a mask of 0 gives
        // an empty string.
        for (int bit = 0; bit < 7; bit++) if ((mask & (1 << bit)) != 0) result.add(DAYS[bit]);
        return String.join(" · ", result);
    }

    /**
     * Matches by prefix, so extra detail after the code is allowed; unknown codes are shown raw
     * after "Timer response: ".
     */
    public static String error(String response) {
        if (response.startsWith("ERR PASSWORD")) return "The current password is not correct.";
        if (response.startsWith("ERR NEWPASS")) return "The new password must be 8 to 63 characters (letters, digits, spaces inside, punctuation).";
        if (response.startsWith("ERR NEWPIN")) return "The new Bluetooth PIN must be exactly 6 digits and not 123456.";
        if (response.startsWith("ERR LOCKED")) return "Too many wrong passwords. Wait one minute and try again.";
        if (response.startsWith("ERR UNSUPPORTED")) return "This timer's firmware does not support this function. Update the timer to 0.5.19 or newer.";
        if (response.startsWith("ERR REFRESH") || response.startsWith("ERR STARTPAGE0")) return "Schedules changed. Reload the list and review the entry before trying again.";
        if (response.startsWith("ERR CONFLICT")) return "This entry overlaps another enabled entry on the same output. Change its time or days.";
        if (response.startsWith("ERR SAVE")) return "The timer could not verify the saved settings. Reload and check them before trying again.";
        if (response.startsWith("ERR FULL")) return "The timer has reached its 200-entry storage limit.";
        if (response.startsWith("ERR RTC")) return "The clock change could not be verified. Refresh the clock status before trying again.";
        if (response.startsWith("ERR SIZE")) return "The timer cannot store that much name text. Use a shorter name.";
        return "Timer response: " + response;
    }

    public static boolean firmwareSupported(String version) { return atLeast(version, 0, 5, 17); }
    public static boolean firmwareHasSecurityChange(String version) { return atLeast(version, 0, 5, 19); }
    /**
     * Compares major, then minor, then patch, and the first part that differs decides: 0.5.18
     * against 0.5.17 is true, 0.4.99 is false, and an equal version is true.
     */
    private static boolean atLeast(String version, int minimumMajor, int minimumMinor, int minimumPatch) {
        int[] current = parseVersion(version); if (current == null) return false;
        int[] required = {minimumMajor, minimumMinor, minimumPatch};
        for (int i = 0; i < 3; i++) if (current[i] != required[i]) return current[i] > required[i];
        return true;
    }
    /**
     * Returns null unless there are exactly three parts of 1 to 4 ASCII digits, so "0.5",
     * "0.5.17-beta" and "v0.5.17" all count as unsupported.
     */
    private static int[] parseVersion(String version) {
        if (version == null) return null;
        String[] parts = version.trim().split("\\.");
        if (parts.length != 3) return null;
        int[] result = new int[3];
        for (int i = 0; i < 3; i++) {
            // Allowing at most four digits keeps parseInt from overflowing.
            if (parts[i].isEmpty() || parts[i].length() > 4) return null;
            for (int j = 0; j < parts[i].length(); j++) if (parts[i].charAt(j) < '0' || parts[i].charAt(j) > '9') return null;
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }
    /**
     * Returns null when the password is acceptable, otherwise a message for the user.
     */
    public static String checkNewPassword(String value) {
        if (value == null || value.length() < 8 || value.length() > 63) return "The new password must be 8 to 63 characters.";
        if (value.startsWith(" ") || value.endsWith(" ")) return "The new password may not start or end with a space.";
        for (int j = 0; j < value.length(); j++) {
            char c = value.charAt(j);
            // Only printable ASCII from space to tilde is allowed; spaces inside the password
            // pass, but a leading or trailing space was already rejected.
            if (c < 0x20 || c > 0x7e) return "Use letters, digits, spaces and punctuation only.";
        }
        return null;
    }
    /**
     * Returns null when the PIN is acceptable; ASCII digits are checked one by one, so other
     * Unicode digits are rejected.
     */
    public static String checkNewPin(String value) {
        if (value == null || value.length() != 6) return "The new PIN must be exactly 6 digits.";
        for (int j = 0; j < 6; j++) if (value.charAt(j) < '0' || value.charAt(j) > '9') return "The new PIN must be exactly 6 digits.";
        if (value.equals("123456")) return "Please choose a PIN other than 123456.";
        return null;
    }
}
