/*
 * Hands a permission-filtered query straight to QueryUtil, so a caller holding an AuthDao gets the
 * same StoredProcedureQuery, built from the same arguments, as a direct QueryUtil call.
 */
package hci.ri.auth.dao;

import hci.ri.auth.query.QueryUtil;

import javax.persistence.EntityManager;
import javax.persistence.StoredProcedureQuery;

/**
 * Calls on the procedures of the auth schema.
 */
public class AuthDao {

	/**
	 * @see QueryUtil#getPRQueryResults
	 */
	public StoredProcedureQuery getPRQueryResults(EntityManager em, Class clazz, String governedClass, String permissionType, Number idUser,
			String governorClass, Number governorId, String applicationName, String query, String orderBy) {
		return QueryUtil.getPRQueryResults(em, clazz, governedClass, permissionType, idUser, governorClass, governorId,
				applicationName, query, orderBy);
	}
}
