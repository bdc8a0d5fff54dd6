/*
 * Generates a signed JWT for local debugging. It reads keystore settings from a properties file
 * into a KeystoreRSASignatureConfiguration, builds a JwtProfile with sub, name and exp, and signs
 * it with the local JwtGenerator.
 */
package hci.ri.auth.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.pac4j.core.profile.CommonProfile;
import org.pac4j.jwt.profile.JwtProfile;

/**
 * Useful for debugging and generating JWTs against local environment
 * 
 *
 */
public class TestJwtGenerator {

	public static String generateTestJwt(String userName, String displayName, String pathToSigningProperties){
		// Default lifetime is one minute.
		return generateTestJwt(userName,displayName, pathToSigningProperties,1);
	}
	
	public  static String generateTestJwt(String userName, String displayName, String pathToSigningProperties, int minutesToExpiry){
		KeystoreRSASignatureConfiguration sigConfig = getKeystoreSigningConfig(pathToSigningProperties);
		
		JwtProfile profile = new JwtProfile();
		profile.addAttribute("sub", userName);
		profile.addAttribute("name", displayName);
		// exp is in seconds since the epoch. For example, with the time at 1,000,000 s and
		// minutesToExpiry 5, exp is 1,000,000 + 300 = 1,000,300.
		Long seconds = System.currentTimeMillis()/1000;
		seconds = seconds + 60*minutesToExpiry; //want it to be valid for just a bit of time, mins indicated in method
		profile.addAttribute("exp", seconds);
		
		// The generator's verifyProfile requires "sub", which is set above.
		JwtGenerator<CommonProfile> generator = new JwtGenerator<CommonProfile>(sigConfig); 
		
		return generator.generate(profile);
		
	}
	
	
	
	private static KeystoreRSASignatureConfiguration getKeystoreSigningConfig(String pathToSigningProperties){
		  KeystoreRSASignatureConfiguration sigConfig = new KeystoreRSASignatureConfiguration();
		  
	        InputStream input = null;
	     
	        try {
	     
	            input = new FileInputStream(pathToSigningProperties);
	     
	            // load a properties file
	            Properties properties = new Properties();
	            properties.load(input);

	            // The values are set directly and propertiesPath stays null, so the
	            // configuration's own loadProperties step keeps them.
	            sigConfig.setKeystorePath( properties.getProperty("keystorePath") );
	            sigConfig.setKeystorePassword( properties.getProperty("keystorePassword") );
	            sigConfig.setPrivateKeyPassword( properties.getProperty("privateKeyPassword") );
	            sigConfig.setAlias( properties.getProperty("alias") );
	     
	        } catch (IOException ex) {
	            // Wraps the IOException unchecked so the public methods declare no checked
	            // exceptions.
	            throw new UncheckedIOException(ex);
	        } finally {
	            if (input != null) {
	                try {
	                    // A failure while closing is ignored, because the settings have already
	                    // been read.
	                    input.close();
	                } catch (IOException e) {
	                }
	            }
	        }
	        return sigConfig;
	}
	
	public static void main(String[] args) {
		System.out.println( generateTestJwt("u0000000", "Test User", "C:/properties/auth/signing.properties") );
	}
}
