/*
 * Shiro LDAP realm whose settings come from a properties file and whose account data comes from a
 * UserService. Calling setConfigFile reads /properties/<name> and copies each entry onto this
 * realm's bean properties by name. The inherited LDAP flow binds with the DN built by getUserDn.
 * It then calls createAuthenticationInfo, which returns the UserService's info only for users it
 * reports valid for applicationName. When the DN prefix is not exactly "cn=", the DN is found by a
 * directory search instead of a template.
 */
package hci.ri.auth.security;

import hci.ri.auth.service.UserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import lombok.Setter;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.ldap.DefaultLdapRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapPropertyFileAuthcRealm extends DefaultLdapRealm {

	private static final Logger log = LoggerFactory.getLogger(LdapPropertyFileAuthcRealm.class);
	
    @Setter
    private UserService userService;

    @Setter
    private String applicationName;

    private String ldapConfigFile;

    /**
     * Loading runs inside the setter, so the file's values are applied at the moment this is set
     * and any setter called later can overwrite them.
     */
    public void setConfigFile(String configFile) { 
        ldapConfigFile = configFile;
        initConfig();
    }
    
    private void initConfig() {
    	Properties properties = null;
    	
        if (ldapConfigFile != null) {
            try {
                // The path is absolute, so the file is looked up under /properties whatever the
                // working directory is.
                File file = new File("/properties/" + ldapConfigFile);
                if (!file.exists()) {
                    log.warn("File /properties/" + ldapConfigFile + " not found.");
                }
                
                // A missing file still reaches here; the resulting exception is logged below,
                // leaving the realm with its existing settings.
                properties = loadFromFile(file);
                
                // Each key must name a writable property of this realm, such as one inherited from
                // the LDAP realm. An unknown key makes PropertyUtils throw, which ends the loop,
                // keeping entries already applied and dropping the rest.
                Enumeration<String> propertyNames = (Enumeration<String>) properties.propertyNames();

                while (propertyNames.hasMoreElements()) {
                    String propertyName = propertyNames.nextElement();
                    PropertyUtils.setProperty(this, propertyName, properties.getProperty(propertyName));
                }
            } catch (Exception e) { 			
                log.error("Error loading /properties/" + ldapConfigFile, e);
            }
        }
    }

    /**
     * try-with-resources closes the stream even when load fails; a missing file surfaces here as
     * FileNotFoundException.
     */
    Properties loadFromFile(File file) throws FileNotFoundException, IOException {
    	Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(file)) {
            props.load(fis);
        }
        return props;
    }
    
    @Override
    protected AuthenticationInfo createAuthenticationInfo(AuthenticationToken token, Object ldapPrincipal, Object ldapCredentials, LdapContext ldapContext) throws NamingException {

    	AuthenticationInfo info = null;
    	
        log.info("createAuthenticationInfo: " + getName());
        log.warn(token.getPrincipal().toString());
        
        // Other token types throw ClassCastException here, outside the try below.
        UsernamePasswordToken upToken = (UsernamePasswordToken) token;

        try {
            // Returns null, meaning no account, when userService is unset, the user is not valid
            // for applicationName, or the lookup throws; passing getName() ties the returned info
            // to this realm.
            if ((userService != null) && userService.isValidUser(upToken.getPrincipal().toString(), applicationName)) {

                info = userService.getAuthenticationInfo(upToken.getPrincipal().toString(), getName());

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }

        return info;
    }
    
    @Override
	protected String getUserDn(String principal) throws IllegalArgumentException, IllegalStateException {

		String prefix = getUserDnPrefix();
		String suffix = getUserDnSuffix();

		// Any other prefix is used as a search attribute, e.g. prefix "sAMAccountName=", principal
		// "jdoe", suffix ",ou=users,dc=ex,dc=com": if the search finds "cn=John Doe,ou=staff", the
		// DN is "cn=John Doe,ou=staff,ou=users,dc=ex,dc=com".
		if( !prefix.equals( "cn=" )) { 
			//siamo in samAccountName 
			principal = findCnForSAMAccountName(principal, prefix, suffix);
			return principal + suffix;
		}
		else {
			//siamo in cn
			return super.getUserDn(principal);
		}
	}	
	
	private String findCnForSAMAccountName(String principal, String prefix, String ldapSearchBase) {

		DirContext ctx = null;
		NamingEnumeration<SearchResult> ne = null;
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		// The suffix carries a leading comma so it can be appended to a name, but a search base
		// must not start with one.
		if( ldapSearchBase.startsWith(",") )
			ldapSearchBase = ldapSearchBase.substring(1);		
		
		try {
			// The search runs with the realm's system connection, not with the user's credentials.
			ctx = getContextFactory().getSystemLdapContext();

			// il principal viene passato come argomento del filtro, così viene fatto l'escape
			String searchString = prefix + "{0}";
			
			// Passing the principal as filter argument {0} lets JNDI escape filter special
			// characters in it.
			ne = ctx.search(ldapSearchBase, searchString, new Object[] { principal }, ctls);

			// Lettura del solo primo record trovato  (se ce n'è più di uno è un errore della struttura LDAP)
			if(ne.hasMoreElements()) {
				SearchResult sr = ne.next();
				// The result name is relative to the search base, which is why getUserDn appends
				// the suffix to it.
				return sr.getName();
			}	
		}
		catch (NamingException ex) {
		}
		finally {
			// Both are closed on every path, and close failures are ignored so they cannot replace
			// the returned value.
			try {
				if (ne != null) {
					ne.close();
				}
				if (ctx != null) {
					ctx.close();
				}
			} catch (NamingException ex) {
			}
		}
		
		// With no match or a failed search, the principal comes back unchanged, so getUserDn
		// yields principal + suffix.
		return principal;
	}    
}
