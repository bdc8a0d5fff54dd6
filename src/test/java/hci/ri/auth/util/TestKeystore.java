/*
 * Creates, once per directory, a PKCS12 keystore holding a 2048-bit RSA key pair under alias jwt
 * by running the current JDK's keytool. It then writes the signing properties that name that
 * keystore; writeProperties is used by the other tests as well.
 */
package hci.ri.auth.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A keystore made with the JDK's keytool, and the signing properties file that names it.
 */
public final class TestKeystore {

	/**
	 * Synchronized so that concurrent callers do not run keytool twice on one directory; the
	 * properties file is written only after keytool exits with 0, so its existence marks a
	 * finished keystore.
	 */
	public static synchronized String signingProperties(String dir) throws Exception {
		File properties = new File(dir, "signing.properties");
		if (!properties.exists()) {
			File keystore = new File(dir, "keystore.p12").getAbsoluteFile();
			keystore.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "jwt", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-validity", "2",
					"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit",
					"-keypass", "changeit").inheritIO().start();
			assertEquals(0, keytool.waitFor());
			writeProperties(properties, "keystorePath", keystore.getPath(), "keystorePassword", "changeit",
					"privateKeyPassword", "changeit", "alias", "jwt");
		}
		return properties.getPath();
	}

	/**
	 * Writes a properties file from key and value pairs.
	 */
	public static void writeProperties(File file, String... keysAndValues) throws Exception {
		Properties values = new Properties();
		// Entries come in key, value order; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			values.store(out, null);
		}
	}
}
