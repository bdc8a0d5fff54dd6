package hci.ri.auth.intercept;

import hci.ri.auth.annotation.AuthDatasource;
import hci.ri.auth.annotation.Secured;
import hci.ri.auth.model.User;
import hci.ri.auth.service.UserService;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An interceptor that sets the current user's login on the database session
 * for stateless or transactional methods.
 */
@Interceptor @Secured
public class SessionContextInterceptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SessionContextInterceptor.class);

	/**
	 * Holds the outermost intercepted invocation per thread, so nested calls do not reset or clear
	 * the database user.
	 */
	private static final ThreadLocal<InvocationContext> context =
			new ThreadLocal<InvocationContext>();

	@Inject @AuthDatasource
	EntityManager em;

	@Resource 
	private SessionContext sessionContext;

	/**
	 * Track the nested method invocations, pushing the user information only
	 * for the top-level method.
	 */
	@AroundInvoke
	public Object interceptTransactionalMethod(InvocationContext newContext) throws Exception {

		// Only methods whose target is @Stateless or @Transactional (on the method, class or
		// direct superclass) set the database user, and only at the outermost level.
		Class<?> targetClass = newContext.getTarget().getClass();
		Method method = newContext.getMethod();
		
		Object result = null;
		if (hasAnnotation(targetClass, method, Stateless.class) ||
				hasAnnotation(targetClass, method, Transactional.class)) {
			InvocationContext oldContext = context.get();
			if (oldContext == null) {
				context.set(newContext);
				setContextInfo(em);
				try {
					result = newContext.proceed();
				} finally {
					// Flush before the user information is cleared
					flushSession(em, sessionContext);
					clearContext(em);
					// Restores null, so the next top-level call on this thread sets the user
					// again.
					context.set(oldContext);
				}
				return result;
			}
		}
		return newContext.proceed();
	}


	/**
	 * Flush the Hibernate {@link Session} unless the transaction is marked
	 * rollback-only.  Errors during the flush are ignored.
	 * 
	 * @param em JPA {@link EntityManager} to be unwrapped; the <code>em</code>'s 
	 * 		{@link javax.persistence.FlushModeType} setting is ignored.
	 */
	private static void flushSession(EntityManager em, SessionContext sessionContext) {
		// Flush failures are swallowed so they cannot replace an exception already thrown by the
		// intercepted method.
		if (!sessionContext.getRollbackOnly()) {  // If we are in Rollback only mode, you really can't do anything.
			try {
				Session session = em.unwrap(Session.class);
				session.flush();
			} catch (Exception ex) {
				// Doesn't matter at this point, the original error we threw before
				// the cleanup is more important than any error we have now.
			}
		}
	}

	/**
	 * Clears the user information from the database session.
	 */
	@Transactional
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	private void clearContext(EntityManager em) {
		setContextInfo(null, em);
	}

	private static boolean hasAnnotation(Class<?> targetClass, Method method,
											Class<? extends Annotation> annotationType) {
		// getSuperclass() is null for Object or interfaces, which would throw here.
		return method.isAnnotationPresent(annotationType) ||
				targetClass.isAnnotationPresent(annotationType) ||
				targetClass.getSuperclass().isAnnotationPresent(annotationType);
	}

	public static void setContextInfo(EntityManager em) {
		// With no current user nothing is sent, so the connection keeps whatever user it already
		// had.
		User user = UserService.getUser(User.class);
		if (user != null) {
			setContextInfo(user.getUserLogin(), em);
		}
	}

	public static void clearContextInfo(EntityManager em, SessionContext sessionContext) {
		flushSession(em, sessionContext);
		setContextInfo(null, em);
	}
	
	/**
	 * Errors are logged at debug level only and never propagate to the caller.
	 */
	private static void setContextInfo(final String username, EntityManager em) {
		try {
			Session session = em.unwrap(Session.class);
			
			// Set the application user on the session's JDBC connection
			session.doWork(new Work() {
				@Override
				public void execute(Connection connection) throws SQLException {
					// A null username clears the application user for this session's JDBC
					// connection.
					try (CallableStatement stmt = connection.prepareCall("{ call master.dbo.setAppUser(?) }")) {
						stmt.setString(1, username);
						stmt.executeUpdate();
					}
				}
			});
		}
		catch (Exception ex) {
			LOG.debug("Exception clearing AppUser from SESSION_INFO", ex);
		}
	}
}
