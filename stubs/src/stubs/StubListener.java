// Stand-in support: a JUnit 4 RunListener (registered with surefire) that starts the local stand-in
// server (StubServer) in the plain test JVM, outside Robolectric's sandbox class loader.
package stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubListener extends RunListener {
    @Override
    public void testRunStarted(Description description) { StubServer.start(); }

    @Override
    public void testStarted(Description description) { StubServer.start(); }
}
