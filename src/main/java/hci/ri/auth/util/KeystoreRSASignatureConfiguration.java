/*
 * Supplies a pac4j RSA signature configuration whose key pair is read from a Java keystore during
 * initialisation. internalInit runs its steps in a fixed order: it reads the optional properties
 * file, opens the keystore, takes the public key from the alias's certificate, takes the private
 * key, and then lets the parent initialise. Each load step logs its exception and carries on. A
 * failed step therefore leaves its key or keystore unset for the steps after it.
 */
package hci.ri.auth.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

import org.pac4j.jwt.config.signature.RSASignatureConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * 
 * This class allows keystore configuration to be read from property file and keys from keystore
 *
 */
public class KeystoreRSASignatureConfiguration extends RSASignatureConfiguration{
/**
 * When this is set, the properties file replaces the alias, keystore path and both passwords given
 * through setters.
 */
private String propertiesPath; 
private String keystorePath; 
private String keystorePassword;
private String privateKeyPassword;
/**
 * Names the keystore entry that holds both the private key and the certificate whose public key is
 * used.
 */
private String alias; 
/**
 * Assigned only by loadKeystore; the key-loading steps read it.
 */
private KeyStore keystore; 

private static final Logger log= LoggerFactory.getLogger(KeystoreRSASignatureConfiguration.class);

	@Override
	protected void internalInit() {
		  // Must run first, because every later step reads the values this call may replace.
		  loadProperties();
		  loadKeystore();
		  loadPublicKey();
		  loadPrivateKey(); 
		  super.internalInit();
	}
	
	

	/**
	 * @return the propertiesPath
	 */
	public String getPropertiesPath() {
		return propertiesPath;
	}



	/**
	 * @param propertiesPath the propertiesPath to set
	 */
	public void setPropertiesPath(String propertiesPath) {
		this.propertiesPath = propertiesPath;
	}



	/**
	 * @return the keystorePath
	 */
	public String getKeystorePath() {
		return keystorePath;
	}



	/**
	 * @param keystorePath the keystorePath to set
	 */
	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}



	/**
	 * @return the keystorePassword
	 */
	public String getKeystorePassword() {
		return keystorePassword;
	}



	/**
	 * @param keystorePassword the keystorePassword to set
	 */
	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}



	/**
	 * @return the privateKeyPassword
	 */
	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}



	/**
	 * @param privateKeyPassword the privateKeyPassword to set
	 */
	public void setPrivateKeyPassword(String privateKeyPassword) {
		this.privateKeyPassword = privateKeyPassword;
	}



	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}



	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}



	private void loadProperties() {
		if(propertiesPath!=null){
		  try(FileInputStream in = new FileInputStream(new File(getPropertiesPath()))){
		        java.util.Properties props = new Properties(); 
		        props.load(in);
		        // getProperty returns null for an absent key, so a key missing from the file
		        // clears the value set earlier.
		        setAlias(props.getProperty("alias"));
		        setKeystorePath( props.getProperty("keystorePath") );
		        setKeystorePassword( props.getProperty("keystorePassword") );
		        setPrivateKeyPassword( props.getProperty("privateKeyPassword") );
		  }catch(Exception e){
			  log.error("Error loading properties", e);
		  }
		}	
	}
	
	//Public key is the certificate public key, not RSAPublicKeyImpl	
	private void loadPublicKey() {
		try{
			// The entry is read with the private key password; the public key is taken only when
			// that entry is a private key.
			Key key = keystore.getKey(alias, privateKeyPassword.toCharArray());
			if(key instanceof PrivateKey){
				Certificate cert = keystore.getCertificate(alias);
				// A certificate whose key is not RSA throws ClassCastException here, which is
				// caught and logged.
				setPublicKey( (RSAPublicKey)cert.getPublicKey() );
			}
		}catch(Exception e){
			log.error("Unable to get public key", e);
		}
	}
	
	private void loadPrivateKey() {
		try{
			Key key = keystore.getKey(alias, privateKeyPassword.toCharArray());
			// A private key of any type other than RSA is skipped without a log message.
			if(key instanceof RSAPrivateKey){
				setPrivateKey((RSAPrivateKey)key);
			}
		}catch(Exception e){
			log.error("Unable to get private key", e);
		}
	}
	
	private void loadKeystore() {
		// FileSystemResource treats keystorePath as a file-system path, not a classpath location.
		try(InputStream in = (new FileSystemResource(keystorePath)).getInputStream()){
			// Uses the JVM's default keystore type, so the file must be in that format.
			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(in,keystorePassword.toCharArray());
		}catch(Exception e){
			log.error("Error loading keystore", e);
		}
	}//end loadKeystore() 
}
