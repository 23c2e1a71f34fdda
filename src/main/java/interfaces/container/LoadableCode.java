package interfaces.container;

/** A code as it is loaded into a lock. */
public class LoadableCode {

	public final String code;
	public final boolean visible;
	public final boolean deactivated;

	public LoadableCode(String code, boolean visible, boolean deactivated) {
		this.code = code;
		this.visible = visible;
		this.deactivated = deactivated;
	}

	public String toString() {
		return "LoadableCode[code=" + code + ", visible=" + visible + ", deactivated=" + deactivated + "]";
	}
}
