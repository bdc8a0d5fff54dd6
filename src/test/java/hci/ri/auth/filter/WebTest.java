/*
 * Starts Jetty on a free loopback port with EnvironmentLoaderListener loading shiro.ini,
 * ShiroFilter on every path, and a servlet that echoes the username and name MDC values, then
 * sends real HTTP requests to it. Once the server is up, each realm from the ini gets its services
 * from the Weld container, so the cast allows only LocalAuthcRealm or AuthModelAuthzRealm and its
 * subclasses. Tests cover form login and logout with a session cookie, a bearer JWT, and the MDC
 * kept by MDCShiroUserFilter.
 */
package hci.ri.auth.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hci.ri.auth.TestContainer;
import hci.ri.auth.security.AuthModelAuthzRealm;
import hci.ri.auth.security.LocalAuthcRealm;
import hci.ri.auth.service.AuthModelPermissionService;
import hci.ri.auth.service.UserService;
import hci.ri.auth.util.TestJwtGenerator;
import hci.ri.auth.util.TestKeystore;

import io.buji.pac4j.subject.Pac4jPrincipal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.servlet.ShiroFilter;
import org.apache.shiro.web.util.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.jwt.profile.JwtProfile;
import org.slf4j.MDC;

/**
 * The README's shiro.ini, run by Shiro's listener and filter in Jetty.
 */
public class WebTest {

	private static Server server;

	private static ServletContextHandler context;

	private static String base;

	/** The MDC of the request thread once the request has passed the filters. */
	private static volatile Map<String, String> mdcAfterRequest;

