package hci.ri.auth.model;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;

/**
 * A user of the user store.
 */
@Entity
@Table(name = "User", schema = "dbo")
@Getter
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer idUser;

	private String userLogin;

	private String firstName;

	private String lastName;

	/** "Y" for an active user. */
	private String isActive;

	/** "Y" for a user from outside the organisation. */
	private String isExternal;

	/** The credential that the realms compare a login password against. */
	private String externalPassword;

	/**
	 * This loads lazily by JPA default; the rows of UserGroupMember link users to groups.
	 */
	@ManyToMany
	@JoinTable(name = "UserGroupMember", schema = "dbo",
			joinColumns = @JoinColumn(name = "idUser"),
			inverseJoinColumns = @JoinColumn(name = "idUserGroup"))
	private Set<UserGroup> userGroups;

	/**
	 * This is the inverse side, because SecGroupUser.user owns the foreign key. Changing this set
	 * alone writes nothing.
	 */
	@OneToMany(mappedBy = "user")
	private Set<SecGroupUser> secGroupUsers;
}
