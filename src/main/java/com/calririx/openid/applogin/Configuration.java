/*
 * Holds and validates the OpenID client settings passed in from Unity. The constructor normalizes
 * every string and records the first validation failure as mConfigError instead of throwing, so
 * callers check isValid() and getConfigurationError(). The object is Parcelable, so it can be
 * stored in a fragment's saved state. SharedPreferences remember the last key that was applied,
 * which lets hasConfigurationChanged detect a switch. updateConfigurationPrefs must run before
 * hasConfigurationChanged or saveLastOpenIdKey, because mPrefs is neither parcelled nor set by
 * either constructor.
 */
package com.calririx.openid.applogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Configuration parameters for an OpenID Connect Identity Provider (IDP).
 */
public final class Configuration implements Parcelable
{
	private static final String TAG = "Configuration";

	/**
	 * Trimmed and lower-cased, so " Login " and "login" count as the same key.
	 */
	private String mOpenIdKey;
	private String mConfigError;

	private String mClientId;
	private String mClientSecret;
	private String mScope;

	private Uri mRedirectUri;
	private Uri mAuthEndpointUri;
	private Uri mTokenEndpointUri;

	/**
	 * Null after either constructor until updateConfigurationPrefs is called.
	 */
	private SharedPreferences mPrefs;

	private static final String PREFS_NAME = "com.calririx.openid.applogin:config";
	private static final String KEY_LAST_OPENID_KEY = "lastOpenIdKey";

	public Configuration(String openIdKey, String clientId, String clientSecret, String redirectUri, String scope, String authEndpointUri, String tokenEndpointUri)
	{
		try
		{
			mOpenIdKey = openIdKey.trim().toLowerCase();

			// Optional values; a blank or whitespace-only input becomes null.
			mClientId = getConfigString(clientId);
			mClientSecret = getConfigString(clientSecret);

			// Required values are checked in order, and the first failure skips the rest. For
			// example, an empty scope records "authorization_scope is required but not specified
			// in the configuration" and leaves all three URIs null.
			mScope = getRequiredConfigString("authorization_scope", scope);
			mRedirectUri = getRequiredConfigUri("redirect_uri", redirectUri);

			mAuthEndpointUri = getRequiredConfigWebUri("authorization_endpoint_uri", authEndpointUri);
			mTokenEndpointUri = getRequiredConfigWebUri("token_endpoint_uri", tokenEndpointUri);
		}
		catch (InvalidConfigurationException ex)
		{
			mConfigError = ex.getMessage();
		}
	}

	public void updateConfigurationPrefs(Context ctx)
	{
		mPrefs = ctx.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
	}

	public void saveLastOpenIdKey()
	{
		mPrefs.edit().putString(KEY_LAST_OPENID_KEY, mOpenIdKey).apply();
	}

	public boolean hasConfigurationChanged()
	{
		String lastKey = getLastKnownOpenIdKey();
		// A missing stored key (null) never equals mOpenIdKey, so the first run always counts as
		// changed.
		return !mOpenIdKey.equals(lastKey);
	}

	public boolean isValid()
	{
		return mConfigError == null;
	}

	@Nullable
	public String getConfigurationError()
	{
		return mConfigError;
	}

	@Nullable
	public String getClientId()
	{
		return mClientId;
	}

	@Nullable
	public String getClientSecret()
	{
		return mClientSecret;
	}

	@NonNull
	public String getScope()
	{
		return mScope;
	}

	@NonNull
	public Uri getRedirectUri()
	{
		return mRedirectUri;
	}

	@Nullable
	public Uri getAuthEndpointUri()
	{
		return mAuthEndpointUri;
	}

	@Nullable
	public Uri getTokenEndpointUri()
	{
		return mTokenEndpointUri;
	}

	@Nullable
	private String getLastKnownOpenIdKey()
	{
		return mPrefs.getString(KEY_LAST_OPENID_KEY, null);
	}

