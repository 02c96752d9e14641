/*
 * Stand-in for the sign-in servers (stubs/): one HTTPS server on 127.0.0.1:443 that plays the
 * OpenID Connect provider (GET /authorize, POST /token) and WeChat's token API
 * (GET /sns/oauth2/access_token). Its key pair is the file the JVM trusts
 * (javax.net.ssl.trustStore, stubs/signin.p12), and stubs/hosts points localhost and
 * api.weixin.qq.com here (jdk.net.hosts.file). Every code and token is new and single-use codes
 * are forgotten once redeemed; the ID token is an unsigned JWT.
 */
package signinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class SignInServer
{
	private static final String ISSUER = "https://localhost";
	private static final int TOKEN_LIFETIME_SECONDS = 3600;
	private static final int WECHAT_ERROR_INVALID_CODE = 40029;

	/** What a code or refresh token was issued for. */
	private static final class Grant
	{
		final String clientId;
		final String redirectUriOrScope;
		final String nonce;
		final String subject;

		Grant(String clientId, String redirectUriOrScope, String nonce, String subject)
		{
			this.clientId = clientId;
			this.redirectUriOrScope = redirectUriOrScope;
			this.nonce = nonce;
			this.subject = subject;
		}
	}

	private final HttpsServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, Grant> mCodes = new ConcurrentHashMap<>();
	private final Map<String, Grant> mWechatCodes = new ConcurrentHashMap<>();
	private final Map<String, Grant> mRefreshTokens = new ConcurrentHashMap<>();
	private final Map<String, String> mSubjects = new ConcurrentHashMap<>();

	private SignInServer(HttpsServer server)
	{
		mServer = server;
	}

	public static SignInServer start() throws Exception
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		SignInServer signIn = new SignInServer(server);
		server.createContext("/authorize", signIn::authorize);
		server.createContext("/token", signIn::token);
		server.createContext("/sns/oauth2/access_token", signIn::wechatToken);
		server.start();
		return signIn;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/**
	 * The WeChat app's part: a code for a user who agreed to sign in to appId with scope.
	 */
	public String issueWechatCode(String appId, String scope)
	{
		String code = newToken();
		mWechatCodes.put(code, new Grant(appId, scope, null, newToken()));
		return code;
	}

	/**
	 * The user (sub or openid) a token of this server belongs to; null for any other token.
	 */
	public String subjectOf(String token)
	{
		// Issued tokens are never removed or checked for age, so one keeps resolving after its
		// expires_in has passed, unlike on a real server.
		return token == null ? null : mSubjects.get(token);
	}

	/**
	 * Signs in a new user at once and redirects with a new code and the request's state. Of a
	 * repeated parameter the first counts.
	 */
	private void authorize(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		String redirectUri = query.get("redirect_uri");
		// Only the presence of redirect_uri and client_id is checked; a real OpenID Connect
		// provider matches them against a registered client, and scope is never read here.
		if (redirectUri == null || query.get("client_id") == null || !"code".equals(query.get("response_type")))
		{
			respond(exchange, 400, error("invalid_request"));
			return;
		}
		// No login page is shown and each request gets a fresh subject, so two authorizations are
		// always two different users, where a real provider would sign the same person in again.
		String code = newToken();
		mCodes.put(code, new Grant(query.get("client_id"), redirectUri, query.get("nonce"), newToken()));
		String location = redirectUri + "?code=" + code;
		if (query.get("state") != null)
		{
			location += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		}
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void token(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try (InputStream in = exchange.getRequestBody())
		{
			for (int n; (n = in.read(buffer)) > 0; )
			{
				body.write(buffer, 0, n);
			}
		}
		Map<String, String> form = parse(body.toString("UTF-8"));
		String clientId = String.valueOf(form.get("client_id"));
		String grantType = String.valueOf(form.get("grant_type"));

		JSONObject answer = new JSONObject();
		Grant grant;
		if (grantType.equals("authorization_code"))
		{
			grant = mCodes.remove(String.valueOf(form.get("code")));
			if (grant != null && grant.clientId.equals(clientId) && grant.redirectUriOrScope.equals(form.get("redirect_uri")))
			{
				String refreshToken = issue(grant.subject);
				mRefreshTokens.put(refreshToken, grant);
				put(answer, "refresh_token", refreshToken);
				put(answer, "id_token", idToken(grant));
			}
			else
			{
				grant = null;
			}
		}
		else
		{
			grant = grantType.equals("refresh_token") ? mRefreshTokens.get(String.valueOf(form.get("refresh_token"))) : null;
			if (grant != null && !grant.clientId.equals(clientId))
			{
				grant = null;
			}
		}
		if (grant == null)
		{
			respond(exchange, 400, error("invalid_grant"));
			return;
		}
		put(answer, "access_token", issue(grant.subject));
		put(answer, "token_type", "Bearer");
		put(answer, "expires_in", TOKEN_LIFETIME_SECONDS);
		respond(exchange, 200, answer);
	}

	private void wechatToken(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		Grant grant = mWechatCodes.remove(String.valueOf(query.get("code")));
		JSONObject answer = new JSONObject();
		// The secret parameter that WeChat's API requires is never read, so a request without it
		// or with a wrong one still succeeds.
		if (grant == null || !grant.clientId.equals(query.get("appid")) || !"authorization_code".equals(query.get("grant_type")))
		{
			put(answer, "errcode", WECHAT_ERROR_INVALID_CODE);
			put(answer, "errmsg", "invalid code");
		}
		else
		{
			put(answer, "access_token", issue(grant.subject));
			put(answer, "expires_in", 2 * TOKEN_LIFETIME_SECONDS);
			put(answer, "refresh_token", issue(grant.subject));
			put(answer, "openid", grant.subject);
			put(answer, "scope", grant.redirectUriOrScope);
		}
		respond(exchange, 200, answer);
	}

	private String idToken(Grant grant)
	{
		long now = System.currentTimeMillis() / 1000;
		JSONObject claims = new JSONObject();
		put(claims, "iss", ISSUER);
		put(claims, "sub", grant.subject);
		put(claims, "aud", grant.clientId);
		put(claims, "iat", now);
		put(claims, "exp", now + TOKEN_LIFETIME_SECONDS);
		if (grant.nonce != null)
		{
			put(claims, "nonce", grant.nonce);
		}
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		String token = base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes())
				+ "." + base64.encodeToString(claims.toString().getBytes()) + ".";
		mSubjects.put(token, grant.subject);
		return token;
	}

	private String issue(String subject)
	{
		String token = newToken();
		mSubjects.put(token, subject);
		return token;
	}

	private String newToken()
	{
		byte[] bytes = new byte[24];
		mRandom.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static JSONObject error(String error)
	{
		JSONObject answer = new JSONObject();
		put(answer, "error", error);
		return answer;
	}

	private static void put(JSONObject json, String key, Object value)
	{
		try
		{
			json.put(key, value);
		}
		catch (org.json.JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parse(String raw) throws IOException
	{
		Map<String, String> values = new LinkedHashMap<>();
		if (raw == null)
		{
			return values;
		}
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			if (!values.containsKey(key))
			{
				values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static void respond(HttpExchange exchange, int status, JSONObject answer) throws IOException
	{
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
