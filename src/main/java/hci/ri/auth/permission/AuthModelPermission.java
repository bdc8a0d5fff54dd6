package hci.ri.auth.permission;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.permission.WildcardPermission;

/** 
 * AuthModelPermission supports Permission instances that define about who (Subject), 
 * for whom (listgoverner/owner) and what (type) and the type of access permitted.  
 * 
 */
public class AuthModelPermission extends WildcardPermission {

	private static final long serialVersionUID = 1L;

	/**
	 * All of the definitions are based on names.
	 */
	private String governedClass;    // full qualified class name being governed by this permission
	/**
	 * Permission string layout:
	 * governedClass:types:governedIds:governorClass:governorId:applicationName.
	 */
	private Set<String> permissionTypes; // Rights/Capabilities the user will have in the governers domain 
	private Set<String> governedIds;     // Collection of IDs in the governedClass that are affected.  Can be null to indicate all elements of the governedClasss type.
	private String governorClass;        // full qualified class name of Object whose domain access is being granted 
	private Number governorId;       // ID of the governor (when having the permissions to the domain)
	private String applicationName;      // Name of Application for which this permission applies

	/**
	 * Parses each part of the permission after creating the Permission instance from
	 * a WildCardPermission pattern String.
	 * @param wildcardString
	 */
	public AuthModelPermission(String wildcardString) {
		// Parts are parsed case-insensitive by default.
		super(wildcardString,false);
		parseParts();
	}
	/**
	 * Parses each part of the permission after creating the Permission instance from
	 * a WildCardPermission pattern String.
	 * @param wildcardString
	 * @param caseSensitive
	 */
	public AuthModelPermission(String wildcardString, boolean caseSensitive) {
		super(wildcardString,caseSensitive);
		parseParts();
	}
	
	/**
	 * Supports generation of AuthModel permission using exact parts.
	 * 
	 * @param governedClass
	 * @param permissionType
	 * @param governedId
	 * @param governorClass
	 * @param governorId
	 * @param applicationName
	 */
	public AuthModelPermission (String governedClass,
							 String permissionType,
							 Number governedId,
							 String governorClass,
							 Number governorId,
							 String applicationName) {
		// Null arguments become empty parts, e.g. ("Study","read",5,null,null,"app") gives
		// "Study:read:5:::app".
		StringBuilder wildCardString = new StringBuilder("");
		wildCardString.append((governedClass    != null) ? governedClass    : "");
		wildCardString.append(":");
		wildCardString.append((permissionType   != null) ? permissionType   : "");
		wildCardString.append(":");
		wildCardString.append((governedId       != null) ? governedId       : "");		
		wildCardString.append(":");
		wildCardString.append((governorClass    != null) ? governorClass    : "");
		wildCardString.append(":");
		wildCardString.append((governorId       != null) ? governorId       : "");
		wildCardString.append(":");
		wildCardString.append((applicationName  != null) ? applicationName  : "");
		// The empty ID part is kept as "" in the set, which parseParts treats as all IDs.
		this.setParts(wildCardString.toString(), true); // parts are case sensitive
		parseParts();
	}
	
	/**
	 * Only the governed class and permission types are required; the later parts are optional and
	 * may each hold at most one value.
	 */
	public void parseParts () {
		List<Set<String>> parts = super.getParts();
		Iterator<Set<String>> iterator = parts.iterator();
		if (iterator.hasNext())	{
			Set<String> part = iterator.next();
			if (part.size() < 1) {
				throw new IllegalArgumentException(
						"AuthModelPermission requires a governed class to be specified");
			} else if (part.size() == 1) { // Multiple governedClass types can never be granted
				this.governedClass = part.iterator().next();
			} else if (part.size() > 0) {
				throw new IllegalArgumentException(
						"AuthModelPermission does not support multiple governedClasses in the Permission wildcard");
			}
		}
		if (iterator.hasNext())	{
			this.permissionTypes = iterator.next();
			if ((permissionTypes==null) || permissionTypes.isEmpty()) {
				throw new IllegalArgumentException(
						"AuthModelPermission requires that the permission types be specified");		
			}
			if (iterator.hasNext())	{
				Set<String> part  = iterator.next();
				// an empty ID part represents ALL IDs in the governedClass
				if (!part.contains("")) {
					this.governedIds = part;
				}
			}		
			if (iterator.hasNext())	{
				Set<String> part = iterator.next();
				if (part.size() == 1 && !part.contains("")) { // an empty part is not given
					this.governorClass = part.iterator().next();
				} else if (part.size() > 1) {
					throw new IllegalArgumentException(
							"AuthModelPermission does not support multiple governorClasses in the Permission wildcard");
				}
			}
			if (iterator.hasNext())	{
				Set<String> part = iterator.next();
				if (part.size() == 1 && !part.contains("")) { // an empty part is not given
					// The governor ID must parse as a long, otherwise NumberFormatException is
					// thrown.
					this.governorId = Long.valueOf(part.iterator().next());
				} else if (part.size() > 1) {
					throw new IllegalArgumentException(
							"AuthModelPermission does not support multiple governorIds in the Permission wildcard");
				}
			}
			if (iterator.hasNext())	{
				Set<String> part = iterator.next();
				if (part.size() == 1 && !part.contains("")) { // an empty part is not given
					this.applicationName = part.iterator().next();
				} else if (part.size() > 1) {
					throw new IllegalArgumentException(
							"AuthModelPermission does not support multiple application names in the Permission wildcard");
				}
			}
		} else {
			// A string with only a governed class and no types part is rejected here.
			throw new IllegalArgumentException(
					"AuthModelPermission requires that the permission types be specified");			
		}
	}

	/**
	 * Name of an AuthModel class that a Permission grants privileges.
	 * @return the governed class name
	 */
	public String getGovernedClass() {
		return governedClass;
	}
	
	/**
	 * Set of privileges granted by the Permission for the Subject.
	 * @return the permission types
	 */
	public Set<String> getPermissionTypes() {
		return permissionTypes;
	}

	/**
	 * IDs (in the governedClass) of the instances that this Permission grants privileges.
	 * 
	 * @return Null field indicates that All instances of the governedClass have a set of permissions.
	 */
	public Set<String> getGovernedIds() {
		return governedIds;
	}

	/**
	 * The Class for the Subject that can decide how to grant Permissions on Objects 
	 * that he governs/owns.
	 * @return the governor class name
	 */
	public String getGovernorClass() {
		return governorClass;
	}

	/**
	 * The ID of the governor.
	 * @return the governor ID
	 */
	public Number getGovernorId() {
		return governorId;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
