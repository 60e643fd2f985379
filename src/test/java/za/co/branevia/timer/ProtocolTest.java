package za.co.branevia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Protocol rules that the jobs rest on, each once; org.json comes from Robolectric's Android. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final String ENTRY = "{\"index\":4,\"relay\":1,\"days\":31,\"time\":\"07:30:00\",\"action\":\"PULSE\",\"durationSeconds\":5,\"enabled\":true}";

    @Test public void entryCommands() {
        Protocol.Entry entry = new Protocol.Entry(3, 4, 1, 31, "07:30:00", 0, 5, false);
        assertEquals("NEW=2,1,31,073000,0,5", entry.command(2, true));
        assertEquals("EDIT=2,3,1,31,073000,0,5,0", entry.command(2, false));
        entry.action = 1;
        assertEquals("ON/OFF duration must be zero.", assertThrows(IllegalArgumentException.class, () -> entry.command(2, true)).getMessage());
    }
    @Test public void pagesFollowOneAnother() throws Exception {
        Protocol.Page page = new Protocol.Page("{\"profile\":2,\"page\":1,\"total\":3,\"next\":2,\"schedule\":" + ENTRY + "}", 2, 1);
        assertEquals(1, page.entry.page); assertEquals(2, page.next);
        assertEquals("Invalid schedule sequence.", assertThrows(IllegalArgumentException.class,
                () -> new Protocol.Page("{\"profile\":2,\"page\":2,\"total\":3,\"next\":3,\"schedule\":" + ENTRY + "}", 2, 2)).getMessage());
        assertEquals("The timer returned a different schedule page.", assertThrows(IllegalArgumentException.class,
                () -> new Protocol.Page("{\"profile\":2,\"page\":0,\"total\":3,\"next\":1,\"schedule\":" + ENTRY + "}", 2, 1)).getMessage());
        assertNull(new Protocol.Page("{\"profile\":2,\"page\":0,\"total\":0,\"next\":null,\"schedule\":null}", 2, 0).entry);
        assertEquals("Invalid empty schedule response.", assertThrows(IllegalArgumentException.class,
                () -> new Protocol.Page("{\"profile\":2,\"page\":0,\"total\":0,\"next\":null,\"schedule\":" + ENTRY + "}", 2, 0)).getMessage());
    }
    @Test public void namesCountUtf8BytesAndRefuseControlCharacters() {
        assertEquals("RELAY1=" + "é".repeat(24), Protocol.name("RELAY1", "é".repeat(24)));
        assertThrows(IllegalArgumentException.class, () -> Protocol.name("RELAY1", "é".repeat(24) + "x"));
        assertEquals("Names cannot contain line breaks or control characters.", assertThrows(IllegalArgumentException.class, () -> Protocol.name("RELAY2", "a\nb")).getMessage());
    }
    @Test public void clockIsFourteenDigitsThisCentury() {
        assertEquals("RTC=20261224070509", Protocol.clock(LocalDateTime.of(2026, 12, 24, 7, 5, 9)));
        assertThrows(IllegalArgumentException.class, () -> Protocol.clock(LocalDateTime.of(2100, 1, 1, 0, 0)));
    }
    @Test public void versionsCompareByNumber() {
        assertTrue(Protocol.firmwareSupported("0.10.0")); assertFalse(Protocol.firmwareSupported("0.5.16"));
        assertFalse(Protocol.firmwareSupported("0.5.17-beta")); assertFalse(Protocol.firmwareHasSecurityChange("0.5.18"));
    }
    @Test public void newPasswordAndPinRules() {
        assertNull(Protocol.checkNewPassword("pass word1"));
        assertEquals("The new password may not start or end with a space.", Protocol.checkNewPassword(" password1"));
        assertEquals("Use letters, digits, spaces and punctuation only.", Protocol.checkNewPassword("pässword1"));
        assertNull(Protocol.checkNewPin("654321"));
        assertEquals("The new PIN must be exactly 6 digits.", Protocol.checkNewPin("65432a"));
        assertEquals("Please choose a PIN other than 123456.", Protocol.checkNewPin("123456"));
    }
    @Test public void errorsReadAsMessages() {
        assertEquals("Too many wrong passwords. Wait one minute and try again.", Protocol.error("ERR LOCKED 60"));
        assertEquals("Timer response: ERR ODD", Protocol.error("ERR ODD"));
    }
}
