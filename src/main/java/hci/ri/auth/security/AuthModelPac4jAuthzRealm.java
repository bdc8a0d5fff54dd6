/*
 * Realm that authenticates pac4j tokens on top of the base authorization logic. Credentials are
 * not matched, since the token already carries the user profiles. The account is loaded from the
 * UserService by a user name derived from the principal's profile, and the profiles are attached
 * as an extra principal. Roles are looked up only when the principal collection holds such a
 * Pac4jPrincipal.
 */
package hci.ri.auth.security;

import hci.ri.auth.service.UserService;

import io.buji.pac4j.subject.Pac4jPrincipal;
import io.buji.pac4j.token.Pac4jToken;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.jwt.profile.JwtProfile;

public class AuthModelPac4jAuthzRealm extends AuthModelAuthzRealm
{

	public AuthModelPac4jAuthzRealm()
	{
		// Restricting the token class makes Shiro pass only Pac4jToken instances here, which the
		// cast in doGetAuthenticationInfo relies on.
		setAuthenticationTokenClass(Pac4jToken.class);
		setCredentialsMatcher(new AllowAllCredentialsMatcher());
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken authenticationToken) throws AuthenticationException
	{
		Pac4jToken token = (Pac4jToken)authenticationToken;
		
		// get user profiles
		LinkedHashMap<String, CommonProfile> profiles = token.getProfiles();
		// Wrapping the profiles lets them be added next to the principals from the UserService, so
		// doGetAuthorizationInfo can later find them by type.
		final Pac4jPrincipal pac4jPrincipal = new Pac4jPrincipal(profiles);
		
		// Stays null when no UserService is set, which Shiro treats as no account found.
		AuthenticationInfo authInfo = null;
		
		// check if the user is valid
		if (userService != null)
		{
			// get user (using "login", fails if user does not exist or user is not active)
			authInfo = userService.getAuthenticationInfo( getUserName(pac4jPrincipal.getProfile()), getName() );
			
			// add more managed principals: Pac4jPrincipal
			((SimplePrincipalCollection)authInfo.getPrincipals()).add(pac4jPrincipal, getName());
			
            // flag the user if is valid or not
			if (userService.isValidUser( getUserName(pac4jPrincipal.getProfile()), applicationName ))
			{
				// The attribute is added only for valid users; its absence is what marks the
				// others.
				pac4jPrincipal.getProfile().addAttribute(UserService.VALID_USER, true);
			}
		}
		
		return authInfo;
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)
	{
		SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
		final Pac4jPrincipal principal = principals.oneByType(Pac4jPrincipal.class);
		if (principal != null && userService != null)
		{
			
			Set<String> roles = userService.getRoles(principals, applicationName );
			authorizationInfo.setRoles(roles);

		}
		return authorizationInfo;
	}

	private String getUserName(CommonProfile profile)
	{
		// Fallback order: the profile user name, then the uid attribute, then the profile id for
		// JWT profiles, otherwise null. For uid, a one-element collection yields that element and
		// any other value yields its string form.
		String userName = profile.getUsername();
		if (userName==null)
		{
			Object attribute = profile.getAttribute("uid");
			if ((attribute instanceof Collection) && (((Collection)attribute).size()==1))
			{
				userName = ((Collection)attribute).iterator().next().toString();
			}
			else if (attribute != null)
			{
				userName = attribute.toString();
			}
			else
			{
				if (profile instanceof JwtProfile)
				{
					userName = profile.getId();
				}
				
			}
		}
		return userName;
	}
}
