package hci.ri.auth.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.ParameterExpression;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.hql.internal.ast.ASTQueryTranslatorFactory;
import org.hibernate.hql.spi.QueryTranslator;
import org.hibernate.internal.util.StringHelper;
import org.hibernate.jpa.HibernateEntityManager;
import org.hibernate.jpa.criteria.CriteriaQueryImpl;
import org.hibernate.jpa.criteria.compile.CriteriaQueryTypeQueryAdapter;
import org.hibernate.jpa.criteria.compile.ExplicitParameterInfo;
import org.hibernate.jpa.criteria.compile.ImplicitParameterBinding;
import org.hibernate.jpa.criteria.compile.InterpretedParameterMetadata;
import org.hibernate.jpa.criteria.compile.RenderingContext;
import org.hibernate.jpa.internal.EntityManagerImpl;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a JPA CriteriaQuery into raw SQL split in two parts. getSql() ends with
 * "<alias>.<idColumn> in " so the caller can append an id list. getSqlOrder() holds the order by
 * and paging tail that goes after that list. Literal values are written into the SQL text instead
 * of being bound.
 */
public class EntityQueryBuilder<E>
{

	private static final Logger log = LoggerFactory.getLogger(EntityQueryBuilder.class);

	// Paremeters filled out by the builder
	private String sql = ""; // Raw SQL to generate entities
	private String sqlOrder = ""; // Raw SQL "order by"
	private String offsetFetch = ""; // Each DBMS Oracle "offset", SQL Server "fetch first", Postgres "offset - limit", ...

	String entityName; // Class/Table name (No schema, no "_mv", just table/class name)
	String entityIdColumn; // Column/Field used in a "where" (it is assumed that the column is an "Id")
	CriteriaQuery<E> criteriaQuery; // User query in JPA "CriteriaQuery" format

	final List<ImplicitParameterBinding> implicitParameterBindings = new ArrayList<>(); // Parameters used by the builder
	final Map<String, Object> parameterMap = new HashMap<>(); // Parameters for Implicits

	public EntityQueryBuilder(Class<E> entity, EntityManager em, CriteriaQuery<E> criteriaQuery, String offsetFetch)
			throws Exception
	{
		log.debug("EntityQueryBuilder for " + entity.toString());
		log.debug("    " + criteriaQuery.toString());
		log.debug("    " + offsetFetch);

		this.criteriaQuery = criteriaQuery;
		this.offsetFetch = offsetFetch;

		// parseEntity must run first because parse() appends entityIdColumn to the SQL.
		parseEntity(entity);
		parse(em);
	}

	public String getSql()
	{
		return sql;
	}

	public String getSqlOrder()
	{
		return sqlOrder;
	}

	/**
	 * Parses the entity and fills out "entityName" and "entityIdColumn"
	 * 
	 * @param entity
	 * @throws Exception
	 */
	private void parseEntity(Class<E> entity) throws Exception
	{
		entityName = entity.getSimpleName();
		Column column;
		// Only fields declared on the class itself are scanned, so an @Id inherited from a
		// superclass is not found and the constructor throws. The first @Id field found wins.
		for (Field field : entity.getDeclaredFields())
		{
			Id id = field.getAnnotation(Id.class);
			if (id != null)
			{
				column = field.getAnnotation(Column.class);
				entityIdColumn = (column != null) ? column.name() : field.getName();
				break;
			}
		}
		if (entityIdColumn == null)
		{
			throw new Exception("Entity requires a field to have an @Id annotation.");
		}
	}

