/*
 * Starts StandInServer in a separate JVM from compiled classes and waits until its output contains
 * READY. A synchronized static flag limits this to one start per test JVM. A test connection on
 * port 443 skips the start when a server already answers.
 */
package edu.evbetra.wrongbook;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the stand-in server (stubs/server) once per test JVM as its own process, unless one already
 * answers at the app's host; the app reaches it through the JVM hosts file.
 */
public final class StandIn {
    /**
     * Set once a server is known to answer; it is read and written only under the class lock.
     */
    private static boolean started;

    public static synchronized void ensureRunning() throws Exception {
        if (started || listening()) {
            started = true;
            return;
        }
        // The system property stub.server.out can move the build output; each start gets a new
        // temporary data directory, so stored data never carries over.
        File out = new File(System.getProperty("stub.server.out", "stubs/server/target"));
        File data = Files.createTempDirectory("stand-in").toFile();
        Process process = new ProcessBuilder("java", "-cp", new File(out, "classes").getPath(), "StandInServer",
                "--keystore", new File(out, "server.p12").getPath(), "--storepass", "changeit",
                "--questions", "stubs/server/questions.tsv", "--data-dir", data.getPath(),
                "--latest-name", "1.0", "--latest-version", "1")
                .redirectErrorStream(true).start();
        // The child process is destroyed when the test JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Output before READY is echoed with a prefix; a null line means the stream ended, so the
        // process exited without becoming ready.
        while ((line = reader.readLine()) != null && !line.contains("READY")) {
            System.out.println("[stand-in] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("stand-in server did not start");
        }
        // Keeps draining the output on another thread after READY, so the server does not block on
        // a full pipe.
        new Thread(() -> reader.lines().forEach(l -> System.out.println("[stand-in] " + l))).start();
        started = true;
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("www.service.example", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
