import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet CMIDlet in MicroEmulator (headless) once per test JVM, and runs a test's body,
 * a static method of the test class, through the MIDlet's own class loader, so that the body sees
 * the game's classes, statics and resources as the running game does.
 */
public abstract class Harness {
    private static ClassLoader loader;

    private static synchronized ClassLoader boot() throws InterruptedException {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/rpg.jad",
                "--appclasspath", "target/test-classes", "CMIDlet"});
            for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return loader;
    }

    protected final void run(String body) throws Throwable {
        try {
            boot().loadClass(this.getClass().getName()).getMethod(body).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
