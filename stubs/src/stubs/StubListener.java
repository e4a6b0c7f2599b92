// Stand-in support: a JUnit 4 RunListener (registered with surefire) that runs the local stand-in server
// (StubServer) in a child JVM of its own. In the test JVM itself its HTTPS side would share the JCA providers
// that Robolectric installs (Conscrypt), and its handshakes hang there.
package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception { startProcess(); }

    /** Starts StubServer in a child JVM unless something already answers on 127.0.0.1:443; waits until it does. */
    public static synchronized void startProcess() throws Exception {
        if (answers()) return;
        String cp = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "-Dstubs.dir=" + System.getProperty("stubs.dir", "stubs"), "-Dstubs.apk=" + System.getProperty("stubs.apk", ""),
                "stubs.StubServer").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("java.io.tmpdir"), "stubs.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 200 && !answers(); i++) Thread.sleep(100);
        if (!answers()) throw new IllegalStateException("stub server did not start");
    }

    private static boolean answers() {
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", 443), 500); return true; } catch (Exception e) { return false; }
    }
}
