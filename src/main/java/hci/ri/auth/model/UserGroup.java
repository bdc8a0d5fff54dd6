package hci.ri.auth.model;

import java.io.Serializable;

import javax.persistence.*;

import lombok.Getter;

/**
 * A group of users within one application; its name is a role.
 */
@Entity
@Table(name = "UserGroup", schema = "dbo")
@Getter
public class UserGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Identity is the id alone, so nothing here stops two groups sharing a name in different
	 * applications.
	 */
	@Id
	private Integer idUserGroup;

	/** The role name the group gives its members. */
	private String name;

	private String applicationName;
}
