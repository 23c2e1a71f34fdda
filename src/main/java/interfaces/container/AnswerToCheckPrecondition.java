package interfaces.container;

/**
 * The answer of a precondition check: 0 when the action may go on, else a number that names the
 * conflict, with the object it conflicts with (or an exception), if any.
 */
public class AnswerToCheckPrecondition {

	public final int answer;
	public final Object object;

	public AnswerToCheckPrecondition(int answer, Object object) {
		this.answer = answer;
		this.object = object;
	}

	public int get_answer() {
		return answer;
	}

	public String toString() {
		return "AnswerToCheckPrecondition[answer=" + answer + ", object=" + object + "]";
	}
}
