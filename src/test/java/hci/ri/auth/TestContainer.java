/*
 * Starts one Weld SE container lazily for every test and hands out beans from it. bindSubject
 * binds to the current thread a Shiro subject marked authenticated, whose principals come from
 * UserService.getAuthenticationInfo for that login.
 */
package hci.ri.auth;

import hci.ri.auth.service.UserService;
import hci.ri.auth.stubs.SessionContextResourceServices;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * The Weld SE container that the tests share, and a subject bound to the thread as ShiroFilter
 * binds it.
 */
public final class TestContainer {

	private static WeldContainer container;

	/**
	 * Synchronized so two first calls cannot both start a container; the security manager is set
	 * before Weld starts.
	 */
	public static synchronized <T> T get(Class<T> type) {
		if (container == null) {
			SecurityUtils.setSecurityManager(new DefaultSecurityManager());
			container = new Weld().addServices(new SessionContextResourceServices()).initialize();
		}
		return container.instance().select(type).get();
	}

	public static void bindSubject(String userLogin) {
		Subject subject = new Subject.Builder()
				.principals(get(UserService.class).getAuthenticationInfo(userLogin, "test").getPrincipals())
				.authenticated(true)
				.buildSubject();
		ThreadContext.bind(subject);
	}
}
