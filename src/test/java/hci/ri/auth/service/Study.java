package hci.ri.auth.service;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An entity of the application whose instances the permission table governs.
 */
@Entity
@Table(name = "Study", schema = "dbo")
public class Study {

	@Id
	@Column(name = "idStudy")
	Integer idStudy;

	@Column(name = "title")
	String title;
}
