/*
 * pac4j authorizer that grants access when at least one profile carries the UserService.VALID_USER
 * attribute.
 */
package hci.ri.auth.security;

import hci.ri.auth.service.UserService;

import java.util.List;

import org.pac4j.core.authorization.authorizer.ProfileAuthorizer;
import org.pac4j.core.context.WebContext;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.core.profile.CommonProfile;

public final class ValidUserAuthorizer extends ProfileAuthorizer<CommonProfile> {

	@Override
	public boolean isAuthorized(final WebContext context, final List<CommonProfile> profiles) throws HttpAction {
		// isAnyAuthorized succeeds as soon as one profile passes isProfileAuthorized.
		return isAnyAuthorized(context, profiles);
	}

	@Override
	public boolean isProfileAuthorized(final WebContext context, final CommonProfile profile) {
		// A null entry in the profile list counts as not authorized instead of failing.
		if (profile == null) {
			return false;
		}

		// Only the attribute's presence counts, not its value.
		return profile.containsAttribute(UserService.VALID_USER);
	}

}
