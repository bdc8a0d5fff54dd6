/*
 * Shiro realm that answers authorization questions from two injected services. Roles come from the
 * UserService for the configured application name. Checks on AuthModelPermission objects are
 * delegated to the AuthModelPermissionService. The services and application name are set through
 * setters; if a service is missing, the realm yields no roles or denied permissions instead of an
 * error. The list, all and check variants each loop over the single-permission check.
 */
package hci.ri.auth.security;

import hci.ri.auth.permission.AuthModelPermission;
import hci.ri.auth.permission.AuthModelPermissionResolver;
import hci.ri.auth.service.AuthModelPermissionService;
import hci.ri.auth.service.UserService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthModelAuthzRealm extends AuthorizingRealm
{

	protected static final Logger log = LoggerFactory.getLogger(AuthModelAuthzRealm.class);

	/**
	 * Created by default so the realm works without configuration; setPermissionResolver replaces
	 * it.
	 */
	protected AuthModelPermissionResolver permissionResolver = new AuthModelPermissionResolver();
	protected UserService userService;
	protected AuthModelPermissionService authModelPermissionService;

	protected String applicationName;

	public void setUserService(UserService userService)
	{
		this.userService = userService;
	}

	public void setAuthModelPermissionService(AuthModelPermissionService authModelPermissionService)
	{
		this.authModelPermissionService = authModelPermissionService;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	@Override
	public AuthModelPermissionResolver getPermissionResolver()
	{
		return permissionResolver;
	}

	/**
	 * Sets the PermissionResolver used to resolve Permission strings
	 * 
	 * @param permissionResolver
	 */
	public void setPermissionResolver(AuthModelPermissionResolver permissionResolver)
	{
		this.permissionResolver = permissionResolver;
	}

	/**
	 * Roles are looked up for the whole principal collection within applicationName; with no
	 * UserService the info has no roles, so hasRole returns false for every identifier.
	 */
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals)
	{
		SimpleAuthorizationInfo authorizationInfo = new SimpleAuthorizationInfo();
		if (userService != null)
		{
			Set<String> roles = userService.getRoles(principals, applicationName);
			authorizationInfo.setRoles(roles);
		}

		return authorizationInfo;
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException
	{
		// Returning null tells Shiro this realm has no account for the token, so it authenticates
		// nothing itself; the pac4j subclass overrides this.
		return null;
	}

	@Override
	public boolean isPermitted(PrincipalCollection principals, Permission permission)
	{
		// Denied by default: only AuthModelPermission instances are evaluated, only when the
		// permission service is set, and the principals are not passed to the service.
		boolean permitted = false;
		if (permission instanceof AuthModelPermission && authModelPermissionService != null)
		{
			AuthModelPermission authModelPermission = (AuthModelPermission) permission;

			permitted = authModelPermissionService.hasPermission(authModelPermission);
		}

		return permitted;
	}

	protected boolean hasRole(String roleIdentifier, AuthorizationInfo info)
	{
		if (info != null && info.getRoles() != null)
		{
			// Example: identifier ADMIN matches only a role equal to ADMIN, while identifier
			// ADMIN:5 matches ADMIN:5 and ADMIN:5:x but not ADMIN:50, because the prefix test
			// appends a colon.
			if (!roleIdentifier.contains(":"))
			{ // There should be ":" only if it is a role in a context (such as a Site Id)
				if (info.getRoles().contains(roleIdentifier))
				{ // simple comparison
					return true;
				}
			}
			else
			{ // doing "startwith"
				for (String role : info.getRoles())
				{
					if (role.equals(roleIdentifier) || role.startsWith(roleIdentifier + ":"))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public boolean[] isPermitted(PrincipalCollection subjectPrincipal, List<Permission> permissions)
	{
		boolean[] result;
		// A null or empty list yields a zero-length array; otherwise result[i] holds the answer
		// for the i-th permission in iteration order.
		if (permissions != null && !permissions.isEmpty())
		{
			int size = permissions.size();
			result = new boolean[size];
			int i = 0;
			for (Permission p : permissions)
			{
				result[i++] = isPermitted(subjectPrincipal, p);
			}
		}
		else
		{
			result = new boolean[0];
		}

		return result;
	}

	public boolean isPermittedAll(PrincipalCollection subjectPrincipal, Collection<Permission> permissions)
	{
		// Stops at the first denied permission; a null or empty collection counts as fully
		// permitted and returns true.
		if (permissions != null && !permissions.isEmpty())
		{
			for (Permission p : permissions)
			{
				if (!isPermitted(subjectPrincipal, p))
				{
					return false;
				}
			}
		}
		return true;
	}

	public void checkPermission(PrincipalCollection subjectPrincipal, Permission permission) throws AuthorizationException
	{
		// Throws UnauthorizedException instead of returning false, so callers can use it as a
		// guard.
		if (!isPermitted(subjectPrincipal, permission))
		{
			String msg = "User is not permitted [" + permission + "]";
			throw new UnauthorizedException(msg);
		}
	}

	public void checkPermissions(PrincipalCollection principals, Collection<Permission> permissions) throws AuthorizationException
	{
		// Checks in order and aborts with the first failing permission's exception; a null
		// collection passes.
		if (permissions != null)
		{
			for (Permission permission : permissions)
			{
				checkPermission(principals, permission);
			}
		}
	}

}
