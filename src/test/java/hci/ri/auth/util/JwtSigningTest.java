/*
 * Checks that tokens made by TestJwtGenerator from a keystore properties file verify against that
 * keystore's public key and carry the subject, name and expiry. It also checks that JwtGenerator
 * throws TechnicalException when the profile lacks "sub" or when no private key could be loaded.
 */
package hci.ri.auth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;
import org.pac4j.core.exception.TechnicalException;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.jwt.profile.JwtProfile;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

public class JwtSigningTest {

	/**
	 * The properties path must be set before init, which loads the keys that the tests then read.
	 */
	private static KeystoreRSASignatureConfiguration configuration(String propertiesPath) {
		KeystoreRSASignatureConfiguration configuration = new KeystoreRSASignatureConfiguration();
		configuration.setPropertiesPath(propertiesPath);
		configuration.init();
		return configuration;
	}

	@Test
	public void testTokenIsSignedWithTheKeystoreKey() throws Exception {
		String properties = TestKeystore.signingProperties("target/jwt");
		long now = System.currentTimeMillis() / 1000;
		SignedJWT jwt = SignedJWT.parse(TestJwtGenerator.generateTestJwt("u1", "User One", properties, 5));

		assertTrue(jwt.verify(new RSASSAVerifier(configuration(properties).getPublicKey())));
		JWTClaimsSet claims = jwt.getJWTClaimsSet();
		assertEquals("u1", claims.getSubject());
		assertEquals("User One", claims.getClaim("name"));
		long exp = claims.getExpirationTime().getTime() / 1000;
		// The last argument 5 is expected to give a 300-second lifetime; the upper bound of now +
		// 302 allows for time passing and rounding between taking now and signing.
		assertTrue(exp >= now + 300 && exp <= now + 302);
	}

	@Test
	public void generationNeedsSubAndKeys() throws Exception {
		JwtProfile profile = new JwtProfile();
		profile.addAttribute("name", "No Sub");
		try {
			new JwtGenerator<CommonProfile>(configuration(TestKeystore.signingProperties("target/jwt"))).generate(profile);
			fail();
		} catch (TechnicalException expected) {
		}

		// This keystore path does not exist, yet init still succeeds and leaves the private key
		// null; once sub is added, the missing key alone makes generate throw.
		File missing = new File("target/jwt/missing-keystore.properties");
		TestKeystore.writeProperties(missing, "keystorePath", "target/jwt/no-such.p12", "keystorePassword", "changeit",
				"privateKeyPassword", "changeit", "alias", "jwt");
		KeystoreRSASignatureConfiguration configuration = configuration(missing.getPath());
		assertNull(configuration.getPrivateKey());
		profile.addAttribute("sub", "u1");
		try {
			new JwtGenerator<CommonProfile>(configuration).generate(profile);
			fail();
		} catch (TechnicalException expected) {
		}
	}
}
