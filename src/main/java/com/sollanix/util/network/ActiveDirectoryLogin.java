package com.sollanix.util.network;

import com.sollanix.util.string.DRStringUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class ActiveDirectoryLogin {

	public ActiveDirectoryLogin() {
	}

	public Map<String,String> authorizeWithBinder( String pUserName, String pPassword, String pBinderUserName, StringBuffer pErrorMsg ) {
		Map<String,String> aMap = null;
		

		String adDomainName = "WSS-MASTER";
		String adProviderUrl = "ldaps://dc1.ad.corp.example:636";	
		String adSearchCriteria = "DC=ad,DC=corp,DC=example";

		String ldapProtocol = "ssl";
		String binderUsername = null;
		String binderPassword = null;
		String binderDomainedUsername = null;
		
		if ( pBinderUserName.contains( ":" ) ) {
			String[] aBinderUsernameSplit = pBinderUserName.split( ":" );
			pBinderUserName = aBinderUsernameSplit[0];
			binderDomainedUsername = aBinderUsernameSplit[1];
		}
		
		if ( System.getProperty( "ldapBindUser" ) != null ) {
			binderUsername = System.getProperty("ldapBindUser");
		}
		if ( System.getProperty( "ldapBindPassword" ) != null ) {
			binderPassword = System.getProperty("ldapBindPassword");
		}
		
		if ( System.getProperty( "ldapDomain" ) != null ) {
			adDomainName = System.getProperty("ldapDomain");
		}
		if ( System.getProperty( "ldapAdUrl" ) != null ) {
			adProviderUrl = System.getProperty("ldapAdUrl");
		}
		if ( System.getProperty( "ldapAdSearch" ) != null ) {
			adSearchCriteria = System.getProperty("ldapAdSearch");
		}
		
		String aOverrideProtocol = System.getProperty("ldapAdProtocol");
		
		System.out.println("AuthorizeUserEndpoint::authorize::adDomainName:" + adDomainName);
		System.out.println("AuthorizeUserEndpoint::authorize::adProviderUrl:" + adProviderUrl);
		System.out.println("AuthorizeUserEndpoint::authorize::adSearchCriteria:" + adSearchCriteria);
		System.out.println("AuthorizeUserEndpoint::authorize::protocol:" + aOverrideProtocol);
		
		// Set up the environment for creating the initial context
		Hashtable env = new Hashtable(11);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, binderUsername.trim() );
		env.put(Context.SECURITY_CREDENTIALS, binderPassword.trim() );
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, adProviderUrl );
		env.put(Context.REFERRAL, "follow");
		
		if ( aOverrideProtocol != null && aOverrideProtocol.length() > 0 ) {
			env.put( Context.SECURITY_PROTOCOL, aOverrideProtocol );
			if ( aOverrideProtocol.equals( "ssl" ) ) {
				env.put( "java.naming.ldap.factory.socket",  BlindSSLSocketFactory.class.getName() );
			}
		}

		// Create the initial context
		DirContext dirContext = null;
		try {
			dirContext = new InitialDirContext(env);


			//first get properties on the user requested...
			String adSearchFilter = "(sAMAccountName=" + escapeFilterValue( pUserName ) + ")";
			String adReturnedAtts[]={ "sAMAccountName", "cn", "sn", "givenName", "displayName", "Name", "userPrincipalName",
					   				  "title", "mailNickName", "mail", "telephoneNumber", "streetAddress", "l", "st",
					   				  "postalCode", "department", "manager", "msNPAllowDialin", "costCenter",
					   				  "employeeType", "extentionAttribute4", "directReports", "memberOf", "distinguishedName"};	
			SearchControls searchCtls = new SearchControls();
			searchCtls.setReturningAttributes(adReturnedAtts);
			
			//Specify the search scope
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	
	 		NamingEnumeration<?> results = dirContext.search(adSearchCriteria,  adSearchFilter, searchCtls);
			if ( results.hasMoreElements() ) {
	
				//grab the next object returned in the search result
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				try {
					aMap = getSafeAttrValues( attributes );
					DRStringUtil.printMap( aMap );
				} catch ( Exception pException ) {
				}
			}

			String aBinderDN = null;
			if ( binderDomainedUsername != null ) {

				//then look up the distinguished name of the binder account
				adSearchFilter = "(sAMAccountName=" + escapeFilterValue( binderDomainedUsername ) + ")";
		 		results = dirContext.search(adSearchCriteria,  adSearchFilter, searchCtls);
				if ( results.hasMoreElements() ) {
		
					//grab the next object returned in the search result
					SearchResult searchResult = (SearchResult) results.next();
					Attributes attributes = searchResult.getAttributes();
					try {
						Map<String,String> aBinderMap = getSafeAttrValues( attributes );
						aBinderDN = aBinderMap.get( "distinguishedName" );
						DRStringUtil.printMap( aBinderMap );
					} catch ( Exception pException ) {
					}
				}
			}
	
			aMap = authorizeSamAccount( aMap.get( "distinguishedName" ), pPassword, aBinderDN, pErrorMsg  );
			
		} catch (Exception ne) {
			aMap = null;
			ne.printStackTrace();
			String myError = ne.getMessage();
			System.out.println("LOGIN MESSAGE:" + myError );
			pErrorMsg.append( myError );
		} finally {
			closeContext( dirContext );
		}

		return aMap;
	}

	//this uses known DN - just to login and attempt connection
	public Map<String,String> authorizeSamAccount( String pUserDistinguishedName, String pPassword, String pBinderDistinguishedName, StringBuffer pErrorMsg ) {
		Map<String,String> aMap = null;
		

		String adDomainName = "WSS-MASTER";
		String adProviderUrl = "ldaps://dc1.ad.corp.example:636";	
		String adSearchCriteria = "DC=ad,DC=corp,DC=example";
		String protocol = "ssl";
		
		System.out.println("AuthorizeUserEndpoint::authorize::adDomainName:" + adDomainName);
		System.out.println("AuthorizeUserEndpoint::authorize::adProviderUrl:" + adProviderUrl);
		System.out.println("AuthorizeUserEndpoint::authorize::adSearchCriteria:" + adSearchCriteria);
		System.out.println("AuthorizeUserEndpoint::authorize::protocol:" + protocol);
		
		if ( System.getProperty( "ldapDomain" ) != null ) {
			adDomainName = System.getProperty("ldapDomain");
		}
		if ( System.getProperty( "ldapAdUrl" ) != null ) {
			adProviderUrl = System.getProperty("ldapAdUrl");
		}
		if ( System.getProperty( "ldapAdSearch" ) != null ) {
			adSearchCriteria = System.getProperty("ldapAdSearch");
		}
		
		String aOverrideProtocol = System.getProperty("ldapAdProtocol");
		if ( pPassword.trim().length() == 0 ) {
			pErrorMsg.append( "Password is required" );
			return null;
		}
		
		// Set up the environment for creating the initial context
		Hashtable env = new Hashtable(11);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, pUserDistinguishedName );
		env.put(Context.SECURITY_CREDENTIALS, pPassword.trim() );
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, adProviderUrl );
		env.put(Context.REFERRAL, "follow");
		
		if ( aOverrideProtocol != null && aOverrideProtocol.length() > 0 ) {
			env.put( Context.SECURITY_PROTOCOL, aOverrideProtocol );
			if ( aOverrideProtocol.equals( "ssl" ) ) {
				env.put( "java.naming.ldap.factory.socket",  BlindSSLSocketFactory.class.getName() );
			}
		}

		// Create the initial context
		DirContext dirContext = null;
		try {
			// when a binder DN is given, its entry is the one looked up
			if ( pBinderDistinguishedName != null ) {
				pUserDistinguishedName = pBinderDistinguishedName;
			}
			dirContext = new InitialDirContext(env);

			//first get properties on the user requested...
			String adSearchFilter = "(distinguishedName=" + pUserDistinguishedName + ")";
			String adReturnedAtts[]={ "sAMAccountName", "cn", "sn", "givenName", "displayName", "Name", "userPrincipalName",
					   				  "title", "mailNickName", "mail", "telephoneNumber", "streetAddress", "l", "st",
					   				  "postalCode", "department", "manager", "msNPAllowDialin", "costCenter",
					   				  "employeeType", "extentionAttribute4", "directReports", "memberOf", "distinguishedName"};	
			SearchControls searchCtls = new SearchControls();
			searchCtls.setReturningAttributes(adReturnedAtts);
			
			//Specify the search scope
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	
	 		NamingEnumeration<?> results = dirContext.search(adSearchCriteria,  adSearchFilter, searchCtls);
			if ( results.hasMoreElements() ) {
	
				//grab the next object returned in the search result
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				try {
					aMap = getSafeAttrValues( attributes );
				} catch ( Exception pException ) {
				}
			}
			
			if ( aMap.containsKey( "directReports" ) ) {
				String myDirectReport = aMap.get( "directReports" );
				String[] tmpSplit = myDirectReport.split( "\n" );
				String aDirectReportKCA = "";
				for ( int i = 0; i < tmpSplit.length; i++ ) {
					String aDNString = tmpSplit[i];
					if ( aDNString.contains( "DisabledObjects" ) )
						continue;
					LdapName aDNName = new LdapName( aDNString );
					Rdn aRdn = aDNName.getRdn( aDNName.size() - 1 );
					String tmp = aRdn.getValue().toString();
					Map<String,String> aReportMap = userLookupCN( env, aRdn.getType() + "=" + escapeFilterValue( tmp ), adSearchCriteria );
					if ( aReportMap == null || aReportMap.get( "sAMAccountName" ) == null )
						continue;
					if ( aDirectReportKCA.length() > 0 ) {
						aDirectReportKCA += "\n";
					}
					aDirectReportKCA += aReportMap.get( "sAMAccountName" ).toUpperCase() + ":" + aReportMap.get( "givenName" ) + " " + aReportMap.get( "sn" );
				}
				aMap.put( "directReports", aDirectReportKCA );
			}

		} catch (Exception ne) {
			aMap = null;
			ne.printStackTrace();
			String myError = ne.getMessage();
			System.out.println("LOGIN MESSAGE:" + myError );
			pErrorMsg.append( myError );
		} finally {
			closeContext( dirContext );
		}

		return aMap;
	}

	public Map<String,String> authorize( String pUsername, String pPassword, StringBuffer pErrorMsg ) {
		Map<String,String> aMap = null;
		

		String adDomainName = "WSS-MASTER";
		String adProviderUrl = "ldaps://dc1.ad.corp.example:636";	
		String adSearchCriteria = "DC=ad,DC=corp,DC=example";
		String protocol = "ssl";
		
		System.out.println("AuthorizeUserEndpoint::authorize::adDomainName:" + adDomainName);
		System.out.println("AuthorizeUserEndpoint::authorize::adProviderUrl:" + adProviderUrl);
		System.out.println("AuthorizeUserEndpoint::authorize::adSearchCriteria:" + adSearchCriteria);
		System.out.println("AuthorizeUserEndpoint::authorize::protocol:" + protocol);
		
		// bind as DOMAIN\\user
		String myUserName = adDomainName + "\\" + pUsername.trim();
		if ( pPassword.trim().length() == 0 ) {
			pErrorMsg.append( "Password is required" );
			return null;
		}
		
		// Set up the environment for creating the initial context
		Hashtable env = new Hashtable(11);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, myUserName );
		env.put(Context.SECURITY_CREDENTIALS, pPassword.trim() );
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, adProviderUrl );
		env.put(Context.REFERRAL, "follow");
		
		if ( protocol != null ) {
			env.put( Context.SECURITY_PROTOCOL, protocol );
			if ( protocol.equals( "ssl" ) ) {
				env.put( "java.naming.ldap.factory.socket",  BlindSSLSocketFactory.class.getName() );
			}
		}

		// Create the initial context
		DirContext dirContext = null;
		try {
			dirContext = new InitialDirContext(env);

			//first get properties on the user requested...
			String adSearchFilter = "(sAMAccountName=" + escapeFilterValue( pUsername ) + ")";
			String adReturnedAtts[]={ "sAMAccountName", "cn", "sn", "givenName", "displayName", "Name", "userPrincipalName",
					   				  "title", "mailNickName", "mail", "telephoneNumber", "streetAddress", "l", "st",
					   				  "postalCode", "department", "manager", "msNPAllowDialin", "costCenter",
					   				  "employeeType", "extentionAttribute4", "directReports", "memberOf"};	
			SearchControls searchCtls = new SearchControls();
			searchCtls.setReturningAttributes(adReturnedAtts);
			
			//Specify the search scope
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	
	 		NamingEnumeration<?> results = dirContext.search(adSearchCriteria,  adSearchFilter, searchCtls);
			if ( results.hasMoreElements() ) {
	
				//grab the next object returned in the search result
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				try {
					aMap = getSafeAttrValues( attributes );
				} catch ( Exception pException ) {
				}
			}
			
			if ( aMap.containsKey( "directReports" ) ) {
				String myDirectReport = aMap.get( "directReports" );
				String[] tmpSplit = myDirectReport.split( "\n" );
				String aDirectReportKCA = "";
				for ( int i = 0; i < tmpSplit.length; i++ ) {
					String aDNString = tmpSplit[i];
					if ( aDNString.contains( "DisabledObjects" ) )
						continue;
					LdapName aDNName = new LdapName( aDNString );
					Rdn aRdn = aDNName.getRdn( aDNName.size() - 1 );
					String tmp = aRdn.getValue().toString();
					Map<String,String> aReportMap = userLookupCN( env, aRdn.getType() + "=" + escapeFilterValue( tmp ), adSearchCriteria );
					if ( aReportMap == null || aReportMap.get( "sAMAccountName" ) == null )
						continue;
					if ( aDirectReportKCA.length() > 0 ) {
						aDirectReportKCA += "\n";
					}
					aDirectReportKCA += aReportMap.get( "sAMAccountName" ).toUpperCase() + ":" + aReportMap.get( "givenName" ) + " " + aReportMap.get( "sn" );
				}
				aMap.put( "directReports", aDirectReportKCA );
			}
		} catch (Exception ne) {
			aMap = null;
			ne.printStackTrace();
			String myError = ne.getMessage();
			System.out.println("LOGIN MESSAGE:" + myError );
			pErrorMsg.append( myError );
		} finally {
			closeContext( dirContext );
		}

		return aMap;
	}

	private Map<String,String> userLookup( Hashtable pEnv, String pCn, String pAdSearchCriteria ) {
		Map aMap = new HashMap<String,String>();

		// Create the initial context
		DirContext dirContext = null;
		try {
			dirContext = new InitialDirContext(pEnv);

			//first get properties on the user requested...
			String adSearchFilter = "(sAMAccountName=" + escapeFilterValue( pCn ) + ")";
			String adReturnedAtts[]={ "sAMAccountName", "cn", "sn", "givenName", "displayName", "Name", "userPrincipalName",
					   				  "title", "mailNickName", "mail", "telephoneNumber", "streetAddress", "l", "st",
					   				  "postalCode", "department", "manager", "msNPAllowDialin", "costCenter",
					   				  "employeeType", "extentionAttribute4", "directReports"};	
			SearchControls searchCtls = new SearchControls();
			searchCtls.setReturningAttributes(adReturnedAtts);
			
			//Specify the search scope
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			
	 		NamingEnumeration<?> results = dirContext.search(pAdSearchCriteria,  adSearchFilter, searchCtls);
			if ( results.hasMoreElements() ) {
	
				//grab the next object returned in the search result
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				try {
					aMap = getSafeAttrValues( attributes );
				} catch ( Exception pException ) {
				}
			}
		} catch (NamingException ne) {
			//ignore
		} finally {
			closeContext( dirContext );
		}
		return aMap;
	}
	
	
	// pCn is a relative DN component such as "CN=..." and is used as the whole filter
	private Map<String,String> userLookupCN( Hashtable pEnv, String pCn, String pAdSearchCriteria ) {
		Map aMap = new HashMap<String,String>();
		
		// Create the initial context
		DirContext dirContext = null;
		try {
			dirContext = new InitialDirContext(pEnv);

			//first get properties on the user requested...
			String adSearchFilter = "(" + pCn + ")";
			String adReturnedAtts[]={ "sAMAccountName", "cn", "sn", "givenName", "displayName", "Name", "userPrincipalName",
					   				  "title", "mailNickName", "mail", "telephoneNumber", "streetAddress", "l", "st",
					   				  "postalCode", "department", "manager", "msNPAllowDialin", "costCenter",
					   				  "employeeType", "extentionAttribute4", "directReports"};	
			SearchControls searchCtls = new SearchControls();
			searchCtls.setReturningAttributes(adReturnedAtts);
			
			//Specify the search scope
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

	 		NamingEnumeration<?> results = dirContext.search(pAdSearchCriteria,  adSearchFilter, searchCtls);
			if ( results.hasMoreElements() ) {
	
				//grab the next object returned in the search result
				SearchResult searchResult = (SearchResult) results.next();
				Attributes attributes = searchResult.getAttributes();
				try {
					aMap = getSafeAttrValues( attributes );
				} catch ( Exception pException ) {
				}
			}
			
		} catch (NamingException ne) {
			//ignore
		} finally {
			closeContext( dirContext );
		}
		return aMap;
	}
	
	private String getSafeAttrValue( Attributes pAttributes, String pField ) {
		String aValue = "";
		try {
			Attribute attribute = pAttributes.get(pField);
			if ( attribute != null )
				aValue = (String)attribute.get();
		} catch ( Exception pException ) {
			aValue = "";
		}

		return aValue;
	}
	
	// multi-valued attributes are joined with newlines
	private Map<String,String> getSafeAttrValues( Attributes pAttributes ) {
		Map<String,String> aMap = new HashMap<String,String>();
		try {
			NamingEnumeration<? extends Attribute> allAtts = pAttributes.getAll();
			while ( allAtts.hasMore() ) {
				try {
					Attribute attribute = allAtts.next();
					if ( attribute != null ) {
						int attrSize = attribute.size();
						if ( attrSize > 1 ) {
							String aString = "";
							for ( int i = 0; i < attrSize; i++ ) {
								String attrName = (String)attribute.get(i);
								if ( aString.length() > 0 )
									aString += "\n";
								aString += attrName;
							}
							aMap.put( attribute.getID(), aString );
						} else {
							String attrName = (String)attribute.get();
							aMap.put( attribute.getID(), attrName );
						}
					}
				} catch ( Exception pException ) {
				}
			}
		} catch ( Exception pException ) {
			aMap = null;
		}
		return aMap;
	}
	
	private static void closeContext( DirContext pContext ) {
		if ( pContext != null ) {
			try {
				pContext.close();
			} catch ( NamingException pException ) {
			}
		}
	}

	// escapes LDAP search filter special characters (RFC 4515) in a single value
	private static String escapeFilterValue( String pValue ) {
		if ( pValue == null ) {
			return null;
		}
		StringBuilder aEscaped = new StringBuilder();
		for ( int i = 0; i < pValue.length(); i++ ) {
			char aChar = pValue.charAt( i );
			switch ( aChar ) {
				case '\\':
					aEscaped.append( "\\5c" );
					break;
				case '*':
					aEscaped.append( "\\2a" );
					break;
				case '(':
					aEscaped.append( "\\28" );
					break;
				case ')':
					aEscaped.append( "\\29" );
					break;
				case '\u0000':
					aEscaped.append( "\\00" );
					break;
				default:
					aEscaped.append( aChar );
			}
		}
		return aEscaped.toString();
	}
	
}
