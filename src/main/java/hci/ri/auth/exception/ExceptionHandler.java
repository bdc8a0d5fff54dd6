package hci.ri.auth.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthorizedException;

/**
 * Maps every exception thrown by a JAX-RS resource to a response; Shiro authorization failures
 * become 403, a WebApplicationException keeps its own response, anything else becomes 500.
 */
@Provider
public class ExceptionHandler implements ExceptionMapper<Exception> {
	public Response toResponse(Exception exception) {
		ResponseBuilder responseBuilder = null;
		if (exception instanceof AuthorizationException ||
		    exception instanceof UnauthorizedException) {
			responseBuilder = Response.status(Status.FORBIDDEN);					
		} else if (exception instanceof WebApplicationException) {
			return ((WebApplicationException) exception).getResponse();
		} else {
			responseBuilder = Response.status(Status.INTERNAL_SERVER_ERROR);					
		}
		// The exception object itself is the response entity, so how it is rendered depends on the
		// registered message body writers.
		return responseBuilder.entity(exception).build();
	}
}
