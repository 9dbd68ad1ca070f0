package c;

/**
 * Stand-in for the Weibo SDK's exception: a refused or failed call.
 */
public class f extends Exception {
	private static final long serialVersionUID = 1L;

	public f(String message) {
		super(message);
	}
}