	@Nullable
	String getConfigString(String value)
	{
		if (value == null)
		{
			return null;
		}

		// Example: "  abc " becomes "abc", while "   " trims to empty and returns null.
		value = value.trim();
		if (TextUtils.isEmpty(value))
		{
			return null;
		}

		return value;
	}

	@NonNull
	private String getRequiredConfigString(String propName, String configValue)
			throws InvalidConfigurationException
	{
		String value = getConfigString(configValue);
		if (value == null)
		{
			throw new InvalidConfigurationException(propName + " is required but not specified in the configuration");
		}

		return value;
	}

	@NonNull
	Uri getRequiredConfigUri(String propName, String configValue)
			throws InvalidConfigurationException
	{
		String uriStr = getRequiredConfigString(propName, configValue);
		Uri uri;
		try
		{
			uri = Uri.parse(uriStr);
		}
		catch (Throwable uriEx)
		{
			throw new InvalidConfigurationException(propName + " could not be parsed", uriEx);
		}

		if (!uri.isHierarchical() || !uri.isAbsolute())
		{
			throw new InvalidConfigurationException(propName + " must be hierarchical and absolute");
		}

		if (!TextUtils.isEmpty(uri.getEncodedUserInfo()))
		{
			throw new InvalidConfigurationException(propName + " must not have user info");
		}

		if (!TextUtils.isEmpty(uri.getEncodedQuery()))
		{
			throw new InvalidConfigurationException(propName + " must not have query parameters");
		}

		if (!TextUtils.isEmpty(uri.getEncodedFragment()))
		{
			throw new InvalidConfigurationException(propName + " must not have a fragment");
		}

		return uri;
	}

	Uri getRequiredConfigWebUri(String propName, String configValue)
			throws InvalidConfigurationException
	{
		Uri uri = getRequiredConfigUri(propName, configValue);
		String scheme = uri.getScheme();
		// Endpoints must also be web URIs, so a custom scheme that is acceptable for the redirect
		// is rejected here.
		if (TextUtils.isEmpty(scheme)
				|| (!"http".equals(scheme) && !"https".equals(scheme)))
		{
			throw new InvalidConfigurationException(propName + " must have an http or https scheme");
		}

		return uri;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the read order in the Parcel constructor exactly.
		out.writeString(mOpenIdKey);
		out.writeString(mConfigError);
		out.writeString(mClientId);
		out.writeString(mClientSecret);
		out.writeString(mScope);
		// URIs stay null when the configuration is invalid
		out.writeString(mRedirectUri != null ? mRedirectUri.toString() : null);
		out.writeString(mAuthEndpointUri != null ? mAuthEndpointUri.toString() : null);
		out.writeString(mTokenEndpointUri != null ? mTokenEndpointUri.toString() : null);
	}

	public Configuration(Parcel in)
	{
		// Reads fields in the order writeToParcel wrote them; mPrefs is not restored, so
		// updateConfigurationPrefs is still needed.
		mOpenIdKey = in.readString();
		mConfigError = in.readString();
		mClientId = in.readString();
		mClientSecret = in.readString();
		mScope = in.readString();
		mRedirectUri = parseNullableUri(in.readString());
		mAuthEndpointUri = parseNullableUri(in.readString());
		mTokenEndpointUri = parseNullableUri(in.readString());
	}

	@Nullable
	private static Uri parseNullableUri(@Nullable String value)
	{
		// Turns the nulls written for an invalid configuration back into null URIs.
		return value != null ? Uri.parse(value) : null;
	}

	public static final Creator<Configuration> CREATOR = new Creator<Configuration>()
	{
		@Override
		public Configuration createFromParcel(Parcel in)
		{
			return new Configuration(in);
		}

		@Override
		public Configuration[] newArray(int size)
		{
			return new Configuration[size];
		}
	};

	@NonNull
	private String getPrefsName()
	{
		// One fixed file for all keys, so only the most recently saved key is kept.
		return PREFS_NAME;
	}

	public static final class InvalidConfigurationException extends Exception
	{
		InvalidConfigurationException(String message)
		{
			super(message);
		}

		InvalidConfigurationException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}
}
