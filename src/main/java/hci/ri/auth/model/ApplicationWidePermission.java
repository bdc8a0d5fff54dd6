package hci.ri.auth.model;

import java.io.Serializable;

import javax.persistence.*;

import lombok.Getter;

/**
 * Access to an application for every user, or for internal or registered ones.
 */
@Entity
@Table(name = "ApplicationWidePermission", schema = "dbo")
@Getter
public class ApplicationWidePermission implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Integer idApplicationWidePermission;

	private String applicationName;

	/** "Y" when only internal users get the permission. */
	private String forInternalUser;

	/** "Y" when only users in the store get the permission. */
	private String forRegisteredUser;
}
