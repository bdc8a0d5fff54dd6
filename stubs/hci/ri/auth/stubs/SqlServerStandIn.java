/*
 * Stand-in for Microsoft SQL Server, for the tests only: master.dbo.setAppUser and the procedures
 * of the "auth" database, as H2 Java aliases (created by sqlserver-standin.sql) that compute their
 * answers from the auth.Permission table.
 */
package hci.ri.auth.stubs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.h2.tools.SimpleResultSet;

public class SqlServerStandIn {

	/**
	 * Records the application user on the connection's session, where SELECT @appUser reads it.
	 */
	public static void setAppUser(Connection conn, String userLogin) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement("SET @appUser = ?")) {
			stmt.setString(1, userLogin);
			stmt.execute();
		}
	}

	public static ResultSet checkPermission(Connection conn, Integer idUser, String permissionType, String governedClass,
			Integer governedId, String governorClass, Integer governorId, String applicationName) throws SQLException {
		return permissionRows(conn, idUser, permissionType, governedClass, Collections.singleton(governedId),
				governorClass, governorId, applicationName);
	}

	public static ResultSet getPermissionsInstance(Connection conn, Integer idUser, String governedClass, Integer governedId,
			String governorClass, Integer governorId, String applicationName) throws SQLException {
		return permissionRows(conn, idUser, null, governedClass, Collections.singleton(governedId), governorClass,
				governorId, applicationName);
	}

	public static ResultSet getPermissionsAny(Connection conn, Integer idUser, String governedClass, String governorClass,
			Integer governorId, String applicationName) throws SQLException {
		return permissionRows(conn, idUser, null, governedClass, null, governorClass, governorId, applicationName);
	}

	/**
	 * The table-valued parameter of ids comes as a comma-separated list (see SqlServerStandInDriver).
	 */
	public static ResultSet getPermissionsTable(Connection conn, Integer idUser, String governedClass, String governorClass,
			Integer governorId, String applicationName, String governedIds) throws SQLException {
		Set<Integer> ids = new TreeSet<>();
		for (String id : governedIds.split(",")) {
			ids.add(Integer.valueOf(id.trim()));
		}
		return permissionRows(conn, idUser, null, governedClass, ids, governorClass, governorId, applicationName);
	}

	/** Class-wide permission types granted. */
	public static ResultSet getPermissionsClass(Connection conn, Integer idUser, String governedClass, String governorClass,
			Integer governorId, String applicationName) throws SQLException {
		return select(conn, "permissionType, canDo", "governedClassId IS NULL", idUser, null, governedClass,
				governorClass, governorId, applicationName, "Y");
	}

	/** Ids of the governed class on which the permission type is granted. */
	public static ResultSet getPermitted(Connection conn, Integer idUser, String permissionType, String governedClass,
			String governorClass, Integer governorId, String applicationName) throws SQLException {
		return select(conn, "governedClassId", "governedClassId IS NOT NULL", idUser, permissionType, governedClass,
				governorClass, governorId, applicationName, "Y");
	}

	/** Table function: the permission types granted, by governed class and governor id. */
	public static ResultSet getPermissionsFunction(Connection conn, Integer idUser, String applicationName,
			String governedClass, String governorClass, Integer governorId) throws SQLException {
		if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
			SimpleResultSet columns = new SimpleResultSet();
			columns.addColumn("permissionType", Types.VARCHAR, 100, 0);
			columns.addColumn("governedClass", Types.VARCHAR, 255, 0);
			columns.addColumn("governorId", Types.INTEGER, 10, 0);
			return columns;
		}
		return select(conn, "permissionType, governedClass, governorId", null, idUser, null, governedClass,
				governorClass, governorId, applicationName, "Y");
	}

	/**
	 * Runs the query, which ends in "... in ", on the ids that the user is permitted. Its parameters
	 * come by name (see SqlServerStandInDriver); the ones not given are null.
	 */
	public static ResultSet getQueryResults(Connection conn, Integer idUser, String permissionType, String governedClass,
			String query, String orderBy, String governorClass, Integer governorId, String applicationName)
			throws SQLException {
		StringJoiner ids = new StringJoiner(", ", "(", ")");
		ids.setEmptyValue("(NULL)");
		try (ResultSet rs = getPermitted(conn, idUser, permissionType, governedClass, governorClass, governorId,
				applicationName)) {
			while (rs.next()) {
				ids.add(String.valueOf(rs.getInt(1)));
			}
		}
		return conn.createStatement().executeQuery(query + ids + " " + orderBy);
	}

	/**
	 * One row per governed id: governedClass, governedClassId, then a Y/N column per permission
	 * type. Rows for an id override the class-wide rows. With no ids, every id that has rows.
	 */
	private static ResultSet permissionRows(Connection conn, Integer idUser, String permissionType, String governedClass,
			Collection<Integer> governedIds, String governorClass, Integer governorId, String applicationName)
			throws SQLException {
		Set<String> types = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		Map<Integer, Map<String, String>> byId = new TreeMap<>();
		Map<String, String> classWide = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		try (ResultSet rs = select(conn, "governedClassId, permissionType, canDo", null, idUser, permissionType,
				governedClass, governorClass, governorId, applicationName, null)) {
			while (rs.next()) {
				Integer id = (Integer) rs.getObject(1);
				types.add(rs.getString(2));
				(id == null ? classWide : byId.computeIfAbsent(id, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)))
						.put(rs.getString(2), rs.getString(3));
			}
		}
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("governedClass", Types.VARCHAR, 255, 0);
		result.addColumn("governedClassId", Types.INTEGER, 10, 0);
		for (String type : types) {
			result.addColumn(type, Types.VARCHAR, 1, 0);
		}
		for (Integer id : governedIds != null ? governedIds : byId.keySet()) {
			Map<String, String> values = new TreeMap<>(classWide);
			values.putAll(byId.getOrDefault(id, Collections.emptyMap()));
			if (!values.isEmpty()) {
				List<Object> row = new ArrayList<>(Arrays.asList(governedClass, id));
				for (String type : types) {
					row.add(values.get(type));
				}
				result.addRow(row.toArray());
			}
		}
		return result;
	}

	/**
	 * Rows of auth.Permission for the user; each other value filters only when it is given.
	 */
	private static ResultSet select(Connection conn, String columns, String condition, Integer idUser,
			String permissionType, String governedClass, String governorClass, Integer governorId, String applicationName,
			String canDo) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT DISTINCT " + columns + " FROM auth.Permission WHERE idUser = ?");
		if (condition != null) {
			sql.append(" AND ").append(condition);
		}
		String[] names = {"permissionType", "governedClass", "governorClass", "governorId", "applicationName", "canDo"};
		Object[] given = {permissionType, governedClass, governorClass, governorId, applicationName, canDo};
		List<Object> values = new ArrayList<>(Collections.singletonList(idUser));
		for (int i = 0; i < names.length; i++) {
			if (given[i] != null) {
				sql.append(" AND ").append(names[i]).append(" = ?");
				values.add(given[i]);
			}
		}
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		for (int i = 0; i < values.size(); i++) {
			stmt.setObject(i + 1, values.get(i));
		}
		return stmt.executeQuery();
	}
}
