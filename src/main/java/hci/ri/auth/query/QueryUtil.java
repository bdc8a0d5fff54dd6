/*
 * Builds, but does not run, a JPA call to the auth.pr_getQueryResults stored procedure. The user
 * id, permission type, governed class, query text and order clause are always registered as named
 * IN parameters. The governor class, governor id and application name are added only when
 * supplied. The caller executes the returned query.
 */
package hci.ri.auth.query;

import javax.persistence.EntityManager;
import javax.persistence.ParameterMode;
import javax.persistence.StoredProcedureQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryUtil
{

	private static final Logger log = LoggerFactory.getLogger(QueryUtil.class);

	/**
	 * Prepares a stored procedured query with the proper parameters. The result set is mapped to the appropriate entity.
	 * 
	 */
	public static StoredProcedureQuery getPRQueryResults(EntityManager em, Class clazz, String governedClass, String permissionType, Number idUser,
			String governorClass, Number governorId, String applicationName, String query, String orderBy)
	{
		StoredProcedureQuery sp = null;
		// Without a result class the procedure's rows come back unmapped; with one, JPA maps each
		// row to that entity.
		if (clazz == null)
		{
			sp = em.createStoredProcedureQuery("auth.pr_getQueryResults");
		}
		else
		{
			sp = em.createStoredProcedureQuery("auth.pr_getQueryResults", clazz);
		}

		// register parameters
		sp.registerStoredProcedureParameter("idUser", Integer.class, ParameterMode.IN);
		sp.setParameter("idUser", idUser);
		sp.registerStoredProcedureParameter("permissionType", String.class, ParameterMode.IN);
		sp.setParameter("permissionType", permissionType);
		sp.registerStoredProcedureParameter("governedClass", String.class, ParameterMode.IN);
		sp.setParameter("governedClass", governedClass);
		sp.registerStoredProcedureParameter("query", String.class, ParameterMode.IN);
		sp.setParameter("query", query);
		sp.registerStoredProcedureParameter("orderBy", String.class, ParameterMode.IN);
		sp.setParameter("orderBy", orderBy);

		// Each optional argument is registered only when non-null, so a null value leaves that
		// parameter out of the call entirely instead of passing null.
		if (governorClass != null)
		{
			sp.registerStoredProcedureParameter("governorClass", String.class, ParameterMode.IN);
			sp.setParameter("governorClass", governorClass);
		}
		if (governorId != null)
		{
			sp.registerStoredProcedureParameter("governorId", Integer.class, ParameterMode.IN);
			sp.setParameter("governorId", governorId);
		}
		if (applicationName != null)
		{
			sp.registerStoredProcedureParameter("applicationName", String.class, ParameterMode.IN);
			sp.setParameter("applicationName", applicationName);
		}
		return sp;
	}

}
