/*
 * Maps one row linking a user to a security group, together with the roles that membership carries
 * through the SecGroupUserRole join table. User reaches these rows back through its secGroupUsers
 * mapping on the user field.
 */
package hci.ri.auth.model;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.*;

import lombok.Getter;

/**
 * A user's membership of a SecGroup, with the roles assigned in it.
 */
@Entity
@Table(name = "SecGroupUser", schema = "dbo")
@Getter
public class SecGroupUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer idSecGroupUser;

	@ManyToOne
	@JoinColumn(name = "idUser")
	private User user;

	@ManyToOne
	@JoinColumn(name = "idSecGroup")
	private SecGroup secGroup;

	@ManyToMany
	@JoinTable(name = "SecGroupUserRole", schema = "dbo",
			joinColumns = @JoinColumn(name = "idSecGroupUser"),
			inverseJoinColumns = @JoinColumn(name = "idSecGroupAssignableRole"))
	private Set<SecGroupAssignableRole> assignedRoles;
}
