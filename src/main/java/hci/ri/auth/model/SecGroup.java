package hci.ri.auth.model;

import java.io.Serializable;

import javax.persistence.*;

import lombok.Getter;

/**
 * A security group of one governor, e.g. the members of Lab 7.
 */
@Entity
@Table(name = "SecGroup", schema = "dbo")
@Getter
public class SecGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer idSecGroup;

	@ManyToOne
	@JoinColumn(name = "idSecGroupType")
	private SecGroupType secGroupType;

	/** The id of the governor that the group belongs to. */
	private Integer governorId;
}
