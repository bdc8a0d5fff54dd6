/*
 * Drives the realms through a DefaultSecurityManager built from them, with the subject bound to
 * the thread and unbound after each test. LocalAuthcRealm checks the stored password and whether
 * the user is active and belongs to App. AuthModelAuthzRealm adds roles and AuthModelPermission
 * checks. AuthModelPac4jAuthzRealm logs in pac4j profiles, and UserService.VALID_USER appears on
 * the profiles of valid users.
 */
package hci.ri.auth.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hci.ri.auth.TestContainer;
import hci.ri.auth.model.User;
import hci.ri.auth.permission.AuthModelPermission;
import hci.ri.auth.service.AuthModelPermissionService;
import hci.ri.auth.service.Study;
import hci.ri.auth.service.UserService;

import io.buji.pac4j.subject.Pac4jPrincipal;
import io.buji.pac4j.token.Pac4jToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Test;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.jwt.profile.JwtProfile;
import org.pac4j.saml.profile.SAML2Profile;

public class RealmsTest {

	private static final String STUDY = Study.class.getName();

	@After
	public void unbind() {
		ThreadContext.unbindSubject();
	}

	/**
	 * Each call builds a fresh security manager, so no realm state crosses tests.
	 */
	private static Subject subject(Realm... realms) {
		Subject subject = new Subject.Builder(new DefaultSecurityManager(Arrays.asList(realms))).buildSubject();
		ThreadContext.bind(subject);
		return subject;
	}

	private static LocalAuthcRealm localRealm() {
		LocalAuthcRealm realm = new LocalAuthcRealm();
		realm.setUserService(TestContainer.get(UserService.class));
		realm.setApplicationName("App");
		return realm;
	}

	/**
	 * Generic so that AuthModelAuthzRealm and its pac4j subclass are wired alike and returned as
	 * their own type.
	 */
	private static <R extends AuthModelAuthzRealm> R authzRealm(R realm) {
		realm.setUserService(TestContainer.get(UserService.class));
		realm.setAuthModelPermissionService(TestContainer.get(AuthModelPermissionService.class));
		realm.setApplicationName("App");
		return realm;
	}

	/**
	 * Shared with LdapRealmTest; any AuthenticationException counts as the expected failure.
	 */
	static void loginFails(Subject subject, String user, String password) {
		try {
			subject.login(new UsernamePasswordToken(user, password));
			fail(user + " logged in");
		} catch (AuthenticationException expected) {
		}
	}

	@Test
	public void localLoginWithTheStoredPassword() {
		Subject subject = subject(localRealm());
		subject.login(new UsernamePasswordToken("ann", "secret"));
		assertEquals("Ann", subject.getPrincipals().oneByType(User.class).getFirstName());
		subject.logout();

		try {
			// A wrong password raises IncorrectCredentialsException specifically, while the cases
			// below only need some AuthenticationException.
			subject.login(new UsernamePasswordToken("ann", "wrong"));
			fail();
		} catch (IncorrectCredentialsException expected) {
		}
		loginFails(subject, "cat", "pw3"); // inactive
		loginFails(subject, "bob", "pw2"); // not a user of App
	}

	@Test
	public void rolesAndPermissionsOfTheAuthzRealm() {
		Subject subject = subject(localRealm(), authzRealm(new AuthModelAuthzRealm()));
		subject.login(new UsernamePasswordToken("ann", "secret"));

		// Lab:7 and Lab:7:admin match, but the bare class Lab and the longer id 70 do not, so a
		// role matches on whole parts, not on a prefix.
		assertTrue(subject.hasRole("Admin"));
		assertTrue(subject.hasRole("Lab:7"));
		assertTrue(subject.hasRole("Lab:7:admin"));
		assertFalse(subject.hasRole("Lab"));
		assertFalse(subject.hasRole("Lab:70"));

		assertTrue(subject.isPermitted(STUDY + ":read:5:Lab:7:App"));
		assertFalse(subject.isPermitted(STUDY + ":write:5:Lab:7:App"));
		// checkPermission throws UnauthorizedException instead of returning false; id 6 passes, id
		// 7 does not.
		subject.checkPermission(STUDY + ":read:6:Lab:7:App");
		try {
			subject.checkPermission(STUDY + ":read:7:Lab:7:App");
			fail();
		} catch (UnauthorizedException expected) {
		}
		// An empty id part asks for a class-level type such as list.
		assertTrue(subject.isPermittedAll(STUDY + ":read:5:Lab:7:App", STUDY + ":list::Lab:7:App"));
		assertFalse(subject.isPermittedAll(Arrays.asList(new AuthModelPermission(STUDY + ":read:5:Lab:7:App"),
				new AuthModelPermission(STUDY + ":delete::Lab:7:App"))));
	}

	private static Pac4jToken token(CommonProfile profile) {
		LinkedHashMap<String, CommonProfile> profiles = new LinkedHashMap<>();
		profiles.put("client", profile);
		return new Pac4jToken(profiles, false);
	}

	@Test
	public void pac4jProfilesLogInAndValidOnesAreFlagged() throws Exception {
		Subject subject = subject(authzRealm(new AuthModelPac4jAuthzRealm()));
		ValidUserAuthorizer authorizer = new ValidUserAuthorizer();

		JwtProfile jwt = new JwtProfile();
		jwt.setId("ann");
		// A JWT profile is matched to the store by its id.
		subject.login(token(jwt));
		assertNotNull(subject.getPrincipals().oneByType(User.class));
		CommonProfile profile = subject.getPrincipals().oneByType(Pac4jPrincipal.class).getProfile();
		assertTrue(profile.containsAttribute(UserService.VALID_USER));
		assertTrue(subject.hasRole("Lab:7"));
		subject.logout();

		SAML2Profile saml = new SAML2Profile();
		saml.setId("some-name-id");
		// A SAML profile is matched by its uid attribute, not its name id.
		saml.addAttribute("uid", Collections.singletonList("bob"));
		subject.login(token(saml));
		assertEquals("bob", subject.getPrincipals().oneByType(User.class).getUserLogin());
		assertFalse(saml.containsAttribute(UserService.VALID_USER)); // bob is not a user of App
		subject.logout();

		JwtProfile unknown = new JwtProfile();
		unknown.setId("zed");
		try {
			// A profile whose login is not in the store cannot log in.
			subject.login(token(unknown));
			fail();
		} catch (AuthenticationException expected) {
		}

		// The list passes with the flagged JWT profile in it and fails with the unflagged SAML
		// profile alone.
		assertTrue(authorizer.isAuthorized(null, Arrays.asList(saml, jwt)));
		assertFalse(authorizer.isAuthorized(null, Collections.singletonList(saml)));
	}
}
