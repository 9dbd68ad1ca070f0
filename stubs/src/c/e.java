package c;

import com.duanqu.aizhufu.util.ProxyReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Weibo SDK's client: posts statuses (with or without an image) and logs users
 * in over HTTP against the Weibo API stand-in of stubs/server, which the hosts file in stubs/
 * maps to this machine. Replies are form-encoded fields; any status but 200 throws f.
 */
public class e implements ProxyReceiver {
	/** Consumer key and secret of the app. */
	public static String a = "aizhufu-consumer-key";
	public static String b = "aizhufu-consumer-secret";

	private static final String API = "http://api.weibo.example";
	private static final String BOUNDARY = "----weibo-stand-in";

	private String token;
	private String tokenSecret;
	private Proxy proxy = Proxy.NO_PROXY;

	public e() {
	}

	/** Sets the user's access token pair. */
	public void a(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public void setProxy(String host, int port) {
		proxy = host == null ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/** Posts a status. */
	public c_2 a(String status) throws f {
		byte[] body = ("status=" + encode(status)).getBytes();
		return status(request("/statuses/update", "application/x-www-form-urlencoded", body));
	}

	/** Posts a status, given URL-encoded, with an image. */
	public c_2 a(String status, File image) throws f {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\n"
					+ status + "\r\n--" + BOUNDARY
					+ "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + image.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(image);
			copy(in, out);
			in.close();
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return status(request("/statuses/upload", "multipart/form-data; boundary=" + BOUNDARY,
					out.toByteArray()));
		} catch (java.io.IOException e) {
			throw new f(e.toString());
		}
	}

	/**
	 * Logs a user in: {access token, token secret, user id, screen name}.
	 */
	public String[] login(String userName, String password) throws f {
		byte[] body = ("username=" + encode(userName) + "&password=" + encode(password)).getBytes();
		Map<String, String> reply = request("/oauth/access_token",
				"application/x-www-form-urlencoded", body);
		return new String[] { reply.get("oauth_token"), reply.get("oauth_token_secret"),
				reply.get("user_id"), reply.get("screen_name") };
	}

	private static c_2 status(Map<String, String> reply) {
		return new c_2(Long.parseLong(reply.get("id")), reply.get("source"));
	}

	private Map<String, String> request(String path, String type, byte[] body) throws f {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(API + path).openConnection(proxy);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			// The header sends the token secret in plain text and carries no oauth_signature,
			// nonce or timestamp, unlike an OAuth 1.0 client, which signs every request with the
			// secret and never sends the secret itself.
			conn.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + a
					+ "\", oauth_token=\"" + (token == null ? "" : token) + "\", oauth_token_secret=\""
					+ (tokenSecret == null ? "" : tokenSecret) + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			if (conn.getResponseCode() != 200) {
				throw new f("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			copy(in, reply);
			in.close();
			Map<String, String> fields = new HashMap<String, String>();
			for (String pair : reply.toString("UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			return fields;
		} catch (java.io.IOException e) {
			throw new f(e.toString());
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
