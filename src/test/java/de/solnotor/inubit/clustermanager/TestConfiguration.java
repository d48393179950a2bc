package de.solnotor.inubit.clustermanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Writes the README's example configuration with some values replaced (null removes a key).
 */
final class TestConfiguration {

	/**
	 * Reads cluster.properties from the working directory and applies the arguments as key/value
	 * pairs, so an odd number of arguments throws ArrayIndexOutOfBoundsException.
	 */
	static File write(Path folder, String... keysAndValues) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(Path.of("cluster.properties"))) {
			properties.load(in);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (null == keysAndValues[i + 1]) {
				properties.remove(keysAndValues[i]);
			} else {
				properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		// Always the same name, so a second call in the same folder overwrites the first file.
		File file = folder.resolve("cluster.properties").toFile();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
		return file;
	}

	/**
	 * The socket is closed before returning, so the port is free but not reserved for the caller.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