	@BeforeClass
	public static void start() throws Exception {
		// Signing properties are written under target/jwt before the server, and so shiro.ini,
		// starts; bearerJwtFromTheHeader signs its tokens from the same place.
		TestKeystore.signingProperties("target/jwt");
		// Port 0 picks a free port; base is built from the port Jetty reports after start.
		server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setInitParameter("shiroConfigLocations", "classpath:shiro.ini");
		context.addEventListener(new EnvironmentLoaderListener());
		// requestDestroyed runs after the filters and servlet have finished, so the snapshot shows
		// whether any MDC values were left behind.
		context.addEventListener(new ServletRequestListener() {
			public void requestInitialized(ServletRequestEvent event) {
			}

			public void requestDestroyed(ServletRequestEvent event) {
				mdcAfterRequest = MDC.getCopyOfContextMap();
			}
		});
		context.addFilter(new FilterHolder(new ShiroFilter()), "/*", null);
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// The body shows what the MDC held inside the filter chain, as username|name.
				response.getWriter().print(MDC.get("username") + "|" + MDC.get("name"));
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort();

		// In the field a JNDI lookup in shiro.ini hands the EJBs to the realms.
		RealmSecurityManager securityManager = (RealmSecurityManager) WebUtils
				.getRequiredWebEnvironment(context.getServletContext()).getSecurityManager();
		for (Realm realm : securityManager.getRealms()) {
			if (realm instanceof LocalAuthcRealm) {
				((LocalAuthcRealm) realm).setUserService(TestContainer.get(UserService.class));
			} else {
				((AuthModelAuthzRealm) realm).setUserService(TestContainer.get(UserService.class));
				((AuthModelAuthzRealm) realm).setAuthModelPermissionService(TestContainer.get(AuthModelPermissionService.class));
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		// Clears the JVM-wide cookie handler so later tests do not reuse these cookies.
		CookieHandler.setDefault(null);
	}

	private static CookieManager cookies;

	@Before
	public void newClient() {
		// A fresh cookie store per test starts each one with no session, since HttpURLConnection
		// uses the default handler.
		cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookies);
	}

	private static HttpURLConnection request(String method, String path, String header, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a 302 and its Location can be checked.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (header != null) {
			connection.setRequestProperty("Authorization", header);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Reading the code sends the request and waits for the answer before the caller inspects
		// the connection.
		connection.getResponseCode();
		return connection;
	}

	private static String body(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next return the whole stream as one token; an empty body
			// would throw NoSuchElementException.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void formLoginForScriptClients() throws Exception {
		// A preflight OPTIONS passes without login, while a GET with no session gets 401 rather
		// than a redirect.
		assertEquals(200, request("OPTIONS", "/app", null, null).getResponseCode());
		assertEquals(401, request("GET", "/app", null, null).getResponseCode());
		request("POST", "/login", null, "username=ann&password=wrong");
		assertEquals(401, request("GET", "/app", null, null).getResponseCode());

		// A good login answers 302 and sets the session cookie that the next request sends back.
		assertEquals(302, request("POST", "/login", null, "username=ann&password=secret").getResponseCode());
		HttpURLConnection app = request("GET", "/app", null, null);
		assertEquals(200, app.getResponseCode());
		assertEquals("ann|Ann Lee", body(app));
		assertTrue(mdcAfterRequest == null || mdcAfterRequest.isEmpty());
	}

	@Test
	public void logoutThroughPac4j() throws Exception {
		request("POST", "/login", null, "username=ann&password=secret");
		assertEquals(200, request("GET", "/app", null, null).getResponseCode());
		// The cookie value goes through the id manager to get the plain session id that the
		// handler stores.
		String sessionId = context.getSessionHandler().getSessionIdManager()
				.getId(cookies.getCookieStore().getCookies().get(0).getValue());
		assertTrue(context.getSessionHandler().getSession(sessionId) != null);
		HttpURLConnection logout = request("GET", "/logout", null, null);
		// The server session is gone once logout has answered, and the old cookie no longer opens
		// /app.
		assertNull(context.getSessionHandler().getSession(sessionId));
		assertEquals(302, logout.getResponseCode());
		assertEquals("/goodbye", logout.getHeaderField("Location"));
		assertEquals(401, request("GET", "/app", null, null).getResponseCode());
	}

	@Test
	public void bearerJwtFromTheHeader() throws Exception {
		String properties = TestKeystore.signingProperties("target/jwt");
		HttpURLConnection api = request("GET", "/api/x", "Bearer " + TestJwtGenerator.generateTestJwt("ann", "A. Lee", properties), null);
		assertEquals(200, api.getResponseCode());
		assertEquals("ann|Ann Lee", body(api));
		// The same token under a scheme other than Bearer is not taken and gives 401.
		assertEquals(401, request("GET", "/api/x", "Token " + TestJwtGenerator.generateTestJwt("ann", "A. Lee", properties), null).getResponseCode());
		// A valid token for bob gets 403, not 401.
		assertEquals(403, request("GET", "/api/x", "Bearer " + TestJwtGenerator.generateTestJwt("bob", "Bob", properties), null).getResponseCode());
	}

	@Test
	public void mdcOfAJwtProfileWithoutAUser() throws Exception {
		// A profile whose login is not in the store: username comes from the profile id and name
		// from its name attribute.
		JwtProfile profile = new JwtProfile();
		profile.setId("u1");
		profile.addAttribute("name", "User One");
		LinkedHashMap<String, CommonProfile> profiles = new LinkedHashMap<>();
		profiles.put("HeaderClient", profile);
		ThreadContext.bind(new Subject.Builder(new DefaultSecurityManager()).authenticated(true)
				.principals(new SimplePrincipalCollection(new Pac4jPrincipal(profiles), "pac4j")).buildSubject());
		String[] during = new String[1];
		try {
			// Null request and response are enough here; the chain lambda records the MDC while
			// inside the filter.
			new MDCShiroUserFilter().doFilter(null, null, (request, response) -> during[0] = MDC.get("username") + "|" + MDC.get("name"));
		} finally {
			ThreadContext.unbindSubject();
		}
		assertEquals("u1|User One", during[0]);
		// After the filter returns, the entry is cleared again.
		assertNull(MDC.get("username"));
	}
}
