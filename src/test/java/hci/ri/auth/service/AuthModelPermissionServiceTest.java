/*
 * Checks AuthModelPermissionService against the test data as ann, whose subject is bound before
 * each test and unbound after. The permission checks cover one id with one type, one id with
 * several types, several ids, and the class level. Other tests cover the permission maps, view
 * types, how getTableTypeInserts splits ids into statements, and the SQL that EntityQueryBuilder
 * writes for the permission procedure.
 */
package hci.ri.auth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hci.ri.auth.AuthDatasourceProducer;
import hci.ri.auth.TestContainer;
import hci.ri.auth.model.User;
import hci.ri.auth.permission.AuthModelPermission;
import hci.ri.auth.query.EntityQueryBuilder;
import hci.ri.auth.query.QueryUtil;
import hci.ri.auth.service.impl.AuthModelPermissionServiceImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.persistence.EntityManager;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthModelPermissionServiceTest {

	private static final String STUDY = Study.class.getName();

	private final AuthModelPermissionService service = TestContainer.get(AuthModelPermissionService.class);

	@Before
	public void bind() {
		TestContainer.bindSubject("ann");
	}

	@After
	public void unbind() {
		ThreadContext.unbindSubject();
	}

	private boolean permitted(String permission) {
		return service.hasPermission(new AuthModelPermission(permission));
	}

	@Test
	public void hasPermissionInEachForm() {
		// one id, one type: pr_checkPermission
		assertTrue(permitted(STUDY + ":read:5:Lab:7:App"));
		assertFalse(permitted(STUDY + ":write:5:Lab:7:App"));
		assertTrue(service.hasPermission(STUDY, "read", 5, "Lab", 7, "App"));
		// one id, several types: pr_getPermissionsInstance
		assertTrue(permitted(STUDY + ":read,viewlimited:5:Lab:7:App"));
		// Every listed type must be held: read is, write is not.
		assertFalse(permitted(STUDY + ":read,write:5:Lab:7:App"));
		// several ids: the batch with the table-valued parameter
		assertTrue(permitted(STUDY + ":read:5,6:Lab:7:App"));
		// Likewise every id must be permitted, and 7 is not.
		assertFalse(permitted(STUDY + ":read:5,7:Lab:7:App"));
		// class level: pr_getPermissionsClass
		assertTrue(permitted(STUDY + ":list::Lab:7:App"));
		assertFalse(permitted(STUDY + ":delete::Lab:7:App"));
	}

	@Test
	public void viewPermissionTypeInOrder() {
		// One view type comes back per id, or null when none is held under that governor.
		assertEquals("ViewIdent", service.getViewPermissionType(STUDY, 6, "Lab", 7));
		assertEquals("ViewLimited", service.getViewPermissionType(STUDY, 5, "Lab", 7));
		assertEquals("View", service.getViewPermissionType(STUDY, 8, "Lab", 8));
		assertNull(service.getViewPermissionType(STUDY, 7, "Lab", 7));
	}

	@Test
	public void permissionMaps() {
		// Keys are the ids with any permission, and each value maps a type name to Y or N.
		Map<Long, Map<String, String>> any = service.getPermissions(STUDY, "Lab", 7, "App");
		assertEquals(new HashSet<>(Arrays.asList(5L, 6L, 7L)), any.keySet());
		assertEquals("N", any.get(5L).get("WRITE"));
		assertEquals("Y", any.get(7L).get("list"));
		// An empty id set means no filter and gives the same map as the call without ids.
		assertEquals(any, service.getPermissions(STUDY, Collections.emptySet(), "Lab", 7, "App"));
		assertEquals(Collections.singleton(6L), service.getPermissions(STUDY, Collections.singleton("6"), "Lab", 7, "App").keySet());
		assertEquals("Y", service.getPermissions(STUDY, 6, "Lab", 7, "App").get("viewident"));

		Study study = TestContainer.get(AuthDatasourceProducer.class).getEntityManager().find(Study.class, 5);
		Map<String, String> ofEntity = service.getPermissions(study, null, "App");
		assertEquals("Y", ofEntity.get("read"));
		assertEquals("N", ofEntity.get("write"));

		assertEquals(Collections.singletonMap("list", "Y"), service.getPermissionsClass(STUDY, "Lab", 7, "App"));
		assertEquals(new HashSet<>(Arrays.asList(5L, 6L)), service.getPermittedIds(STUDY, "read", "Lab", 7, "App"));
		// A null governor and application widen the search, so id 8, outside Lab 7, is included.
		assertEquals(new HashSet<>(Arrays.asList(5L, 6L, 8L)), service.getPermittedIds(STUDY, "read", null, null, null));

		// Grouped by governed class, then by id, each with the set of types held.
		Map<String, Map<Long, Set<String>>> byClass = service.getPermissionsMapByClass(null, null, null, null);
		assertEquals(new HashSet<>(Arrays.asList("read", "View", "ViewLimited", "ViewIdent", "list")), byClass.get(STUDY).get(7L));
		assertEquals(new HashSet<>(Arrays.asList("read", "View")), byClass.get(STUDY).get(8L));
	}

	@Test
	public void tableTypeInsertsSplitAtAThousandIds() {
		// 2500 ids in insertion order give statements of 1000, 1000 and 500 values, the second
		// starting at 1001.
		Set<Long> ids = LongStream.rangeClosed(1, 2500).boxed().collect(Collectors.toCollection(LinkedHashSet::new));
		// An anonymous subclass gives the test access to getTableTypeInserts.
		String inserts = new AuthModelPermissionServiceImpl() {
			String inserts() {
				return getTableTypeInserts(ids, "@ids");
			}
		}.inserts();
		// Statements are joined by a semicolon and a space, values by a comma and a space.
		String[] statements = inserts.split("; ");
		assertEquals(3, statements.length);
		assertEquals(500, statements[2].split(", ").length);
		assertTrue(statements[1].startsWith(" INSERT INTO @ids (id) VALUES (1001), (1002)"));
	}

	@Test
	public void permittedObjectsFromTheQueryBuilder() {
		// Ids are compared as Integer, from the entity's idStudy, unlike the Long ids of the map
		// methods.
		assertEquals(new HashSet<>(Arrays.asList(5, 6, 8)), ids(service.getPermittedObjects(Study.class, "read", null, null, null)));
		assertEquals(new HashSet<>(Arrays.asList(5, 6)), ids(service.getPermittedObjects(Study.class, "read", "Lab", 7, "App")));
		// only some of the optional values: the procedure takes them by name
		assertEquals(new HashSet<>(Arrays.asList(5, 6)), ids(service.getPermittedObjects(Study.class, "read", "Lab", 7, null)));
		assertEquals(Collections.singleton(8), ids(service.getPermittedObjects(Study.class, "read", null, null, "Other")));
	}

	@Test
	public void queryBuilderWritesLiteralsIntoTheSql() throws Exception {
		EntityManager em = TestContainer.get(AuthDatasourceProducer.class).getEntityManager();
		CriteriaBuilder cb = em.getCriteriaBuilder();
		CriteriaQuery<Study> cq = cb.createQuery(Study.class);
		Root<Study> from = cq.from(Study.class);
		cq.select(from).where(cb.or(cb.equal(from.get("title"), "O'Hara"), cb.like(from.get("title"), "lph"),
				cb.equal(from.get("title"), "Letter from Rome")));
		EntityQueryBuilder<Study> eqb = new EntityQueryBuilder<>(Study.class, em, cq, null);
		// Values are written into the SQL text rather than bound: the quote is doubled and the
		// like pattern is wrapped in %.
		assertTrue(eqb.getSql(), eqb.getSql().contains("'O''Hara'") && eqb.getSql().contains(" like '%lph%'"));

		// The generated SQL goes in as the procedure's query argument, with user id 1, no governor
		// and an empty order by; the query is executed before its results are read.
		StoredProcedureQuery spq = QueryUtil.getPRQueryResults(em, Study.class, STUDY, "read", 1, null, null, null, eqb.getSql(), "");
		spq.execute();
		assertEquals(new HashSet<>(Arrays.asList(5, 8)), ids(new HashSet<Study>(spq.getResultList())));

		// an @Id field without @Column is its own column
		CriteriaQuery<User> users = cb.createQuery(User.class);
		users.select(users.from(User.class));
		// The SQL ends with the id column and an open in, with nothing after it.
		assertTrue(new EntityQueryBuilder<>(User.class, em, users, null).getSql().endsWith(".idUser in "));
	}

	private static Set<Integer> ids(Set<Study> studies) {
		// idStudy is read as a field, which works because the test shares Study's package.
		return studies.stream().map(s -> s.idStudy).collect(Collectors.toSet());
	}
}
