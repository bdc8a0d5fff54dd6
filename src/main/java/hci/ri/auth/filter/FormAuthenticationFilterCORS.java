/*
 * Shiro form-login filter adapted for cross-origin clients. OPTIONS preflight requests pass
 * without a login check, and other requests go through the inherited access check. When access is
 * denied on the login URL, a form submission runs the login and any other request passes through
 * to the login page. Denied requests to any other path have their request saved and get a 401
 * error instead of a redirect.
 */
package hci.ri.auth.filter;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormAuthenticationFilterCORS extends FormAuthenticationFilter {
    
    private static final Logger LOG = LoggerFactory.getLogger(FormAuthenticationFilterCORS.class);
    private static final String DENIAL_MSG = "401: Unauthorized";

    /**
     * Handle the boilerplate options communication for CORS.
     */
    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        HttpServletRequest httpRequest = WebUtils.toHttp(request);
        // pre-flight options request.
        boolean allowed = false;
        // Preflight requests carry no login session, so checking them would reject the
        // cross-origin call before the real request is sent; the method match is case-sensitive.
        if ("OPTIONS".equals(httpRequest.getMethod())) 
            allowed = true;
        else // normal GET/POST request
        	allowed = super.isAccessAllowed(request, response, mappedValue);
    	
    	return allowed;
    }
    
    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        // The return value tells Shiro whether to continue the filter chain: true lets the login
        // page through, false stops after the 401 has been written.
        if (isLoginRequest(request, response)) {
            if (isLoginSubmission(request, response)) {
                if (LOG.isTraceEnabled())
                    LOG.trace("Login submission detected.  Attempting to execute login.");
                return executeLogin(request, response);
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Login page view.");
                }
                // allow them to see the login page ;)
                return true;
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Attempting to access a path which requires authentication.  Forwarding to the " + 
                		  "Authentication url '{}'", getLoginUrl());
            }
            // save the request so we can return it on success (for GETs)
        	saveRequest(request);
            // return 401 instead of redirecting to a login URL
    		returnUnauthorized (response);
        }
        return false;
    }
    
    /**
     * The content type is set before sendError, which writes the 401 status with DENIAL_MSG and
     * commits the response, so nothing later in the request can change it.
     */
    private void returnUnauthorized(ServletResponse response)
    throws IOException {
    	HttpServletResponse httpResponse = WebUtils.toHttp(response);
        httpResponse.setContentType("text/html");
        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, DENIAL_MSG);		    	
    }
}
