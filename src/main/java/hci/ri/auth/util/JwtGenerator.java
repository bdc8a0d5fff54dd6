/*
 * A pac4j JWT generator that requires a "sub" attribute on the profile and turns every profile
 * attribute into a claim of the same name. Signing and encryption come from the parent, using the
 * configurations passed to the constructors.
 */
package hci.ri.auth.util;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Map;

import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.util.CommonHelper;
import org.pac4j.jwt.config.encryption.EncryptionConfiguration;
import org.pac4j.jwt.config.signature.SignatureConfiguration;

/**
 * JWT generator.
 *
 * @param <U> the user profile type
 */
public class JwtGenerator<U extends CommonProfile> extends org.pac4j.jwt.profile.JwtGenerator<U>{

	    public JwtGenerator() {
	        super();
	    }

	    public JwtGenerator(final SignatureConfiguration signatureConfiguration) {
	        super(signatureConfiguration);
	    }

	    public JwtGenerator(final SignatureConfiguration signatureConfiguration, final EncryptionConfiguration encryptionConfiguration) {
	        super(signatureConfiguration, encryptionConfiguration);
	    }


	    protected void verifyProfile(final U profile) {
	        CommonHelper.assertNotNull("profile", profile);
	        // Generation fails at this check when the profile or its "sub" attribute is null.
	        CommonHelper.assertNotNull("profile.sub", profile.getAttribute("sub"));
	    }

	    protected JWTClaimsSet buildJwtClaimsSet(final U profile) {
	        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();

	        final Map<String,Object> attributes = profile.getAttributes();

	        // Claims hold only the profile attributes, copied as they are. No issuer, issue time
	        // or id is added unless an attribute already supplies it.
	        for (final Map.Entry<String, Object> entry : attributes.entrySet()) {
	            builder.claim(entry.getKey(), entry.getValue());
	        }
	        return builder.build();
	    }
}
