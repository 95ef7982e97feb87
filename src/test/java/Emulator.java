import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts MicroEmulator's headless 240x320 device once, so MIDP classes work in tests. */
final class Emulator {
    static Common common;

    static synchronized Common start() throws Exception {
        if (common == null) {
            System.setProperty("java.awt.headless", "true");
            java.lang.reflect.Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        return common;
    }
}
