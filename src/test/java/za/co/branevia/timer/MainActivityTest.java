package za.co.branevia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import za.co.branevia.timer.standin.Launcher;
import za.co.branevia.timer.standin.TimerStandIn;

/** The jobs through MainActivity and BleClient, with the stand-in timer on the other end. */
@RunWith(RobolectricTestRunner.class) @Config(shadows = TimerStandIn.Bonding.class)
public class MainActivityTest {
    private TimerStandIn timer; private ActivityController<MainActivity> controller; private View root;

    private void install() { timer = TimerStandIn.install(); }
    private void connect() {
        if (timer == null) install();
        controller = Launcher.start(); root = controller.get().getWindow().getDecorView();
        tap("Scan"); tap("ITC Timer");
    }
    private void tap(String text) { assertEquals(null, Launcher.tap(root, text)); }
    private void type(String hint, String text) { assertEquals(null, Launcher.type(root, hint, text)); }
    private String screen() { return Launcher.screen(root); }
    private void fill(String relay, String time, String action, String seconds) {
        type("Relay (1 or 2)", relay); tap("Mon"); type("Time HH:MM:SS", time); type("Action", action); type("Pulse seconds", seconds);
    }
    @After public void end() { if (controller != null) controller.pause().stop().destroy(); System.clearProperty("timer.firmware"); System.clearProperty("timer.pin"); }

    @Test public void scanConnectsAndShowsTheFirmware() {
        connect();
        assertTrue(screen().contains("Firmware 0.5.19\n"));
    }
    @Test public void oldFirmwareIsRefused() {
        System.setProperty("timer.firmware", "0.5.16"); connect();
        assertTrue(screen().contains("Firmware 0.5.16 is too old. This app needs v0.5.17 or newer."));
        assertFalse(screen().contains("[Set clock]"));
    }
    @Test public void pairsThenAdds() {
        connect(); fill("1", "07:30:00", "pulse", "5"); tap("Add");
        assertTrue(screen().contains("Entry added.\n"));
        assertTrue(screen().contains("[Relay 1 · Mon · 07:30:00 · PULSE 5 s · enabled]"));
    }
    @Test public void showsEveryPageOfAProfile() {
        install(); timer.answer(6, "NEW=2,1,31,073000,0,5"); timer.answer(6, "NEW=2,2,96,180000,1,0");
        connect(); tap("Profile 2");
        assertTrue(screen().contains("[Relay 1 · Weekdays · 07:30:00 · PULSE 5 s · enabled]\n[Relay 2 · Weekends · 18:00:00 · ON · enabled]"));
    }
    @Test public void editDisablesAnEntry() {
        install(); timer.answer(6, "NEW=1,1,31,073000,0,5");
        connect(); tap("07:30:00"); tap("Enabled"); tap("Save");
        assertTrue(screen().contains("Entry saved.\n"));
        assertTrue(screen().contains("[Relay 1 · Weekdays · 07:30:00 · PULSE 5 s · disabled]"));
    }
    @Test public void conflictingAddShowsWhy() {
        install(); timer.answer(6, "NEW=1,1,31,073000,0,5");
        connect(); fill("1", "07:30:00", "on", ""); tap("Add");
        assertTrue(screen().contains(Protocol.error("ERR CONFLICT")));
    }
    @Test public void wrongPairingPinSendsNothing() {
        System.setProperty("timer.pin", "000000"); connect(); fill("1", "07:30:00", "pulse", "5"); tap("Add");
        assertTrue(screen().contains("Pairing was cancelled or the PIN was not accepted."));
        assertTrue(timer.answer(6, "LIST=1,0").contains("\"total\":0"));
    }
    @Test public void secondPairingRequestLeavesTheFirstOneWaiting() {
        System.setProperty("timer.pin", "000000"); connect(); List<String> seen = new ArrayList<>();
        BleClient client = new BleClient(controller.get(), controller.get());
        client.connect(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(TimerStandIn.ADDRESS)); TimerStandIn.settle();
        BleClient.Result into = new BleClient.Result() { @Override public void ok(String text) { seen.add(text); } @Override public void error(String message) { seen.add(message); } };
        client.ensureBonded(() -> seen.add("bonded"), into); client.ensureBonded(() -> seen.add("bonded"), into); TimerStandIn.settle(); client.shutdown();
        assertEquals(List.of("Wait for the current operation to finish.", "Pairing was cancelled or the PIN was not accepted. Try again and enter the 6-digit Bluetooth PIN from the timer's label."), seen);
    }
    @Test public void setsTheClockToThePhonesTime() {
        connect(); assertTrue(screen().contains("Clock: 2000-01-01"));
        tap("Set clock");
        assertTrue(screen().contains("Clock: " + LocalDate.now()));
    }
    @Test public void renamedRelayLabelsTheRows() {
        install(); timer.answer(6, "NEW=1,1,31,073000,0,5");
        connect(); type("Relay 1 name", "Pump"); tap("Rename relay 1");
        assertTrue(screen().contains("[Pump · Weekdays"));
    }
    @Test public void emptyNameIsNotSent() {
        connect(); type("Relay 1 name", ""); tap("Rename relay 1");
        assertTrue(screen().startsWith("----\nUse a name of 1–48 UTF-8 bytes.\n"));
    }
    @Test public void changedPasswordReplacesTheOldOne() {
        connect(); type("Current password", "timer1234"); type("New password", "newpass123"); tap("Change password");
        assertTrue(screen().contains("Password changed."));
        type("New password", "another123"); tap("Change password");
        assertTrue(screen().contains("The current password is not correct."));
        type("Current password", "newpass123"); tap("Change password");
        assertTrue(screen().contains("Password changed."));
    }
    @Test public void defaultPinIsRefusedBeforeSending() {
        connect(); type("Current password", "timer1234"); type("New PIN", "123456"); tap("Change PIN");
        assertTrue(screen().startsWith("----\nPlease choose a PIN other than 123456.\n"));
    }
    @Test public void firmwareWithoutSecurityChangeHidesIt() {
        System.setProperty("timer.firmware", "0.5.18"); connect();
        assertTrue(screen().contains("Firmware 0.5.18\n"));
        assertFalse(screen().contains("Change PIN"));
    }
}
