/*
 * Stand-in for the EE server's EJB container, for the tests only: Weld SE does not inject
 * @Resource, so this service answers SessionContextInterceptor's SessionContext injection point
 * with a plain SessionContext whose transaction is never marked rollback-only.
 */
package hci.ri.auth.stubs;

import java.lang.reflect.Proxy;

import javax.ejb.SessionContext;
import javax.enterprise.inject.spi.InjectionPoint;

import org.jboss.weld.injection.spi.ResourceInjectionServices;
import org.jboss.weld.injection.spi.ResourceReferenceFactory;
import org.jboss.weld.injection.spi.helpers.SimpleResourceReference;

public class SessionContextResourceServices implements ResourceInjectionServices {

	private final SessionContext sessionContext = (SessionContext) Proxy.newProxyInstance(
			SessionContext.class.getClassLoader(), new Class<?>[] {SessionContext.class},
			(proxy, method, args) -> {
				// Unlike a real SessionContext, only getRollbackOnly works here, always false;
				// other methods throw.
				if (method.getName().equals("getRollbackOnly")) {
					return false;
				}
				throw new UnsupportedOperationException(method.getName());
			});

	@Override
	public ResourceReferenceFactory<Object> registerResourceInjectionPoint(InjectionPoint injectionPoint) {
		return this::reference;
	}

	@Override
	public ResourceReferenceFactory<Object> registerResourceInjectionPoint(String jndiName, String mappedName) {
		return this::reference;
	}

	@Override
	public Object resolveResource(InjectionPoint injectionPoint) {
		return sessionContext;
	}

	@Override
	public Object resolveResource(String jndiName, String mappedName) {
		return sessionContext;
	}

	private SimpleResourceReference<Object> reference() {
		return new SimpleResourceReference<Object>(sessionContext);
	}

	@Override
	public void cleanup() {
	}
}
