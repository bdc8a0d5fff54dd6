/*
 * Answers permission questions for the current Shiro subject by running stored procedures and a
 * table-valued function in the auth schema. The JDBC connection for these calls is borrowed from
 * the Hibernate session. Each public call resolves the user id through UserService, then picks a
 * procedure by how many governed ids it has and whether exactly one permission type is asked. Most
 * rows pass through one shared mapper into a map from governed id (Long) to a case-insensitive map
 * of permission name to flag, and yes/no checks compare those flags with "Y". Class-level checks,
 * permitted-id lists and permitted entity lists use their own procedures and result shapes.
 */
package hci.ri.auth.service.impl;

import hci.ri.auth.annotation.AuthDatasource;
import hci.ri.auth.dao.AuthDao;
import hci.ri.auth.permission.AuthModelPermission;
import hci.ri.auth.query.EntityQueryBuilder;
import hci.ri.auth.service.AuthModelPermissionService;
import hci.ri.auth.service.UserService;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.shiro.SecurityUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class AuthModelPermissionServiceImpl
	implements AuthModelPermissionService
{
	static final long		serialVersionUID	= -1L;

	/**
	 * Persistence context for the auth datasource; the JDBC helpers cast its delegate to a
	 * Hibernate Session, so they need Hibernate as the provider or the cast throws
	 * ClassCastException.
	 */
	@Inject
	@AuthDatasource
	EntityManager			em;
	/**
	 * Used only by getPermittedObjects, to build the stored-procedure query that returns permitted
	 * entities.
	 */
	@Inject
	AuthDao					authDao;
	@Inject
	UserService				userService;

	private static final Logger LOG = LoggerFactory.getLogger(AuthModelPermissionServiceImpl.class);

	public AuthModelPermissionServiceImpl()
	{}

	/**
	 * Resolves the user id anew on every call from the Shiro subject's principals; nothing is
	 * cached, so one request may look it up several times. A null result reaches the pr helpers,
	 * which call intValue on it and throw NullPointerException; only getPermissionsMapByClass
	 * binds SQL NULL instead.
	 */
	public Integer getIdUser()
	{
		return userService.getIdUser(SecurityUtils.getSubject().getPrincipals());
	}

	
	@Override
	public String getViewPermissionType(String governedClass, Number governedId, String governorClass, Number governorId)
	{
		// Uses the single-id getPermissions overload with a null application name, so an id with
		// no row yields an empty map and the method falls through to return null.
		Map<String, String> permissions =
			getPermissions(
				governedClass  ,
				Integer.valueOf(governedId.intValue()),
				governorClass  ,
				(governorId != null) ? Integer.valueOf(governorId.intValue()) : null,
				null
			);

		// Checks run from ViewIdent to ViewLimited to View, and the first one set to "Y" wins.
		// Null is returned when none is granted. Both ids are narrowed to int, so longer values
		// are truncated; a null governedId throws NullPointerException.
		if (permissions.containsKey("ViewIdent") && permissions.get("ViewIdent").equalsIgnoreCase("Y"))
		{
			return "ViewIdent";
		}
		
		if (permissions.containsKey("ViewLimited") && permissions.get("ViewLimited").equalsIgnoreCase("Y"))
		{
			return "ViewLimited";
		}

		if (permissions.containsKey("View") && permissions.get("View").equalsIgnoreCase("Y"))
		{
			return "View";
		}
		
		return null;
	}

	/**
	 * With governed ids, every id must carry every requested type set to "Y" (see
	 * hasAllPermissions). Without ids, the class-level check only needs each requested type to
	 * appear among the returned rows; the canDo value is not read on that path.
	 */
	@Override
	public boolean hasPermission(AuthModelPermission authModelPermission)
	{
		if (authModelPermission.getGovernedIds() != null && !authModelPermission.getGovernedIds().isEmpty())
		{
			HashMap<Long, Map<String, String>> results = getPermissions(authModelPermission);

			return hasAllPermissions(authModelPermission, results);
		}
		else
		{
			return hasClassPermission(em, authModelPermission.getGovernedClass(), authModelPermission.getPermissionTypes(), authModelPermission.getGovernorClass(), authModelPermission.getGovernorId(), authModelPermission.getApplicationName(), getIdUser());
		}
	}

	@Override
	public boolean hasPermission(String governedClass, String permissionType, Number governedId, String governorClass, Number governorId, String applicationName)
	{
		// Wraps the loose arguments in an AuthModelPermission and runs the same check, so both
		// overloads decide alike.
		return hasPermission(new AuthModelPermission(governedClass, permissionType, governedId, governorClass, governorId, applicationName));
	}

	@Override
	public HashMap<Long, Map<String, String>> getPermissions(String governedClass, Set<?> governedIds, String governorClass, Number governorId, String applicationName) {
		// A null or empty set asks for every instance of the class; any non-empty set, even of one
		// id, goes to the table procedure, unlike the AuthModelPermission overload, which sends
		// one id to the instance or check procedures.
		if (governedIds == null || governedIds.isEmpty()) {
			return prGetPermissionsAny(em, this.getIdUser(), governedClass, governorClass, governorId, applicationName);
		}
		return prGetPermissionsTable(em, this.getIdUser(), governedClass, governedIds, governorClass, governorId, applicationName);
	}

	@Override
	public Map<String,String> getPermissionsClass(String governedClass, String governorClass, Number governorId, String applicationName) {
		// Class-level map of permission type to canDo value, with case-insensitive keys.
		return prGetPermissionClass(em, this.getIdUser(), governedClass, governorClass, governorId, applicationName);
	}
	
	@Override
	public HashMap<Long, Map<String, String>> getPermissions(String governedClass, String governorClass, Number governorId, String applicationName) {
		// Same as the set overload with no ids: one entry per governed id the procedure returns
		// for the class.
		return prGetPermissionsAny(em, this.getIdUser(), governedClass, governorClass, governorId, applicationName);
	}

	@Override
	public Map<String, String> getPermissions(String governedClass, Number governedId, String governorClass, Number governorId, String applicationName) {
		HashMap<Long, Map<String, String>> results =
			getPermissions(
				new AuthModelPermission(governedClass, null, governedId, governorClass, governorId, applicationName)
			);
		
		// Keys are Long, so the lookup converts with longValue; an Integer 42 would not equal the
		// Long key 42. A missing id gives a new empty case-insensitive map rather than null, so
		// callers can call get directly, as with the maps the mapper builds.
		if (governedId == null || !results.containsKey(governedId.longValue()))
		{
			return new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		}
		
		return results.get(governedId.longValue());
	}

	@Override
	public Map<String, String> getPermissions(Object governedObject, Object governorObject, String applicationName) {
		Session session = (Session) em.getDelegate();
		
		String	governedClass  = null;
		String	governorClass  = null;
		Number	governedId     = null;
		Number	governorId     = null;
		
		if (governedObject != null)
		{
			governedClass = governedObject.getClass().getName();
			// The id is whatever the session reports as the object's identifier, cast to Number,
			// so an entity with a non-numeric identifier throws ClassCastException here.
			governedId = (Number) session.getIdentifier(governedObject);
		}
		
		if (governorObject != null)
		{
			governorClass = governorObject.getClass().getName();
			governorId = (Number) session.getIdentifier(governorObject);
		}
		
		// Goes straight to the instance procedure, without the single-type check path used by
		// getPermissions(AuthModelPermission), so the map holds every permission column returned
		// for the object.
		HashMap<Long, Map<String, String>> results =
			prGetPermissionsInstance(
				em             , 
				getIdUser()    ,
				governedClass  , 
				governedId     , 
				governorClass  , 
				governorId     , 
				applicationName
			);
		
		// The map is keyed by Long, so the id is converted with longValue before lookup; a null
		// governedId gives the empty map.
		if (governedId != null && results.containsKey(governedId.longValue()))
		{
			return results.get(governedId.longValue());
		}

		return new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public Set<Long> getPermittedIds(
			String                governedClass  ,
			String                permissionType ,
			String                governorClass  ,
			Number                governorId     ,
			String                applicationName
	) {
		// Ids come back as Longs from the governedClassId column of auth.pr_getPermitted.
		return prGetPermitted(em, getIdUser(), governedClass, permissionType, governorClass, governorId, applicationName);
	}

	@Override
	public <T> Set<T> getPermittedObjects(
			Class<T>              clazz          ,
			String                permissionType ,
			String                governorClass  ,
			Number                governorId     ,
			String                applicationName
	) {
		// Results are collected into a HashSet, so entities equal under their equals method appear
		// once.
		Set<T> results = new HashSet<T>();
		try {
			CriteriaBuilder cb		= em.getCriteriaBuilder();
			CriteriaQuery<T> cq		= cb.createQuery(clazz);
			Root<T> from			= cq.from(clazz);
			cq.select(from);
			// The criteria query selects every row of clazz, and the SQL text EntityQueryBuilder
			// produces for it is the base query passed to authDao with the user, permission and
			// governor arguments.
			EntityQueryBuilder<T> eqb = new EntityQueryBuilder<T>(clazz, em, cq, null);
			StoredProcedureQuery spq = authDao.getPRQueryResults(
					em,
					clazz          ,
					clazz.getName(),
					permissionType ,
					this.getIdUser()     ,
					governorClass  ,
					governorId     ,
					applicationName,
					eqb.getSql(),
					""
				);

			spq.execute();

			results.addAll(spq.getResultList());
		}
		catch (Exception e)
		{
			// Any failure is logged and whatever was collected, usually an empty set, is returned,
			// so callers see no exception and cannot tell a failure from having no permitted
			// objects.
			LOG.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Picks the procedure by input shape. Example: ids {"42"} with types {"Edit"} use
	 * pr_checkPermission; ids {"42"} with types {"View","Edit"}, or with null types, use
	 * pr_getPermissionsInstance; ids {"1","2"} use pr_getPermissionsTable; no ids use
	 * pr_getPermissionsAny. Each returns the same id-keyed shape.
	 */
	@Override
	public HashMap<Long, Map<String, String>> getPermissions(
			AuthModelPermission authModelPermission
	) {

		HashMap<Long, Map<String, String>> results = null;

		if (authModelPermission.getGovernedIds() != null && authModelPermission.getGovernedIds().size() > 0)
		{

			// A single type that is the empty string is not sent to pr_checkPermission; it falls
			// through to the instance procedure.
			if (authModelPermission.getGovernedIds().size() == 1)
			{
				// Check for a single instance rather than a table of ids
				if (authModelPermission.getPermissionTypes() != null && authModelPermission.getPermissionTypes().size() == 1
						&&
					!authModelPermission.getPermissionTypes().toArray(new String[authModelPermission.getPermissionTypes().size()])[0].isEmpty()
				)
				{
					// Governed ids are strings parsed with Long.valueOf, so a non-numeric id
					// throws NumberFormatException before any procedure runs.
					results = prCheckPermission(
									em									         ,
									this.getIdUser()                                 ,
									authModelPermission.getGovernedClass()           ,
									authModelPermission.getPermissionTypes().iterator().next()           ,
									Long.valueOf(authModelPermission.getGovernedIds().iterator().next()),
									authModelPermission.getGovernorClass()           ,
									authModelPermission.getGovernorId()              ,
									authModelPermission.getApplicationName()
								);
				}
				else
				{
					// Check for a list of permission types.
					results = prGetPermissionsInstance(
									em								             ,
									this.getIdUser()                                 ,
									authModelPermission.getGovernedClass()	         ,
									Long.valueOf(authModelPermission.getGovernedIds().iterator().next()) ,
									authModelPermission.getGovernorClass()	         ,
									authModelPermission.getGovernorId()              ,
									authModelPermission.getApplicationName()
								);
				}
			}
			else
			{
				// Have multiple ids, so check the permission id list.
				LOG.debug("prGetPermissionsTable"                                    );
				LOG.debug("    idUser: "           + this.getIdUser()                         );
				LOG.debug("    governedClass: "    + authModelPermission.getGovernedClass()   );
				LOG.debug("    governedIds: "      + authModelPermission.getGovernedIds()  );
				LOG.debug("    governorClass: "    + authModelPermission.getGovernorClass()   );
				LOG.debug("    governorId: "       + authModelPermission.getGovernorId()      );
				LOG.debug("    applicationName: "  + authModelPermission.getApplicationName());
				
				results = prGetPermissionsTable(
								em								     ,
								this.getIdUser()                         ,
								authModelPermission.getGovernedClass()	 ,
								authModelPermission.getGovernedIds()     ,
								authModelPermission.getGovernorClass()	 ,
								authModelPermission.getGovernorId()      ,
								authModelPermission.getApplicationName()
							);
			}
		}
		else
		{
			// Instance is not defined, so get permissions for class
			results = prGetPermissionsAny(
								em								             ,
								this.getIdUser()                                 ,
								authModelPermission.getGovernedClass()	         ,
								authModelPermission.getGovernorClass()	         ,
								authModelPermission.getGovernorId()              ,
								authModelPermission.getApplicationName()
							);
		}
			return results;
	}
	
	/*
	 * Calls auth.pr_getPermissionsClass and checks that every requested permission type is returned.
	 */
	protected boolean hasClassPermission(
		final EntityManager   em             ,
		final String          governedClass  ,
		final Set<String>     permissionTypes,
		final String          governorClass  ,
		final Number          governorId     ,
		final String          applicationName,
		final Number          idUser
	) {
		// Runs on the session's own JDBC connection through doWork; closing the statement in
		// finally also closes its result set under JDBC rules. Requested types are matched
		// case-insensitively against returned permissionType values only: rows View and Edit with
		// request {"view"} give true, {"Delete"} gives false, and an empty request gives true.
		Session session = (Session) em.getDelegate();
		
		Set<String> matchingPermissionTypes = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		// JDBC connection to execute the call
		session.doWork(
			new Work()
			{
				@Override
				public void execute(Connection connection) throws SQLException
				{
					CallableStatement stmt = null;

					try
					{
						stmt = connection.prepareCall("{ call auth.pr_getPermissionsClass(?, ?, ?, ?, ?) }");
											
						// idUser must be non-null here; intValue on null throws
						// NullPointerException before the procedure runs.
						stmt.setInt       ( 1, idUser.intValue());
						stmt.setString    ( 2, governedClass    );
						stmt.setString    ( 3, governorClass    );
						// setInt takes a primitive, so an absent governor is bound as an SQL NULL
						// of type INTEGER instead; the other helpers do the same.
						if (governorId != null)
						{
							stmt.setInt( 4, governorId.intValue());
						}
						else
						{
							stmt.setNull( 4, Types.INTEGER      );						
						}
						stmt.setString    ( 5, applicationName  );

						ResultSet rs = stmt.executeQuery();

						while (rs.next())
						{
							String permissionType = rs.getString("permissionType");
							matchingPermissionTypes.add(permissionType);
						}
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);

		for (String permissionType : permissionTypes)
		{
			if (!matchingPermissionTypes.contains(permissionType))
			{
				return false;
			}
		}
		
		return true;
	}


	/*
	 * Calls auth.pr_getPermissionsClass and maps each permission type to its value.
	 */
	protected Map<String, String> prGetPermissionClass(
		EntityManager em             ,
		final Number   idUser          ,
		final String   governedClass   ,
		final String   governorClass   ,
		final Number   governorId      ,
		final String   applicationName
	) {
		// Reads the same procedure as hasClassPermission but keeps the canDo column; if two rows
		// name the same type, ignoring case, the later row's value replaces the earlier one.
		Session session = (Session) em.getDelegate();
		
		final TreeMap<String, String> results = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		// JDBC connection to execute the call
		session.doWork(
			new Work()
			{
				@Override
				public void execute(Connection connection) throws SQLException
				{
					CallableStatement stmt = null;

					try
					{
						stmt = connection.prepareCall("{ call auth.pr_getPermissionsClass(?, ?, ?, ?, ?) }");
											
						stmt.setInt       ( 1, idUser.intValue());
						stmt.setString    ( 2, governedClass    );
						stmt.setString    ( 3, governorClass    );
						if (governorId != null)
						{
							stmt.setInt(4, governorId.intValue());
						}
						else
						{
							stmt.setNull(4, Types.INTEGER);						
						}
						stmt.setString    ( 5, applicationName  );

						ResultSet rs = stmt.executeQuery();

						while (rs.next())
						{
							String permissionType = rs.getString("permissionType");
							String permission = rs.getString("canDo");
							results.put(permissionType, permission);
						}
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);

		return results;
	}

	/*
	 * Checks that every governed id has each requested permission type set to "Y".
	 */
	protected boolean hasAllPermissions(AuthModelPermission authModelPermission, HashMap<Long, Map<String, String>> results) {

		// Fails fast on the first gap. Example: ids {"7","8"}, types {"Edit"}, results
		// {7:{Edit:"Y"}} give false because 8 has no entry; with 8:{Edit:"y"} added it gives true,
		// since the flag compare ignores case. An empty type set passes as long as every id has an
		// entry.
		for (String governedId : authModelPermission.getGovernedIds())
		{
			// Was a result returned for the governed class instance?
			Long id = Long.valueOf(governedId);			
			if (results.containsKey(id))
			{
				// Check each of the specified permissions
				Map<String, String> permissions = results.get(id);
				for (String permissionType : authModelPermission.getPermissionTypes())
				{
					// A permission has not been specified, so fail (return false).
					if (!permissions.containsKey(permissionType))
					{
						return false;
					}
					
					// Check is the permission has been denied.
					String value = permissions.get(permissionType);
					if (value == null || !value.equalsIgnoreCase("Y"))
					{
						return false;						
					}
				}
			}
			else
			{
				// No results returned for the specified governed class instance.
				return false;	
			}

		}
		return true;
	}


	/*
	 * Internally calls the stored procedure => auth.pr_checkPermission.
	 */
	protected HashMap<Long, Map<String, String>> prCheckPermission(
			EntityManager em            ,
			final Number   idUser         ,
			final String   governedClass  ,
			final String   permissionType ,
			final Number   governedId     ,
			final String   governorClass  ,
			final Number   governorId     ,
			final String   applicationName
	) {
		// Sends one type and one id; rows go through mapPermissionsFromResultSet so the caller
		// gets the same id-keyed shape as the other procedures. governedId must be non-null for
		// its intValue call.
		final Session session = (Session) em.getDelegate();
		
		LOG.debug("prCheckPermission"                 );
		LOG.debug("    idUser: "         + idUser        );
		LOG.debug("    permissionType: " + permissionType);
		LOG.debug("    governedClass: "  + governedClass );
		LOG.debug("    governedId: "     + governedId    );
		LOG.debug("    governorClass: "  + governorClass );
		LOG.debug("    governorId: "     + governorId    );
		LOG.debug("    applicationName: "+ applicationName);
		
		final HashMap<Long, Map<String, String>> results = new HashMap<Long, Map<String, String>>(); 
		
		// JDBC connection to execute the call
		session.doWork(
			new Work()
			{
				@Override
				public void execute(Connection connection) throws SQLException
				{
					CallableStatement stmt = null;

					try
					{
						stmt = connection.prepareCall("{ call auth.pr_checkPermission(?, ?, ?, ?, ?, ?, ?) }");
											
						stmt.setInt       ( 1, idUser.intValue() );
						stmt.setString    ( 2, permissionType    );
						stmt.setString    ( 3, governedClass     );
						stmt.setInt       ( 4, governedId.intValue());
						stmt.setString    ( 5, governorClass     );
						if (governorId != null)
						{
							stmt.setInt( 6, governorId.intValue());
						}
						else
						{
							stmt.setNull( 6, Types.INTEGER       );
						}
						stmt.setString    ( 7, applicationName   );

						ResultSet rs = stmt.executeQuery();
						
						mapPermissionsFromResultSet(rs, results);
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);
		
		return results;		
	}


	
	/*
	 * Internally calls the stored procedure => auth.pr_getPermissionsInstance.
	 */
	protected HashMap<Long, Map<String, String>> prGetPermissionsInstance(
			EntityManager em            ,
			final Number   idUser         ,
			final String   governedClass  ,
			final Number   governedId     ,
			final String   governorClass  ,
			final Number   governorId     ,
			final String   applicationName
	) {
		// Like prCheckPermission but with no type argument, so the map holds whatever permission
		// columns the procedure returns for that one id.
		final Session session = (Session) em.getDelegate();
		
		LOG.debug("prGetPermissionsInstance"     );
		LOG.debug("    idUser: "         + idUser        );
		LOG.debug("    governedClass: "  + governedClass );
		LOG.debug("    governedId: "     + governedId    );
		LOG.debug("    governorClass: "  + governorClass );
		LOG.debug("    governorId: "     + governorId    );
		LOG.debug("    applicationName: "+ applicationName);
		
		final HashMap<Long, Map<String, String>> results = new HashMap<Long, Map<String, String>>(); 
		
		// JDBC connection to execute the call
		session.doWork(
			new Work()
			{
				@Override
				public void execute(Connection connection) throws SQLException
				{
					CallableStatement stmt = null;

					try
					{
						stmt = connection.prepareCall("{ call auth.pr_getPermissionsInstance(?, ?, ?, ?, ?, ?) }");
											
						stmt.setInt       ( 1, idUser.intValue() );
						stmt.setString    ( 2, governedClass     );
						stmt.setInt       ( 3, governedId.intValue());
						stmt.setString    ( 4, governorClass     );
						if (governorId != null)
						{
							stmt.setInt( 5, governorId.intValue());
						}
						else
						{
							stmt.setNull( 5, Types.INTEGER       );
						}
						stmt.setString    ( 6, applicationName   );

						ResultSet rs = stmt.executeQuery();
						
						mapPermissionsFromResultSet(rs, results);
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);
		
		return results;		
	}


	/*
	 * Internally calls the stored procedure => auth.pr_getPermissionsAny.
	 */
	protected HashMap<Long, Map<String, String>> prGetPermissionsAny(
			EntityManager em             ,
			final Number   idUser          ,
			final String   governedClass   ,
			final String   governorClass   ,
			final Number   governorId      ,
			final String   applicationName
	) {
		// No id is sent, so the result may hold one entry for each governed id the procedure
		// returns for the class.
		final Session session = (Session) em.getDelegate();
		
		LOG.debug("prGetPermissionsAny"           );
		LOG.debug("    idUser: "          + idUser          );
		LOG.debug("    governedClass: "   + governedClass   );
		LOG.debug("    governorClass: "   + governorClass   );
		LOG.debug("    governorId: "      + governorId      );
		LOG.debug("    applicationName: " + applicationName );
		
		final HashMap<Long, Map<String, String>> results = new HashMap<Long, Map<String, String>>(); 
		
		// JDBC connection to execute the call
		session.doWork(
			new Work()
			{
				@Override
				public void execute(Connection connection) throws SQLException
				{
					CallableStatement stmt = null;

					try
					{
						stmt = connection.prepareCall("{ call auth.pr_getPermissionsAny(?, ?, ?, ?, ?) }");
											
						stmt.setInt       ( 1, idUser.intValue());
						stmt.setString    ( 2, governedClass     );
						stmt.setString    ( 3, governorClass     );
						if (governorId != null)
						{
							stmt.setInt( 4, governorId.intValue());
						}
						else
						{
							stmt.setNull( 4, Types.INTEGER       );						
						}
						stmt.setString    ( 5, applicationName   );
						
						ResultSet rs = stmt.executeQuery();
						

						mapPermissionsFromResultSet(rs, results);
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);

		return results;		
	}


	/*
	 * Internally calls the stored procedure => auth.pr_getPermissionsTable with a table-valued parameter of ids.
	 */
	protected HashMap<Long, Map<String, String>> prGetPermissionsTable(
			EntityManager em				,
			final Number   idUser			,
			final String   governedClass	,
			final Set<?>   governedIds	,
			final String   governorClass	,
			final Number   governorId		,
			final String   applicationName
	) {
		// Builds one batch that declares a variable of table type auth.idTableType, fills it, then
		// EXECs the procedure. Example: ids {3, 9} give "SET NOCOUNT ON; DECLARE @governedClassIds
		// auth.idTableType;  INSERT INTO @governedClassIds (id) VALUES (3), (9); EXEC
		// auth.pr_getPermissionsTable ?, ?, ?, ?, ?, @governedClassIds;".
		Session session = (Session) em.getDelegate();
		
		HashMap<Long, Map<String, String>> results = new HashMap<Long, Map<String, String>>();

		// JDBC connection to execute the call
		session.doWork(
			new Work()
			{
				@Override
				public void execute(Connection connection) throws SQLException
				{
					// SET NOCOUNT ON keeps the inserts from reporting row counts ahead of the
					// procedure's rows, so executeQuery gets the result set first.
					StringBuffer sql = new StringBuffer("SET NOCOUNT ON; ");

					// Declare table-valued parameter for id.
					sql.append ( "DECLARE @governedClassIds auth.idTableType; " );
					// Ids enter the text as digits produced from long values, while the other
					// arguments stay bound, so the ordinals set below count only the five
					// placeholders in the EXEC.
					sql.append ( getTableTypeInserts(governedIds, "@governedClassIds") );
					sql.append("; ");
					sql.append ( "EXEC auth.pr_getPermissionsTable ?, ?, ?, ?, ?, @governedClassIds;" );

					// Execute the sql as a prepared statement.
					PreparedStatement stmt = null;
					
					try
					{
						stmt = connection.prepareStatement(sql.toString());

						stmt.setInt       ( 1, idUser.intValue() );
						stmt.setString    ( 2, governedClass     );
						stmt.setString    ( 3, governorClass     );
						if (governorId != null)
						{
							stmt.setInt( 4, governorId.intValue());
						}
						else
						{
							stmt.setNull( 4, Types.INTEGER       );
						}
						stmt.setString    ( 5, applicationName   );
						
						ResultSet rs = stmt.executeQuery();

						mapPermissionsFromResultSet( rs, results );
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);

		return results;
	}

	/*
	 * Internally calls the stored procedure => auth.pr_getPermitted.
	 */
	protected Set<Long> prGetPermitted(
			EntityManager em             ,
			final Number   idUser          ,
			final String   governedClass   ,
			final String   permissionType  ,
			final String   governorClass   ,
			final Number   governorId      ,
			final String   applicationName
	) {
		Session session = (Session) em.getDelegate();
		
		final Set<Long> results = new HashSet<Long>();

		// JDBC connection to execute the call
		session.doWork(
			new Work()
			{
				@Override
				public void execute(Connection connection) throws SQLException
				{
					CallableStatement stmt = null;
					
					try
					{
						stmt = connection.prepareCall("{ call auth.pr_getPermitted(?, ?, ?, ?, ?, ?) }");
						
						stmt.setInt       ( 1, idUser.intValue()  );
						stmt.setString    ( 2, permissionType   );
						stmt.setString    ( 3, governedClass    );
						stmt.setString    ( 4, governorClass    );
						if (governorId != null)
						{
							stmt.setInt( 5, governorId.intValue());
						}
						else
						{
							stmt.setNull( 5, Types.INTEGER      );						
						}
						stmt.setString    ( 6, applicationName  );

						ResultSet rs = stmt.executeQuery();
	
						while (rs.next())
						{
							// getLong returns 0 for an SQL NULL, so such a row adds 0L; duplicate
							// ids collapse in the set.
							Long governedClassId = rs.getLong("governedClassId");
							results.add(governedClassId);
						}
						
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);

		return results;
	}

	
	
	/*
	 * Maps the value of the data record to the corresponding map.
	 */
	private void mapPermissionsFromResultSet(ResultSet rs, HashMap<Long, Map<String, String>> results) throws SQLException
	{
		// Columns 1 and 2 are skipped and every column from 3 onward becomes a permission entry by
		// name, governedClassId included if it sits there. Each row replaces the map for its id,
		// so a repeated id keeps only its last row. Example: columns (governedClassId, c2, View,
		// Edit) with row (42, x, 'Y', NULL) give {42:{View:"Y"}}; the NULL is left out, so
		// hasAllPermissions treats Edit as missing.
		ResultSetMetaData rsmd = rs.getMetaData();

		while (rs.next())
		{
			Long governedClassId = rs.getLong("governedClassId");
			
			TreeMap<String, String> permissions = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			results.put(governedClassId, permissions);
			
			for (int i = 3; i <= rsmd.getColumnCount(); i++)
			{
				String columnName = rsmd.getColumnName(i);				
				String value = rs.getString(columnName);
				
				if (value != null)
				{
					permissions.put(columnName, value);
				}
			}
		}
	}

	/*
	 * Wraps the parameter in single quotes, doubling any embedded quotes.
	 * A null parameter becomes NULL.
	 */
	protected String quoteString(String parameter)
	{
		if (parameter == null)
		{
			return "NULL";
		}
		else
		{
			// Example: O'Neil becomes 'O''Neil', and null becomes the bare word NULL rather than a
			// quoted string.
			return "'" + parameter.replaceAll("'", "''") + "'";
		}
	}


	/*
	 * Generates the series of insert statements that fill the table-valued parameter
	 * with the given ids.
	 */
	protected String getTableTypeInserts(Set<?> idList, String tableValuedParameter)
	{
		// Example: 2500 ids give three INSERT statements holding 1000, 1000 and 500 rows, joined
		// by "; " with no trailing semicolon, which the caller adds. Null ids are skipped without
		// counting; an empty or all-null set gives an empty string.
		String insertStatement = " INSERT INTO " + tableValuedParameter + " (id) VALUES ";
		String semiColon = "; ";
		String comma = ", ";
		StringBuilder sb = new StringBuilder();
		Integer counter = 0;

		for (Object id : idList)
		{
			if (id != null)
			{

				// Start a new insert statement every 1000 rows.
				if (counter > 0)
				{
					// counter is per statement, so reaching 1000 closes the current INSERT and
					// resets it; the id being added then opens the next one.
					if ( (counter % 1000) == 0 )
					{
						/*
						 * Proceeded 1000 id entries, so appending the semi-colon. See the logic below for
						 * appending the insert statement.
						 */
						sb.append ( semiColon );
						counter = 0;
					}
				}

				// If previous 1000 entries, then add a new insert statement.
				if ( counter == 0 )
				{
					sb.append( insertStatement );
				}

				// if not beginning then add comma
				if ( counter > 0 )
				{
					sb.append( comma );
				}

				// Append the value to the list; ids given as text are parsed as numbers.
				sb.append('(');
				// Numbers are cut to long (3.7 becomes 3); other values are trimmed and parsed, so
				// " 12 " becomes 12 and a non-numeric value throws NumberFormatException.
				if (id instanceof Number)
				{
					sb.append(((Number) id).longValue());
				}
				else
				{
					sb.append(Long.parseLong(id.toString().trim()));
				}
				sb.append(')');
				counter++;
			}
		}
		return sb.toString();
	}

	/**
	 * Selects from the table-valued function auth.fn_getPermissions rather than calling a
	 * procedure, and binds the application name second, ahead of the classes, unlike the
	 * procedures. Rows fold into governedClass, then governorId, then a case-insensitive set of
	 * permission types.
	 */
	@Override
	public Map<String,Map<Long,Set<String>>> getPermissionsMapByClass(String governedClass, String governorClass, Number governorId, String applicationName) {
		Session session = (Session) em.getDelegate();
		final Map<String,Map<Long,Set<String>>> map = new HashMap<String,Map<Long,Set<String>>>();
		
		// JDBC connection to execute the call
		session.doWork
		(
			new Work() {
				@Override
				public void execute(Connection connection) throws SQLException
				{
					StringBuffer sql = new StringBuffer ( "SELECT permissionType, governedClass, governorId FROM auth.fn_getPermissions(?, ?, ?, ?, ?)" );

					// Execute the sql as a prepared statement.
					PreparedStatement stmt = null;
					
					try
					{
						stmt = connection.prepareStatement(sql.toString());

						Integer idUser = getIdUser();
						// Unlike the pr helpers, a null user id is bound as SQL NULL here instead
						// of throwing.
						if (idUser != null)
						{
							stmt.setInt( 1, idUser.intValue());
						}
						else
						{
							stmt.setNull( 1, Types.INTEGER      );
						}
						stmt.setString    ( 2, applicationName  );
						stmt.setString    ( 3, governedClass    );
						stmt.setString    ( 4, governorClass    );
						if (governorId != null)
						{
							stmt.setInt( 5, governorId.intValue());
						}
						else
						{
							stmt.setNull( 5, Types.INTEGER      );
						}
						
						ResultSet rs = stmt.executeQuery();
						

						while (rs.next())
						{
							String permissionType = rs.getString("permissionType");
							// These locals shadow the method parameters inside the loop; the
							// parameters were already bound above, so within the loop the names
							// refer to row values.
							String governedClass  = rs.getString("governedClass" );
							// getLong gives 0 for an SQL NULL governor, so such rows group under
							// key 0L.
							Long governorId		 = rs.getLong("governorId"    );
							
							// Inner maps are created the first time a class or governor appears,
							// so repeated rows accumulate into one set.
							if (!map.containsKey(governedClass))
							{
								map.put(governedClass, new HashMap<Long,Set<String>>());
							}
							
							Map<Long,Set<String>> govMap = map.get(governedClass);
							if (!govMap.containsKey(governorId))
							{
								govMap.put(governorId, new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
							}
							
							Set<String> permissions = govMap.get(governorId);
							
							permissions.add(permissionType);
						}
					}
					finally
					{
						if (stmt != null) stmt.close();
					}
				}
			}
		);

		return map;
	}
}
