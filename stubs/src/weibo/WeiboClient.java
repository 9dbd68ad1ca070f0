package weibo;

/**
 * Stand-in for the Weibo SDK's client under the name TimerService uses.
 */
public class WeiboClient extends c.e {
	public static String consumerKey = c.e.a;
	public static String consumerSecret = c.e.b;

	public WeiboClient() {
	}

	public void setToken(String token, String tokenSecret) {
		a(token, tokenSecret);
	}
}
