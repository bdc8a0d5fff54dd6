/*
 * Shows that SAML2ClientConfiguration.init takes the keystore path and passwords from the
 * properties file, overriding a password set beforehand, and creates the keystore at that path.
 */
package hci.ri.auth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SAML2ClientConfigurationTest {

	@Test
	public void keystoreSettingsComeFromThePropertiesFile() throws Exception {
		File dir = new File("target/saml");
		dir.mkdirs();
		File keystore = new File(dir, "saml-keystore.jks");
		// Deleting any keystore left by an earlier run makes the exists check at the end prove
		// that init created it.
		keystore.delete();
		File properties = new File(dir, "saml.properties");
		TestKeystore.writeProperties(properties, "keystorePath", keystore.getPath(), "keystorePassword", "storepw",
				"privateKeyPassword", "keypw");

		SAML2ClientConfiguration configuration = new SAML2ClientConfiguration();
		configuration.setKeystorePassword("before");
		configuration.setIdentityProviderMetadataPath(new File(dir, "idp-metadata.xml").getPath());
		configuration.setPropertiesPath(properties.getPath());
		configuration.init();

		assertEquals("storepw", configuration.getKeystorePassword());
		assertEquals("keypw", configuration.getPrivateKeyPassword());
		assertEquals(keystore.getAbsoluteFile(), configuration.getKeystoreResource().getFile().getAbsoluteFile());
		assertTrue(keystore.exists());
	}
}
