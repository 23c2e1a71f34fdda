package interfaces.container;

/**
 * An ID and a name, the shape of the groups and profiles the model lists.
 */
public abstract class Named_Entry {

	public final int id;
	public final String name;

	protected Named_Entry(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public String toString() {
		return getClass().getSimpleName() + "[id=" + id + ", name=" + name + "]";
	}
}
