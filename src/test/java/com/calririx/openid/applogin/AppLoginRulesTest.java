/*
 * Checks AppLogin's Configuration without a host: the message each bad input yields, how blank and
 * padded values are normalized, and that a Parcel round trip keeps every value and the error. The
 * last test checks that AuthStateManager's stored state outlives the manager and is keyed by game
 * object name. It clears the manager's weak instance twice, so the second getInstance builds a new
 * manager, which must read the state back from shared preferences.
 */
package com.calririx.openid.applogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.calririx.openid.UnityTestBase;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLoginRulesTest
{
	private static final String REQUIRED = " is required but not specified in the configuration";

	@Test
	public void eachRuleReportsItsOwnErrorAndTheFirstFailingCheckWins()
	{
		// Each row breaks one rule and passes the rules checked before it; the last row breaks
		// several and expects only the scope message, so the checks run in a fixed order and stop
		// at the first failure. A blank or empty value counts as missing, like null. "done" has no
		// scheme and "mailto:a@h" is opaque, so both fail the hierarchical-and-absolute rule.
		String[][] cases = {
				// scope, redirect uri, authorization endpoint, token endpoint, error
				{" ", "app:/done", "https://h/a", "https://h/t", "authorization_scope" + REQUIRED},
				{"openid", null, "https://h/a", "https://h/t", "redirect_uri" + REQUIRED},
				{"openid", "app:/done", "", "https://h/t", "authorization_endpoint_uri" + REQUIRED},
				{"openid", "app:/done", "https://h/a", null, "token_endpoint_uri" + REQUIRED},
				{"openid", "done", "https://h/a", "https://h/t", "redirect_uri must be hierarchical and absolute"},
				{"openid", "mailto:a@h", "https://h/a", "https://h/t", "redirect_uri must be hierarchical and absolute"},
				{"openid", "app://me@h/done", "https://h/a", "https://h/t", "redirect_uri must not have user info"},
				{"openid", "app:/done?x=1", "https://h/a", "https://h/t", "redirect_uri must not have query parameters"},
				{"openid", "app:/done#x", "https://h/a", "https://h/t", "redirect_uri must not have a fragment"},
				{"openid", "app:/done", "ftp://h/a", "https://h/t", "authorization_endpoint_uri must have an http or https scheme"},
				{"openid", "app:/done", "https://h/a", "app:/t", "token_endpoint_uri must have an http or https scheme"},
				{null, "done", "ftp://h/a", null, "authorization_scope" + REQUIRED},
		};
		for (String[] c : cases)
		{
			// The constructor takes game object, client id, secret, redirect URI, scope,
			// authorization endpoint and token endpoint; the table columns are in a different
			// order, hence the c[1], c[0] swap.
			Configuration configuration = new Configuration("Player", "client", "secret", c[1], c[0], c[2], c[3]);
			assertFalse(configuration.isValid());
			assertEquals(c[4], configuration.getConfigurationError());
		}
	}

	@Test
	public void blankClientIdAndSecretBecomeNullAndValuesAreTrimmed()
	{
		// A client id of spaces and a null secret both come back null, while the scope and
		// redirect URI lose their padding; an http token endpoint is accepted as valid.
		Configuration configuration = new Configuration("Player", "  ", null, " app:/done ", " openid ", "https://h/a", "http://h/t");
		assertTrue(configuration.isValid());
		assertNull(configuration.getClientId());
		assertNull(configuration.getClientSecret());
		assertEquals("openid", configuration.getScope());
		assertEquals("app:/done", configuration.getRedirectUri().toString());
	}

	@Test
	public void parcelRoundTripKeepsValuesAndError()
	{
		Configuration valid = new Configuration("Player", "client", "secret", "app:/done", "openid", "https://h/a", "https://h/t");
		Configuration invalid = new Configuration("Player", "client", "secret", "app:/done", "openid", "ftp://h/a", "https://h/t");
		// The invalid configuration is included so the parcel is shown to carry the stored error
		// text, not only valid values.
		for (Configuration configuration : new Configuration[] {valid, invalid})
		{
			Parcel parcel = Parcel.obtain();
			configuration.writeToParcel(parcel, 0);
			// Writing leaves the parcel positioned at its end; it is rewound so createFromParcel
			// reads from the start.
			parcel.setDataPosition(0);
			Configuration restored = Configuration.CREATOR.createFromParcel(parcel);
			assertEquals(configuration.getConfigurationError(), restored.getConfigurationError());
			assertEquals(configuration.getClientId(), restored.getClientId());
			assertEquals(configuration.getClientSecret(), restored.getClientSecret());
			assertEquals(configuration.getScope(), restored.getScope());
			assertEquals(configuration.getRedirectUri(), restored.getRedirectUri());
			assertEquals(configuration.getAuthEndpointUri(), restored.getAuthEndpointUri());
			assertEquals(configuration.getTokenEndpointUri(), restored.getTokenEndpointUri());
		}
	}

	@Test
	public void stateOutlivesTheManagerAndBelongsToItsKey() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AuthState stored = new AuthState(new AuthorizationServiceConfiguration(
				Uri.parse("https://localhost/authorize"), Uri.parse("https://localhost/token")));
		UnityTestBase.forgetInstance(AuthStateManager.class);
		// replace writes to shared preferences under the key for "Player" before the instance is
		// forgotten, so only storage links this manager to the next one.
		AuthStateManager.getInstance(context, "Player").replace(stored);

		UnityTestBase.forgetInstance(AuthStateManager.class);
		// " PLAYER " trims and lowercases to the same key, "player", so the new manager's
		// getCurrent returns the stored JSON unchanged.
		AuthStateManager manager = AuthStateManager.getInstance(context, " PLAYER ");
		assertEquals(stored.jsonSerializeString(), manager.getCurrent().jsonSerializeString());

		// A different key drops the cached state; "other" has nothing stored, so a fresh AuthState
		// with no service configuration comes back, and switching back to "player" reads the
		// stored one again.
		manager.updateAuthStateManager("Other");
		assertNull(manager.getCurrent().getAuthorizationServiceConfiguration());
		manager.updateAuthStateManager("player");
		assertNotNull(manager.getCurrent().getAuthorizationServiceConfiguration());
	}
}
