import java.util.ArrayList;
import java.util.List;

import jdk.jfr.consumer.RecordedFrame;
import jdk.jfr.consumer.RecordingStream;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts MicroEmulator's headless 240x320 device in-process, once per test JVM, so MIDP classes
 * work in tests; startGame also starts the game's MIDlet on it, as the start command does.
 */
final class Emulator {
    static Common common;

    /**
     * Exceptions thrown by the game's own code, as "Class.method:line ExceptionClass". A frame's
     * exception is caught and drawn by renderFrame and the loop goes on, so tests look here.
     */
    static final List<String> errors = new ArrayList<String>();

    static synchronized Common start() throws Exception {
        if (common == null) {
            RecordingStream recording = new RecordingStream();
            recording.enable("jdk.JavaExceptionThrow").withStackTrace();
            recording.onEvent("jdk.JavaExceptionThrow", event -> {
                for (RecordedFrame frame : event.getStackTrace().getFrames()) {
                    String type = frame.getMethod().getType().getName();
                    if (type.endsWith("Test") || type.equals("Emulator")) {
                        return;
                    }
                    if (type.indexOf('.') < 0) {
                        synchronized (errors) {
                            errors.add(type + "." + frame.getMethod().getName() + ":" + frame.getLineNumber() + " "
                                    + event.getClass("thrownClass").getName());
                        }
                        return;
                    }
                    if (!type.startsWith("java.") && !type.startsWith("jdk.")) {
                        return;
                    }
                }
            });
            recording.startAsync();
            System.setProperty("java.awt.headless", "true");
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
            List<String> args = new ArrayList<String>();
            args.add("--appclassloader");
            args.add("system");
            args.add("--rms");
            args.add("memory");
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            args.add("GloftASP4");
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        return common;
    }

    /** Starts the MIDlet and returns its canvas once the game thread runs. */
    static synchronized GameView startGame() throws Exception {
        if (GloftASP4.canvas == null) {
            start().initMIDlet(true);
            for (int i = 0; i < 500 && GloftASP4.canvas == null; i++) {
                Thread.sleep(10);
            }
        }
        return GloftASP4.canvas;
    }

    /** Fails with the game's exceptions recorded so far, if any. */
    static void assertNoGameErrors() {
        synchronized (errors) {
            if (!errors.isEmpty()) {
                throw new AssertionError("the game threw: " + errors);
            }
        }
    }

    /** Whether GameView's loop still runs: it ends when a frame throws or the game exits. */
    static boolean gameRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameView") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until GameView's state is the given one; false when the time runs out. */
    static boolean waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (GameView.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameView.state == state;
    }

    /** Presses and releases a key as the device does, with time for the loop to see both. */
    static void press(int key) throws InterruptedException {
        GloftASP4.canvas.keyPressed(key);
        Thread.sleep(150);
        GloftASP4.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    /** Touches the screen at (x, y) and lifts the finger there. */
    static void tap(int x, int y) throws InterruptedException {
        GloftASP4.canvas.pointerPressed(x, y);
        Thread.sleep(150);
        GloftASP4.canvas.pointerReleased(x, y);
        Thread.sleep(150);
    }
}
