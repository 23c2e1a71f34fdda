package exceptions;

/**
 * An error of a model. Its message is a key that names the kind of problem, such as
 * "problem_by_db_open"; the cause tells the details.
 */
public class ModelException extends Exception {

	public ModelException(String key, Throwable cause) {
		super(key, cause);
	}
}
