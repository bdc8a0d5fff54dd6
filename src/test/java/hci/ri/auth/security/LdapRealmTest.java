/*
 * Runs LdapPropertyFileAuthcRealm against an in-memory UnboundID directory on a free loopback
 * port. The realm reads its DN template and connection settings from a properties file named by
 * setConfigFile, which the tests write under /properties. One file binds by cn, the other finds
 * the entry by sAMAccountName. A login also needs the user store behind UserService to accept the
 * user for App.
 */
package hci.ri.auth.security;

import static org.junit.Assert.assertEquals;

import hci.ri.auth.TestContainer;
import hci.ri.auth.model.User;
import hci.ri.auth.service.UserService;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapRealmTest {

	private static final String PEOPLE = "ou=people,dc=example,dc=com";

	private static InMemoryDirectoryServer directory;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null); // sAMAccountName is not in the standard schema
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "adminpw");
		// Port 0 picks a free port, which configFile reads back, so the files are written only
		// after startListening.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
		// Two entries answer to ann: cn=ann with password secret for the cn template, and cn=Ann
		// Lee, whose sAMAccountName is ann, with password lee. Each password therefore works only
		// under its own file.
		directory.add("dn: cn=ann," + PEOPLE, "objectClass: person", "cn: ann", "sn: Lee", "userPassword: secret");
		directory.add("dn: cn=Ann Lee," + PEOPLE, "objectClass: person", "cn: Ann Lee", "sn: Lee", "sAMAccountName: ann", "userPassword: lee");
		directory.add("dn: cn=cat," + PEOPLE, "objectClass: person", "cn: cat", "sn: Sims", "userPassword: pw3");
		directory.startListening();
		// The realm is given bare file names and finds them in /properties at the file system
		// root, so the tests need write access there.
		new File("/properties").mkdirs();
		configFile("ldap-cn.properties", "cn={0}");
		configFile("ldap-sam.properties", "sAMAccountName={0}");
	}

	@AfterClass
	public static void stopDirectory() {
		directory.shutDown(true);
		new File("/properties/ldap-cn.properties").delete();
		new File("/properties/ldap-sam.properties").delete();
	}

	/**
	 * Writes userDnTemplate as the template plus the people base, e.g.
	 * cn={0},ou=people,dc=example,dc=com, with the directory URL and the admin bind credentials.
	 */
	private static void configFile(String name, String template) throws Exception {
		Files.write(new File("/properties", name).toPath(), ("userDnTemplate=" + template + "," + PEOPLE + "\n"
				+ "contextFactory.url=ldap://127.0.0.1:" + directory.getListenPort() + "\n"
				+ "contextFactory.systemUsername=cn=admin,dc=example,dc=com\n"
				+ "contextFactory.systemPassword=adminpw\n").getBytes(StandardCharsets.UTF_8));
	}

	private static Subject subject(String configFile) {
		LdapPropertyFileAuthcRealm realm = new LdapPropertyFileAuthcRealm();
		realm.setUserService(TestContainer.get(UserService.class));
		realm.setApplicationName("App");
		realm.setConfigFile(configFile);
		return new Subject.Builder(new DefaultSecurityManager(realm)).buildSubject();
	}

	@Test
	public void loginByCn() {
		Subject subject = subject("ldap-cn.properties");
		subject.login(new UsernamePasswordToken("ann", "secret"));
		assertEquals("ann", subject.getPrincipals().oneByType(User.class).getUserLogin());
		subject.logout();
		RealmsTest.loginFails(subject, "ann", "wrong");
		RealmsTest.loginFails(subject, "cat", "pw3"); // the directory accepts cat, the store does not
	}

	@Test
	public void loginBySearchForTheEntry() {
		Subject subject = subject("ldap-sam.properties");
		subject.login(new UsernamePasswordToken("ann", "lee"));
		// The primary principal is still the login ann, not the entry's cn.
		assertEquals("ann", subject.getPrincipals().getPrimaryPrincipal());
		subject.logout();
		// secret belongs to cn=ann, which this template does not reach.
		RealmsTest.loginFails(subject, "ann", "secret");
	}

	@Test
	public void missingConfigFileKeepsTheSettings() {
		LdapPropertyFileAuthcRealm realm = new LdapPropertyFileAuthcRealm();
		realm.setConfigFile("ldap-cn.properties");
		// A file that cannot be found leaves the template read earlier in place.
		realm.setConfigFile("missing.properties");
		assertEquals("cn={0}," + PEOPLE, realm.getUserDnTemplate());
	}
}
