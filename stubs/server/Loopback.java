// Part of the local server stand-ins: the loopback ports are the machine's, so test JVMs that
// run side by side take turns: a server holds this file lock from its start to its stop.
package server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public final class Loopback {

    private static FileLock lock;
    private static int servers;

    private Loopback() {
    }

    /** Waits until no other process runs a server, then holds the ports for this one. */
    public static synchronized void take() throws IOException {
        if (servers++ == 0) {
            File file = new File(System.getProperty("java.io.tmpdir"), "ralderia-loopback.lock");
            lock = new RandomAccessFile(file, "rw").getChannel().lock();
        }
    }

    public static synchronized void give() {
        if (servers > 0 && --servers == 0) {
            try {
                lock.channel().close();
            } catch (IOException e) {
                // the lock goes with the process
            }
        }
    }
}
