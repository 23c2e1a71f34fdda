package exceptions;

/** Thrown where a method does not handle all of its arguments yet. */
public class NotFullImplementedException extends RuntimeException {

	public NotFullImplementedException(String message) {
		super(message);
	}
}
