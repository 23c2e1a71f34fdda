package interfaces.container;

/** The code part of a combi code. */
public class Code {

	public final String code;
	public final boolean visible;

	public Code(String code, boolean visible) {
		this.code = code;
		this.visible = visible;
	}

	public String toString() {
		return "Code[code=" + code + ", visible=" + visible + "]";
	}
}
