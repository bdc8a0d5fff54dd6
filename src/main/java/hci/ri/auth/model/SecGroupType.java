package hci.ri.auth.model;

import java.io.Serializable;

import javax.persistence.*;

import lombok.Getter;

/**
 * The kind of a SecGroup: its application and its governor class.
 */
@Entity
@Table(name = "SecGroupType", schema = "dbo")
@Getter
public class SecGroupType implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer idSecGroupType;

	/**
	 * This application and governorClass together describe every group of this type; a group's
	 * governorId refers to that class.
	 */
	private String applicationName;

	/** The class of the governor that the groups of this type belong to, e.g. "Lab". */
	private String governorClass;
}
