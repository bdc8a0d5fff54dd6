/*
 * Extends pac4j's SAML2 client configuration so the keystore path and passwords can be read from a
 * properties file just before the parent initialises.
 */
package hci.ri.auth.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Reads keystore and private key passwords in from a property file
 *
 */
public class SAML2ClientConfiguration extends org.pac4j.saml.client.SAML2ClientConfiguration {
private static final Logger log= LoggerFactory.getLogger(SAML2ClientConfiguration.class);

	/**
	 * Optional; when null, the values set directly on the parent are used.
	 */
	private String propertiesPath;
	
	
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

	@Override
	protected void internalInit() {
		// Runs before super.internalInit so the parent sees the values from the file.
		loadProperties();
		super.internalInit();
	}
	
	
	private void loadProperties() {
		if(propertiesPath!=null){
		  try(FileInputStream in = new FileInputStream(new File(getPropertiesPath()))){
		        java.util.Properties props = new Properties(); 
		        props.load(in);
		        // A key absent from the file sets that value to null, replacing any earlier one.
		        setKeystorePath( props.getProperty("keystorePath") );
		        setKeystorePassword( props.getProperty("keystorePassword") );
		        setPrivateKeyPassword( props.getProperty("privateKeyPassword") );
		  }catch(Exception e){
			  log.error("Error loading properties", e);
		  }
		}	
	}
	
	

}
