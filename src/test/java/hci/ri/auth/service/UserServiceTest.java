/*
 * Exercises the UserService taken from TestContainer against the test permission data. It covers
 * which logins pass isValidUser for which application, what getAuthenticationInfo and getRoles
 * return, and how getIdUser and getUserLogin follow the Shiro subject bound to the thread. It also
 * checks that a @Secured, @Transactional bean sees @appUser set only while its outermost call
 * runs.
 */
package hci.ri.auth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hci.ri.auth.TestContainer;
import hci.ri.auth.annotation.AuthDatasource;
import hci.ri.auth.annotation.Secured;
import hci.ri.auth.model.User;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.util.ThreadContext;
import org.hibernate.Session;
import org.junit.After;
import org.junit.Test;

public class UserServiceTest {

	/**
	 * JUnit 4 makes a new instance for each test method, so each test fetches the service from the
	 * container anew.
	 */
	private final UserService userService = TestContainer.get(UserService.class);

	@After
	public void unbind() {
		// ThreadContext is per thread and the tests share one, so a subject left bound by one test
		// would break the null login that another test expects before it binds its own.
		ThreadContext.unbindSubject();
	}

	@Test
	public void isValidUserThroughEachSource() {
		assertTrue(userService.isValidUser("ann", "App"));     // user group
		assertTrue(userService.isValidUser("dan", "Other"));   // sec group of the application's type
		assertFalse(userService.isValidUser("dan", "App"));
		assertTrue(userService.isValidUser("ann", "Open"));    // application-wide, internal only
		assertFalse(userService.isValidUser("bob", "Open"));   // external user
		assertTrue(userService.isValidUser("bob", "Public"));
		assertFalse(userService.isValidUser("cat", "App"));    // inactive
		assertTrue(userService.isValidUser("zed", "Public"));  // unknown login
		assertFalse(userService.isValidUser("zed", "Registered"));
		assertFalse(userService.isValidUser("zed", "Open"));
	}

	@Test
	public void authenticationInfoRolesAndCurrentUser() {
		AuthenticationInfo info = userService.getAuthenticationInfo("ann", "realm");
		assertEquals("ann", info.getPrincipals().getPrimaryPrincipal());
		assertEquals("Lee", info.getPrincipals().oneByType(User.class).getLastName());
		assertEquals("secret", info.getCredentials());

		assertEquals(new HashSet<>(Arrays.asList("Admin", "Lab:7:admin")), userService.getRoles(info.getPrincipals(), "App"));
		// A null application name yields the same two roles for ann as "App".
		assertEquals(new HashSet<>(Arrays.asList("Admin", "Lab:7:admin")), userService.getRoles(info.getPrincipals(), null));
		assertTrue(userService.getRoles(info.getPrincipals(), "Other").isEmpty());

		// With no subject bound there is no current login; once ann is bound, the service reports
		// her id as 1 and her login as ann.
		assertNull(userService.getUserLogin());
		TestContainer.bindSubject("ann");
		assertEquals(Integer.valueOf(1), userService.getIdUser());
		assertEquals("ann", userService.getUserLogin());
	}

	@Test
	public void interceptorSetsTheApplicationUserAroundTheOutermostCall() {
		TestContainer.bindSubject("ann");
		AppUserProbe probe = TestContainer.get(AppUserProbe.class);
		assertEquals("ann", probe.appUserAroundNestedCall());
		// Read again through the probe's EntityManager after the call has returned, @appUser is
		// null, so it was cleared when the outermost call ended.
		assertNull(AppUserProbe.appUser(probe.em));
	}

	/**
	 * A bean of the application's that calls UserService inside its own intercepted call.
	 */
	@Dependent
	@Secured
	@Transactional
	public static class AppUserProbe {

		@Inject
		UserService userService;

		@Inject
		@AuthDatasource
		EntityManager em;

		public String appUserAroundNestedCall() {
			userService.getRoles(org.apache.shiro.SecurityUtils.getSubject().getPrincipals(), "App");
			return appUser(em);
		}

		static String appUser(EntityManager em) {
			return em.unwrap(Session.class).doReturningWork(connection -> {
				try (ResultSet rs = connection.createStatement().executeQuery("SELECT @appUser")) {
					rs.next();
					return rs.getString(1);
				}
			});
		}
	}
}
