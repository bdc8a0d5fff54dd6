package hci.ri.auth.dao;

import hci.ri.auth.model.ApplicationWidePermission;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Reads the permissions that open an application to users beyond its groups.
 */
public class ApplicationWidePermissionDao {

	/**
	 * Returns every permission row of the named application. An application with no rows gives an
	 * empty list, not an exception.
	 */
	public List<ApplicationWidePermission> getApplicationWidePermission(EntityManager em, String applicationName) {
		return em.createQuery("select p from ApplicationWidePermission p where p.applicationName = :applicationName",
				ApplicationWidePermission.class)
				.setParameter("applicationName", applicationName)
				.getResultList();
	}
}
