package cn.sharesdk.pinterest;

/** No Pinterest client that takes a pin is installed, or no client id is set */
public class PinterestClientNotExistException extends Exception {
	private static final long serialVersionUID = 1L;

	public PinterestClientNotExistException() {
		// Takes no cause, and the message is always the same.
		super("Pinterest client is not installed");
	}
}
