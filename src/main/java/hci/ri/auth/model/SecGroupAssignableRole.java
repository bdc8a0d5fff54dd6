package hci.ri.auth.model;

import java.io.Serializable;

import javax.persistence.*;

import lombok.Getter;

/**
 * A role that a member of a SecGroup can be given.
 */
@Entity
@Table(name = "SecGroupAssignableRole", schema = "dbo")
@Getter
public class SecGroupAssignableRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Memberships share roles through the SecGroupUserRole join table, so this id is the only
	 * identity a role has.
	 */
	@Id
	private Integer idSecGroupAssignableRole;

	private String roleName;
}
