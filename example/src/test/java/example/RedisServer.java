/*
 * Launches redis-server as a child process on a free loopback port, with snapshots off and a fresh
 * temporary directory for its data and log. The constructor returns only once the port accepts
 * connections, and close stops the process and waits for it to exit.
 */
package example;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A redis-server of Debian's package on a free loopback port, stopped by its process. */
final class RedisServer implements AutoCloseable {
	/**
	 * A field initializer runs before the constructor body, so the port is known when the command
	 * line is built.
	 */
	final int port = freePort();
	private final Process process;

	RedisServer(String... options) throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("redis").toFile();
		// An empty --save turns off RDB snapshots; --dir puts files such as nodes.conf in the
		// temporary directory.
		List<String> command = new ArrayList<>(Arrays.asList("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--save", "", "--dir", dir.getPath()));
		command.addAll(Arrays.asList(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "redis.log")).start();
		// Retries the connect every 50 ms. It gives up after 101 attempts, or at once if the
		// process has died, and names the directory holding redis.log.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (i == 100 || !process.isAlive()) {
					throw new IllegalStateException("redis-server did not start, see " + dir, e);
				}
				Thread.sleep(50);
			}
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose; the socket is closed before returning so redis-server can
		// bind the port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		// Waiting for exit keeps one test class's server from still running when the next one
		// starts.
		process.waitFor();
	}
}
