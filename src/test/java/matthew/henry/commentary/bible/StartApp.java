package matthew.henry.commentary.bible;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

/** Starts the app inside Robolectric (its host here) and prints its first screen: see README. */
public final class StartApp {
    /**
     * Runs only AppLauncher.launch. The exit status is 0 only when it passed, so a script can
     * check it.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
