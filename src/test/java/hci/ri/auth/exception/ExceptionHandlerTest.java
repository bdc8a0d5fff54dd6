/*
 * Checks how ExceptionHandler turns exceptions into responses: Shiro authorization failures become
 * 403, a JAX-RS exception keeps its own status, and anything else becomes 500 with the exception
 * itself as the entity.
 */
package hci.ri.auth.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthorizedException;
import org.junit.Test;

public class ExceptionHandlerTest {

	@Test
	public void authorizationFailuresAre403AndOthers500() {
		ExceptionHandler handler = new ExceptionHandler();
		// UnauthorizedException extends AuthorizationException, and both must yield 403.
		assertEquals(403, handler.toResponse(new UnauthorizedException()).getStatus());
		assertEquals(403, handler.toResponse(new AuthorizationException()).getStatus());
		IllegalStateException other = new IllegalStateException();
		Response response = handler.toResponse(other);
		assertEquals(500, response.getStatus());
		assertSame(other, response.getEntity());
		// a web application exception keeps its own status
		assertEquals(404, handler.toResponse(new NotFoundException()).getStatus());
	}
}