	/**
	 * Parses the CriteriaQuery
	 * 
	 * @param em
	 */
	public void parse(EntityManager em)
	{
		// Requires Hibernate as the JPA provider; any other EntityManager fails this cast.
		EntityManagerImpl entityManager =
				(EntityManagerImpl) em.unwrap(HibernateEntityManager.class);

		// Order matters. setParameters fills the '?' placeholders of the final SQL in the order
		// the literal bindings were registered while rendering, so it runs after both conversions.
		convertJPQLtoHQL(entityManager); // Generates the HQL and also the parameters info (count, names, ...)
		convertHQLtoSQL(entityManager); // Generates the SQL
		setParameters(); // Replaces '?' with actual values
		log.debug("parse: " + sql);
		
		// Parses "order by"
		sqlOrder = "";
		// The split happens at the first lowercase "order by"; everything from there to the end
		// moves to sqlOrder.
		int iOrderBy = sql.indexOf("order by");
		if (iOrderBy != -1)
		{
			sqlOrder = sql.substring(iOrderBy);
			sql = sql.substring(0, iOrderBy);
		}
		if (offsetFetch != null && !offsetFetch.isEmpty())
		{ // Each DBMS Oracle "offset", SQL Server "fetch first", Postgres "offset - limit", ...
			sqlOrder += " " + offsetFetch;
		}

		// Rebuilds SQL query in which we are interested in the actual "ids" of the rows to be returned
		String alias = sql.substring(sql.indexOf(" from ") + 6);
		alias = alias.substring(alias.indexOf(" ") + 1);
		if (alias.indexOf(" ") != -1)
		{
			alias = alias.substring(0, alias.indexOf(" "));
		}
		log.debug("Alias: " + alias);
		// The non-greedy match rewrites every "select ... from " so that whole rows of the aliased
		// table are returned.
		sql = sql.replaceAll("select.*? from ", "select " + alias + ".* from ");
		// The SQL is left ending in "in "; the caller must append the id list before running it.
		if (sql.contains(" where "))
		{
			sql += " and " + alias + "." + entityIdColumn + " in ";
		}
		else
		{
			sql = sql + " where " + alias + "." + entityIdColumn + " in ";
		}
		
		log.debug("Query: " + sql);
		log.debug("Order by: " + sqlOrder);
	}

	/**
	 * Escape single quotes with additional single quote [O'Henry] => [O''Henry]
	 */
	private String escape(String value)
	{
		value = value.replaceAll("'", "''");
		return value;
	}

	/**
	 * Replaces '?' with actual values (Implicits)
	 */
	private void setParameters()
	{
		// Cleans up sql generated
		sql = sql.replaceAll("[ ]+", " "); // Removes duplicated spaces

		// Searching from the end of the last inserted value keeps a '?' inside that value from
		// being taken as the next placeholder.
		int from = 0; // Placeholders are searched only after the values already inserted
		for (int i = 0; i < implicitParameterBindings.size(); i++)
		{
			ImplicitParameterBinding ipb = implicitParameterBindings.get(i);
			String parameterName = ipb.getParameterName();
			// Every binding has a value here, because registerLiteralParameterBinding fills the
			// list and the map together.
			String value = parameterMap.get(parameterName).toString();
			int ix = sql.indexOf("?", from);
			String replacement = null;
			if (ipb.getJavaType() == String.class)
			{
				// TODO cannot escape '%'
				value = escape(value); // -> [O'Henry] => [O''Henry]
				// " like " is exactly the six characters before the '?'. Example: "where a.name
				// like ?" with O'Henry becomes "like '%O''Henry%'".
				if (sql.substring(ix - 6, ix).contains(" like "))
				{
					replacement = "'%" + value + "%'";
				}
				else
				{
					replacement = "'" + value + "'";
				}
			}
			else if (Number.class.isAssignableFrom(ipb.getJavaType()))
			{
				replacement = value;
			}
			else if (ipb.getJavaType() == Date.class) // WARNING No implementation for "DateTime"!!!
			{
				// TODO set format...
				replacement = "'" + value + "'";
			}
			else
			{
				// TODO Depending of the type, we would change the replacement.
				log.debug("Type non supported: " + ipb.getJavaType().getCanonicalName());
			}
			// Unsupported types leave their '?' in place without moving "from". The next binding
			// then takes that same placeholder.
			if (replacement != null && ix != -1)
			{
				sql = sql.substring(0, ix) + replacement + sql.substring(ix + 1);
				from = ix + replacement.length();
			}
		}
	}

