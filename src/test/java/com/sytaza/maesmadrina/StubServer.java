/*
 * Starts the Python stub server once per JVM and waits until its port takes connections. start is
 * synchronized and launches nothing if a process is already held or something already answers on
 * the port. A shutdown hook destroys the process. Startup polls up to 100 × 100 ms and fails at
 * once if the process exits.
 */
package com.sytaza.maesmadrina;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Runs stubs/stream_server.py on localhost:8765 for tests. */
final class StubServer {

    static final int PORT = 8765;
    private static Process process;

    static synchronized void start() throws Exception {
        if (process != null || answers()) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/stream_server.py", "--port", String.valueOf(PORT))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            if (!started.isAlive()) {
                throw new IOException("stream server exited with " + started.exitValue());
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
