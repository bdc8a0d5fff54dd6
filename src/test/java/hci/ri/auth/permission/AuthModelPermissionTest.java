/*
 * Checks the colon-separated permission format read by AuthModelPermission and its resolver. It
 * has six parts: governed class, types, ids, governor class, governor id and application, with
 * comma lists allowed in the types and ids.
 */
package hci.ri.auth.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class AuthModelPermissionTest {

	@Test
	public void readsTheSixPartLayout() {
		AuthModelPermission p = (AuthModelPermission) new AuthModelPermissionResolver()
				.resolvePermission("Study:read,write:1,2:Lab:7:App");
		// Classes and application come back lower-cased, e.g. Study as study.
		assertEquals("study", p.getGovernedClass());
		assertEquals(new HashSet<>(Arrays.asList("read", "write")), p.getPermissionTypes());
		assertEquals(new HashSet<>(Arrays.asList("1", "2")), p.getGovernedIds());
		assertEquals("lab", p.getGovernorClass());
		assertEquals(7L, p.getGovernorId());
		assertEquals("app", p.getApplicationName());

		// An empty id part gives null, not an empty set.
		assertNull(new AuthModelPermission("Study:read::Lab:7").getGovernedIds());
	}

	@Test
	public void emptyPartsAreNotGiven() {
		AuthModelPermission p = new AuthModelPermission("Study", "read", 5, null, null, "app");
		// Null parts print as empty, so the string keeps all six colon places; the brackets are
		// stripped before comparing.
		assertEquals("Study:read:5:::app", p.toString().replace("[", "").replace("]", ""));
		assertNull(p.getGovernorClass());
		assertNull(p.getGovernorId());
		assertEquals("app", p.getApplicationName());

		AuthModelPermission q = new AuthModelPermission("Study:read:5:::app");
		assertNull(q.getGovernorId());
		assertEquals("app", q.getApplicationName());
	}

	@Test(expected = IllegalArgumentException.class)
	public void typesAreRequired() {
		new AuthModelPermission("Study");
	}

	@Test(expected = IllegalArgumentException.class)
	public void oneGovernedClassOnly() {
		new AuthModelPermission("Study,Lab:read");
	}
}
