/*
 * Contract the realms and authorizer rely on: checking a user against an application, building
 * Shiro authentication info, and resolving roles and user ids. It also gives a static helper that
 * reads the current user from the Shiro subject.
 */
package hci.ri.auth.service;

import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.subject.PrincipalCollection;

public interface UserService {

    /**
     * Profile attribute name that ValidUserAuthorizer looks for.
     */
    public static final String VALID_USER = "valid-hci-ri-auth-user";

    public boolean isValidUser(String username, String applicationName);

    public AuthenticationInfo getAuthenticationInfo(String username, String realmName);

    public Set<String> getRoles(PrincipalCollection pc, String applicationName);

    public Integer getIdUser(PrincipalCollection pc);

    /**
     * These defaults return null unless an implementation overrides them.
     */
    public default Integer getIdUser() {
        return null;
    }

    public default String getUserLogin() {
        return null;
    }

    /**
     * Returns the first principal of the current subject assignable to clazz, or null when the
     * subject or its principals are absent or none match.
     */
    public static <T> T getUser(Class<T> clazz) {

        T user = null;

        if ((SecurityUtils.getSubject() != null) && (SecurityUtils.getSubject().getPrincipals() != null)) {
            user = SecurityUtils.getSubject().getPrincipals().oneByType(clazz);
        }

        return user;
    }

}
