/*
 * Stand-in for the SQL Server JDBC driver, for the tests only: it opens the H2 database behind
 * "jdbc:standin:h2:..." and turns the one T-SQL batch that H2 cannot run, the table-valued
 * parameter of AuthModelPermissionServiceImpl.prGetPermissionsTable, into a call of the H2 alias
 * with the ids. As SQL Server's driver does, it supports named parameters: those of
 * auth.pr_getQueryResults go to their place in the alias, and the ones not given stay null.
 * Everything else passes through untouched.
 */
package hci.ri.auth.stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandInDriver implements Driver {

	private static final String PREFIX = "jdbc:standin:";

	private static final Pattern TABLE_BATCH = Pattern.compile(
			"SET NOCOUNT ON; DECLARE @governedClassIds auth.idTableType; (.*)EXEC auth.pr_getPermissionsTable "
					+ "\\?, \\?, \\?, \\?, \\?, @governedClassIds;", Pattern.DOTALL);

	private static final Pattern ID = Pattern.compile("\\((-?\\d+)\\)");

	/** The parameters of auth.pr_getQueryResults, in the order of its alias. */
	private static final List<String> QUERY_RESULTS_PARAMETERS = Arrays.asList("idUser", "permissionType",
			"governedClass", "query", "orderBy", "governorClass", "governorId", "applicationName");

	static {
		try {
			DriverManager.registerDriver(new SqlServerStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = new org.h2.Driver().connect("jdbc:" + url.substring(PREFIX.length()), info);
		return proxy(Connection.class, (method, args) -> {
			if (method.getName().equals("prepareStatement") && args.length == 1) {
				args[0] = rewrite((String) args[0]);
			} else if (method.getName().equals("getMetaData")) {
				DatabaseMetaData metaData = h2.getMetaData();
				return proxy(DatabaseMetaData.class,
						(m, a) -> m.getName().equals("supportsNamedParameters") ? true : m.invoke(metaData, a));
			} else if (method.getName().equals("prepareCall") && args.length == 1
					&& ((String) args[0]).startsWith("{call auth.pr_getQueryResults(")) {
				return queryResultsCall(h2);
			}
			return method.invoke(h2, args);
		});
	}

	/**
	 * A call of all the alias's parameters, null until set; a parameter set by name goes to its place.
	 */
	private static CallableStatement queryResultsCall(Connection h2) throws SQLException {
		CallableStatement call = h2.prepareCall("{call auth.pr_getQueryResults("
				+ String.join(", ", Collections.nCopies(QUERY_RESULTS_PARAMETERS.size(), "?")) + ")}");
		for (int i = 1; i <= QUERY_RESULTS_PARAMETERS.size(); i++) {
			call.setNull(i, Types.NULL);
		}
		return proxy(CallableStatement.class, (method, args) -> {
			// Named parameters work only on auth.pr_getQueryResults calls; SQL Server's driver
			// accepts them on any callable statement.
			if (method.getName().startsWith("set") && args != null && args.length > 1 && args[0] instanceof String) {
				Class<?>[] types = method.getParameterTypes().clone();
				types[0] = int.class;
				args[0] = QUERY_RESULTS_PARAMETERS.indexOf(args[0]) + 1;
				method = CallableStatement.class.getMethod(method.getName(), types);
			}
			return method.invoke(call, args);
		});
	}

	private interface Handler {
		Object invoke(Method method, Object[] args) throws Exception;
	}

	private static <T> T proxy(Class<T> type, Handler handler) {
		return type.cast(Proxy.newProxyInstance(SqlServerStandInDriver.class.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					try {
						return handler.invoke(method, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	static String rewrite(String sql) {
		Matcher batch = TABLE_BATCH.matcher(sql);
		if (!batch.matches()) {
			return sql;
		}
		StringJoiner ids = new StringJoiner(",");
		Matcher id = ID.matcher(batch.group(1));
		while (id.find()) {
			ids.add(id.group(1));
		}
		return "CALL auth.pr_getPermissionsTable(?, ?, ?, ?, ?, '" + ids + "')";
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Empty, where SQL Server's driver lists its connection properties.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Throws, where SQL Server's driver returns its logger.
		throw new SQLFeatureNotSupportedException();
	}
}
