package interfaces.container;

/** A combi code: a key and a code that open together. */
public class AccessCombicode {

	public final int id;
	public final String name;
	public final AccessKey key;
	public final Code code;

	public AccessCombicode(int id, String name, AccessKey key, Code code) {
		this.id = id;
		this.name = name;
		this.key = key;
		this.code = code;
	}

	/** @return the text of its code */
	public String get_code() {
		return code.code;
	}

	public String toString() {
		return "AccessCombicode[id=" + id + ", name=" + name + ", key=" + key + ", code=" + code + "]";
	}
}
