package hci.ri.auth.permission;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.PermissionResolver;

public class AuthModelPermissionResolver implements PermissionResolver {

	/**
	 * Creates a AuthModelPermission instance using the specified String 
	 * as the constructor argument.
	 * 
	 * @see org.apache.shiro.authz.permission.PermissionResolver#resolvePermission(java.lang.String)
	 */
	@Override
	public Permission resolvePermission(String permissionString) {
		// Every permission string in the realm is read as an AuthModelPermission, so strings that
		// do not match its layout throw IllegalArgumentException.
		return new AuthModelPermission(permissionString);
	}
}
