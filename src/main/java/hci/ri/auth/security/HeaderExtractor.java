/*
 * Extracts token credentials for pac4j from a configured request header. A missing header means no
 * credentials, and a header lacking the configured prefix is rejected. Otherwise the text after
 * the prefix, trimmed, becomes TokenCredentials tagged with the header client's name. Header name,
 * prefix and client are set through setters before extract is called.
 */
package hci.ri.auth.security;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.credentials.TokenCredentials;
import org.pac4j.core.credentials.extractor.CredentialsExtractor;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.exception.HttpAction;
import org.pac4j.http.client.direct.HeaderClient;

public class HeaderExtractor implements CredentialsExtractor<TokenCredentials>
{

	private String headerName = "";

	private String prefixHeader = "";

	private HeaderClient headerClient = null;

	@Override
	public TokenCredentials extract(WebContext context) throws HttpAction, CredentialsException
	{
		final String header = context.getRequestHeader(headerName);
		if (header == null)
		{
			return null;
		}
		// With the default empty prefix every header passes this test and is used whole; with
		// prefix Bearer, a header of Bearer abc yields abc.
		if (!header.startsWith(prefixHeader))
		{
			throw new CredentialsException("Wrong prefix for header: " + headerName);
		}
		String headerWithoutPrefix = header.substring(prefixHeader.length()).trim();
		return new TokenCredentials(headerWithoutPrefix, headerClient.getName());
	}

	public String getHeaderName()
	{
		return headerName;
	}

	public void setHeaderName(final String headerName)
	{
		this.headerName = headerName;
	}

	public String getPrefixHeader()
	{
		return prefixHeader;
	}

	public void setPrefixHeader(final String prefixHeader)
	{
		this.prefixHeader = prefixHeader;
	}

	public HeaderClient getHeaderClient()
	{
		return headerClient;
	}

	public void setHeaderClient(final HeaderClient headerClient)
	{
		this.headerClient = headerClient;
	}
}
