package hci.ri.auth;

import hci.ri.auth.annotation.AuthDatasource;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.persistence.EntityManager;
import javax.persistence.Persistence;

/**
 * The application's producer of the "auth" database's EntityManager: one Hibernate
 * EntityManager, shared by the services and the interceptor.
 */
@ApplicationScoped
public class AuthDatasourceProducer {

	/**
	 * This is built once for the application scope. Every injection point then shares one
	 * EntityManager and its persistence context, which is not thread-safe.
	 */
	private final EntityManager em = Persistence.createEntityManagerFactory("auth").createEntityManager();

	@Produces
	@AuthDatasource
	public EntityManager getEntityManager() {
		return em;
	}
}
