package hci.ri.auth.filter;

import hci.ri.auth.model.User;

import io.buji.pac4j.subject.Pac4jPrincipal;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.jwt.profile.JwtProfile;
import org.slf4j.MDC;

/**
 * Filter that adds the 'username' (login name) from the authenticated 
 * Subject to the logging context (MDC).
 *
 */
public class MDCShiroUserFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	/**
	 * The MDC keys are set only for authenticated subjects, and are removed only when they were
	 * set here.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		boolean removeState = false;
		if (SecurityUtils.getSubject().isAuthenticated()) {
			PrincipalCollection principals = SecurityUtils.getSubject().getPrincipals();
			// Precedence of the username source: a String principal, then a Pac4j profile, then a
			// User object, with later sources overwriting earlier ones.
			String username = principals.oneByType(String.class);
			// When logged in via Pac4j there may not be a User object.
			// Get the UID from the Pac4J profile.
			Pac4jPrincipal pac4jPrincipal = principals.oneByType(Pac4jPrincipal.class);
			if (pac4jPrincipal != null) {
				CommonProfile profile = pac4jPrincipal.getProfile();				
				// JWT profiles carry the user id as the profile id and the display name under
				// "name"; other profiles use "uid" and "displayName".
				if (profile instanceof JwtProfile) {
					username = profile.getId();
					Object name = profile.getAttribute("name");
					MDC.put("name", name != null ? name.toString() : null);					
				} else {
					username = getPac4jAttribute(profile, "uid");
					MDC.put("name", getPac4jAttribute(profile, "displayName"));
				}
			}
			User user = principals.oneByType(User.class);
			if (user != null) {
				username = user.getUserLogin();
				// Null names become the text "null", e.g. "Ann null".
				MDC.put("name", user.getFirstName() + " " + user.getLastName());
			}
			MDC.put("username", username);
			removeState = true;
		}
		try {
			chain.doFilter(request, response);
		} finally {
			if (removeState) {
				MDC.remove("username");
				MDC.remove("name");
			}
		}
	}

	public void destroy() {
	}
	
	/**
	 * A profile attribute may be either a String or a Collection.
	 * This method normalizes the handling to always return a String value,
	 * taking the first item of a Collection.
	 * 
	 * @param profile Contains the Pac4j profile attributes.
	 * @param attrName Attribute name to look for.
	 * @return Attribute value
	 */
	private String getPac4jAttribute(CommonProfile profile, String attrName) {
		Object attr = profile.getAttribute(attrName);
		if (attr == null) {
			return null;
		} else if (attr instanceof Collection) {
			// Takes the first element only; an empty collection throws NoSuchElementException.
			return ((Collection)attr).iterator().next().toString();
		} else {
			return attr.toString();
		}
	}
}
