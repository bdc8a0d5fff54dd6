/*
 * Shiro realm that authenticates without LDAP: a username token is accepted only when userService
 * reports the user valid for applicationName. The AuthenticationInfo it then builds is what Shiro
 * checks the submitted credentials against.
 */
package hci.ri.auth.security;

import hci.ri.auth.service.UserService;

import lombok.Setter;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAuthcRealm extends AuthenticatingRealm {

	@Setter
	private UserService userService;  	
	
	@Setter
	private String applicationName;
	
	private static final Logger log = LoggerFactory.getLogger(LocalAuthcRealm.class);
	
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {

		AuthenticationInfo info = null;
		
		log.debug("doGetAuthenticationInfo: " + getName());
		log.debug(token.getPrincipal().toString());
		
		try {
			UsernamePasswordToken upToken = (UsernamePasswordToken) token;

			// Returning null tells Shiro this realm has no account for the user.
			if ((userService == null) || (!userService.isValidUser(upToken.getPrincipal().toString(), applicationName))) {
				return null;
			}

			info = userService.getAuthenticationInfo(upToken.getPrincipal().toString(), getName());

			return info;
		}
		catch (Exception e) {
			log.error("Error", e);
		}

		return null;
	}
}
