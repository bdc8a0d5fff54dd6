/*
 * Decides whether a login may use an application, builds Shiro authentication info for a login,
 * collects a user's role strings, and reads the current user's id or login. isValidUser checks
 * three sources in order: user groups, security-group memberships, then application-wide
 * permissions. A login with no user row can still pass through permissions open to anyone.
 * getAuthenticationInfo stores the User entity among the principals, and getRoles and
 * getIdUser(PrincipalCollection) later read it back by type. All database reads go through the two
 * DAOs with the injected auth EntityManager.
 */
package hci.ri.auth.service.impl;

import hci.ri.auth.annotation.AuthDatasource;
import hci.ri.auth.annotation.Secured;
import hci.ri.auth.dao.ApplicationWidePermissionDao;
import hci.ri.auth.dao.UserDao;
import hci.ri.auth.model.ApplicationWidePermission;
import hci.ri.auth.model.SecGroup;
import hci.ri.auth.model.SecGroupAssignableRole;
import hci.ri.auth.model.SecGroupType;
import hci.ri.auth.model.SecGroupUser;
import hci.ri.auth.model.User;
import hci.ri.auth.model.UserGroup;
import hci.ri.auth.service.UserService;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.transaction.Transactional;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Secured
public class UserServiceImpl implements UserService, Serializable {
	
	static final long serialVersionUID = - 1L;
	@Inject 
	@AuthDatasource
    EntityManager em;
	@Inject
	UserDao userDao;
	@Inject
	ApplicationWidePermissionDao applicationWidePermissionDao;
	private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);
	
	@Override
	public boolean isValidUser(String userLogin, String applicationName) {
		// A NoResultException from getUser means there is no user row; the catch below handles
		// that case.
		try{
			User user = userDao.getUser(em, userLogin);
			// Only users whose active flag is "Y" in any case are checked; an inactive user or a
			// null flag falls through to false.
			if(user.getIsActive() != null && user.getIsActive().equalsIgnoreCase("Y")){
				// The first group for this application grants access. A null applicationName lets
				// any group count.
				for (UserGroup userGroup : user.getUserGroups()) {
					if(applicationName != null && !applicationName.equals(userGroup.getApplicationName())){
						continue;
					}
					return true;
				}
				// Second, check SecGroupUsers. SecGroups must be of a SecGroupType that belongs to the current app.
				for (SecGroupUser secGroupUser : user.getSecGroupUsers()) {
					SecGroup secGroup = secGroupUser.getSecGroup();
					SecGroupType secGroupType = secGroup.getSecGroupType();
					if(applicationName != null && !applicationName.equals(secGroupType.getApplicationName())){
						continue;
					}
					return true;
				}
				//Third, check run time permissions
				List<ApplicationWidePermission> applicationWidePermissions = applicationWidePermissionDao.getApplicationWidePermission(em, applicationName);
				// A permission counts unless it is for internal users and the user is external.
				// For example, forInternalUser "y" with isExternal "Y" is skipped, while
				// forInternalUser "N" returns true.
				for (ApplicationWidePermission applicationWidePermission : applicationWidePermissions) {
					if( (applicationWidePermission.getForInternalUser()!= null && applicationWidePermission.getForInternalUser().equalsIgnoreCase("Y")
							&& user.getIsExternal() != null && user.getIsExternal().equalsIgnoreCase("Y")) 
								 ){
						continue;
					}
					return true;
				}
			}
		}catch (NoResultException e){
			//no user record in database, check run time permissions
			try{
				List<ApplicationWidePermission> applicationWidePermissions = applicationWidePermissionDao.getApplicationWidePermission(em, applicationName);
				// With no user row, only permissions flagged for neither internal nor registered
				// users grant access.
				for (ApplicationWidePermission applicationWidePermission : applicationWidePermissions) {
					if( (applicationWidePermission.getForInternalUser()!= null && applicationWidePermission.getForInternalUser().equalsIgnoreCase("Y")) 
							||(applicationWidePermission.getForRegisteredUser()!= null && applicationWidePermission.getForRegisteredUser().equalsIgnoreCase("Y")) ){
						continue;
					}
					return true;
				}
			}catch (NoResultException e1){
				// A NoResultException from the permission lookup itself also denies access.
				return false;
			}
		}
		return false;
	}

	@Override
	public AuthenticationInfo getAuthenticationInfo(String userLogin,
			String realmName) {
		log.debug("getUser " + userLogin);
		// The login is added first and the User second, both under realmName; callers find the
		// User with oneByType, not by position.
		User user = userDao.getUser(em, userLogin);
		
		SimpleAuthenticationInfo authenticationInfo = new SimpleAuthenticationInfo();
		SimplePrincipalCollection principalCollection = new SimplePrincipalCollection();
		principalCollection.add(userLogin, realmName);
		principalCollection.add(user, realmName);
		authenticationInfo.setPrincipals(principalCollection);
		// The stored external password becomes the credential that Shiro compares with the
		// submitted one.
		authenticationInfo.setCredentials(user.getExternalPassword());
		return authenticationInfo;
	}

	@Override
	@Transactional
	public Set<String> getRoles(PrincipalCollection principals, String applicationName) {
		Set<String> roles = new HashSet<String>();
		if (principals != null) {
			User user = principals.oneByType(User.class);
			if (user != null) {
			
				// Reloads the user by id so the group collections come from the database in this
				// transaction, not from the copy held in the principals.
				user = userDao.getUser(em, user.getIdUser());
				// First, check UserGroups. UserGroups must belong to the 
				// current application to count.
				for (UserGroup ug : user.getUserGroups()) {
					if(applicationName != null && 
							!applicationName.equals(ug.getApplicationName())){
						continue;
					}
					// A user-group role is the bare group name. The Set drops duplicates.
					roles.add(ug.getName());
						
				}
				
				// Second, check SecGroupUsers. SecGroups must be of a SecGroupType that belongs to the current app.
				for (SecGroupUser secGroupUser : user.getSecGroupUsers()) {
					SecGroup secGroup = secGroupUser.getSecGroup();
					SecGroupType secGroupType = secGroup.getSecGroupType();
					if(applicationName != null && !applicationName.equals(secGroupType.getApplicationName())){
						continue;
					}
					for (SecGroupAssignableRole secGroupAssignableRole : secGroupUser.getAssignedRoles()) {
						// A security-group role has the form governorClass:governorId:roleName,
						// for example class "Lab", id 42 and role "admin" give "Lab:42:admin".
						roles.add(secGroupType.getGovernorClass()+":"+secGroup.getGovernorId()+":"+secGroupAssignableRole.getRoleName());
					}
				}
			}
		}
		return roles;
	}

	@Override
	public Integer getIdUser(PrincipalCollection principals) {
		Integer idUser = null;
		if(principals != null){
			User user = principals.oneByType(User.class);
			idUser = user != null ? user.getIdUser() : null;
		}
		return idUser;
	}

	@Override
	public Integer getIdUser() {
		Integer idUser = null;
		
		// The user comes from UserService.getUser, not from a principals argument; a null user
		// gives a null id.
		User user = UserService.getUser(User.class);
		if(user != null){
			idUser = user.getIdUser();
			
		}
		return idUser;
	}

	@Override
	public String getUserLogin() {
		String userLogin = null;
		User user = UserService.getUser(User.class);
		if(user != null){
			userLogin = user.getUserLogin();
		}
		return userLogin;
	}
	
	

	
}
