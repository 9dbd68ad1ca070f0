package c;

/**
 * Stand-in for the Weibo SDK's status: the posted status as the server answered it.
 */
public class c_2 {
	private final long id;
	private final String source;

	c_2(long id, String source) {
		this.id = id;
		this.source = source;
	}

	/** The status id. */
	public long a() {
		return id;
	}

	/** The source the status was posted from. */
	public String b() {
		return source;
	}
}