	/**
	 * Parses the the criteria query to obtain the HQL query, also populates the "implicitParameterBindings" for later replacement in the SQL query
	 * 
	 * @param entityManager
	 */
	private void convertJPQLtoHQL(EntityManagerImpl entityManager)
	{
		CriteriaQueryImpl criteria = (CriteriaQueryImpl) this.criteriaQuery;
		// TODO set "*QueryParameterInfo" right
		final Map<ParameterExpression<?>, ExplicitParameterInfo<?>> explicitParameterInfoMap =
				new HashMap<ParameterExpression<?>, ExplicitParameterInfo<?>>();
		
		// criteria.interpret calls back into this context. Aliases come out as generatedAlias0,
		// generatedAlias1, ... Explicit and literal parameters share one counter, giving param0,
		// param1, ...
		final RenderingContext renderingContext = new RenderingContext()
		{
			// The alias gives to each referenced table in the query such as "t1" in "from TABLE t1"
			private int aliasCount;
			private int explicitParameterCount;

			@Override
			public String generateAlias()
			{
				return "generatedAlias" + this.aliasCount++;
			}
			
			public String generateParameterName()
			{
				return "param" + this.explicitParameterCount++;
			}
			
			@Override
			public ExplicitParameterInfo registerExplicitParameter(
					ParameterExpression<?> criteriaQueryParameter)
			{
				// Each ParameterExpression gets a single info object, so repeated uses share one
				// name.
				ExplicitParameterInfo parameterInfo = explicitParameterInfoMap.get(criteriaQueryParameter);
				if (parameterInfo == null)
				{
					// A name is preferred over a position; with neither, a generated paramN name
					// is used.
					if (StringHelper.isNotEmpty(criteriaQueryParameter.getName()))
					{
						parameterInfo = new ExplicitParameterInfo(
								criteriaQueryParameter.getName(),
								null,
								criteriaQueryParameter.getJavaType()
								);
					}
					else if (criteriaQueryParameter.getPosition() != null)
					{
						parameterInfo = new ExplicitParameterInfo(
								null,
								criteriaQueryParameter.getPosition(),
								criteriaQueryParameter.getJavaType()
								);
					}
					else
					{
						parameterInfo = new ExplicitParameterInfo(
								generateParameterName(),
								null,
								criteriaQueryParameter.getJavaType()
								);
					}
					explicitParameterInfoMap.put(criteriaQueryParameter, parameterInfo);
				}
				return parameterInfo;
			}
			
			@Override
			public String getCastType(Class javaType)
			{
				SessionFactoryImplementor factory =
						entityManager.getFactory().getSessionFactory();
				Type hibernateType =
						factory.getTypeResolver().heuristicType( javaType.getName() );

				if ( hibernateType == null ) {
					// Thrown when Hibernate has no type for the Java class used in a cast.
					throw new IllegalArgumentException(
							"Could not convert java type [" + javaType.getName()
									+ "] to Hibernate type"
					);
				}
				return hibernateType.getName();
			}
			
			// Gets and populates the parameters (Implicits)
			@Override
			public String registerLiteralParameterBinding(Object literal, final Class javaType)
			{
				final String parameterName = generateParameterName();

				ImplicitParameterBinding binding =
						new ImplicitParameterBinding()
						{
							@Override
							public String getParameterName()
							{
								return parameterName;
							}

							@Override
							public Class getJavaType()
							{
								return javaType;
							}

							public void bind(TypedQuery typedQuery)
							{
								typedQuery.setParameter( parameterName, literal );
							}
						};
				// The map supplies the value and the list keeps the order that setParameters
				// relies on.
				parameterMap.put(parameterName, literal);
				implicitParameterBindings.add( binding );
				return parameterName;
			}
		};
		CriteriaQueryTypeQueryAdapter q = (CriteriaQueryTypeQueryAdapter) criteria.interpret(renderingContext)
				.buildCompiledQuery(entityManager, new InterpretedParameterMetadata()
				{
					@Override
					public Map<ParameterExpression<?>, ExplicitParameterInfo<?>> explicitParameterInfoMap()
					{
						return explicitParameterInfoMap;
					}

					@Override
					public List<ImplicitParameterBinding> implicitParameterBindings()
					{
						return implicitParameterBindings;
					}
				});
		// Despite the field name, this is HQL until convertHQLtoSQL replaces it.
		sql = q.getHibernateQuery().getQueryString();
	}

	/**
	 * Parses the HQL to generate the SQL query
	 * 
	 * @param entityManager
	 */
	private void convertHQLtoSQL(EntityManagerImpl entityManager)
	{
		final ASTQueryTranslatorFactory queryTranslatorFactory =
				new ASTQueryTranslatorFactory();
		final SessionImplementor hibernateSession = entityManager.unwrap(SessionImplementor.class);
		// The HQL serves as both query identifier and query text, with no filters enabled.
		QueryTranslator queryTranslator =
				queryTranslatorFactory.createQueryTranslator(
					sql,
					sql,
					Collections.EMPTY_MAP,
					hibernateSession.getFactory(),
					null );
		queryTranslator.compile(Collections.EMPTY_MAP, false);
		this.sql = queryTranslator.getSQLString();
	}

}
