package hci.ri.auth.dao;

import hci.ri.auth.model.User;

import javax.persistence.EntityManager;

/**
 * Reads users from the user store.
 */
public class UserDao {

	/**
	 * Throws NoResultException when no user has this login.
	 */
	public User getUser(EntityManager em, String userLogin) {
		return em.createQuery("select u from User u where u.userLogin = :userLogin", User.class)
				.setParameter("userLogin", userLogin)
				.getSingleResult();
	}

	/**
	 * A lookup by primary key. Unlike the login lookup above, an unknown id returns null instead
	 * of throwing.
	 */
	public User getUser(EntityManager em, Integer idUser) {
		return em.find(User.class, idUser);
	}
}
