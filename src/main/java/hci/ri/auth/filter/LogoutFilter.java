/*
 * Servlet filter that runs the pac4j logout logic inherited from the buji-pac4j base filter, with
 * a destroy-session flag of its own. Each request gets a J2EContext built from the HTTP request
 * and response, using the configured session store or the Shiro store when none is configured. The
 * filter chain is never continued, so logout requests end here.
 */
package hci.ri.auth.filter;

import io.buji.pac4j.context.ShiroSessionStore;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pac4j.core.context.J2EContext;
import org.pac4j.core.context.session.SessionStore;
import org.pac4j.core.http.J2ENopHttpActionAdapter;

public final class LogoutFilter extends io.buji.pac4j.filter.LogoutFilter implements Filter {

    /**
     *  Indicates whether to destroy the session.
     */
    private boolean destroySession;


    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * {@inheritDoc}
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {
    	
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Unchecked cast; the configured store must work with J2EContext.
        final SessionStore<J2EContext> sessionStore  = (SessionStore<J2EContext>)getConfig().getSessionStore();
        final J2EContext context = new J2EContext(request, response, (sessionStore != null) ? sessionStore : ShiroSessionStore.INSTANCE);
        
        // The no-op action adapter leaves the HTTP action returned by the logout logic unapplied,
        // and filterChain is never called.
        getLogoutLogic().perform(context, getConfig(), J2ENopHttpActionAdapter.INSTANCE, getDefaultUrl(), getLogoutUrlPattern(), getLocalLogout(), getDestroySession(), getCentralLogout());
    }

    public void destroy() {
    }


    public boolean getDestroySession() {
        return this.destroySession;
    }

    public void setDestroySession(final boolean destroySession) {
        this.destroySession = destroySession;
    }

}
