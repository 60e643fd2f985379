/*
 * The start: runs the real MainActivity in Robolectric beside the stand-in timer, grants the
 * Bluetooth permissions, prints the screen, and then reads lines from standard input:
 * `tap <text on a button>`, `type <hint of a field> = <text>`, `wait <seconds>`. After each line it
 * runs the main looper and prints the screen again. Its helpers also drive the tests.
 */
package za.co.branevia.timer.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import za.co.branevia.timer.MainActivity;

@RunWith(RobolectricTestRunner.class) @Config(shadows = TimerStandIn.Bonding.class)
public class Launcher {
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws IOException {
        TimerStandIn timer = TimerStandIn.install(); ActivityController<MainActivity> controller = start();
        View root = controller.get().getWindow().getDecorView();
        System.out.println("Stand-in timer: firmware " + timer.firmware + ", password " + timer.password + ", PIN " + timer.pin);
        System.out.println(screen(root));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim(); if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String problem = null;
            if (line.startsWith("tap ")) problem = tap(root, line.substring(4).trim());
            else if (line.startsWith("type ") && line.contains(" = ")) problem = type(root, line.substring(5, line.indexOf(" = ")).trim(), line.substring(line.indexOf(" = ") + 3));
            else if (line.matches("wait \\d+")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(line.substring(5))));
            else problem = "Use: tap <text on a button>, type <hint of a field> = <text>, wait <seconds>";
            if (problem != null) System.out.println(problem);
            TimerStandIn.settle(); System.out.println(screen(root));
        }
        controller.pause().stop().destroy();
    }

    /** Grants the permissions and starts MainActivity, with the main looper run. */
    public static ActivityController<MainActivity> start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup(); TimerStandIn.settle(); return controller;
    }

    private static List<TextView> shown(View view, List<TextView> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), into);
        return into;
    }
    /** The button whose text is {@code text}, else the first that contains it. */
    private static TextView find(View root, String text, boolean field) {
        TextView partly = null;
        for (TextView view : shown(root, new ArrayList<>())) {
            if (!(field ? view instanceof EditText : view instanceof Button)) continue;
            String label = String.valueOf(field ? view.getHint() : view.getText());
            if (label.equals(text)) return view;
            if (partly == null && label.contains(text)) partly = view;
        }
        return partly;
    }
    /** Taps a button, then runs the main looper; returns a problem or null. */
    public static String tap(View root, String text) {
        TextView view = find(root, text, false); if (view == null) return "No button shows \"" + text + "\".";
        view.performClick(); TimerStandIn.settle(); return null;
    }
    public static String type(View root, String hint, String text) {
        TextView view = find(root, hint, true); if (view == null) return "No field has the hint \"" + hint + "\".";
        view.setText(text); return null;
    }
    /** The visible text, one view a line: buttons in brackets, fields as hint: text, passwords hidden. */
    public static String screen(View root) {
        StringBuilder out = new StringBuilder("----\n");
        for (TextView view : shown(root, new ArrayList<>())) {
            String text = view.getText().toString();
            boolean secret = (view.getInputType() & (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_NUMBER_VARIATION_PASSWORD)) != 0 && view instanceof EditText;
            if (view instanceof EditText) out.append(view.getHint()).append(": ").append(secret ? "*".repeat(text.length()) : text);
            else if (view instanceof CheckBox) out.append(((CheckBox) view).isChecked() ? "[x] " : "[ ] ").append(text);
            else if (view instanceof Button) out.append('[').append(text).append(']');
            else if (text.isEmpty()) continue; else out.append(text);
            out.append('\n');
        }
        return out.toString();
    }
}
