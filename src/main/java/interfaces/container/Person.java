/*
 * Holds one person as an immutable value that wraps its Medium; the two flags are stored beside
 * it, so medium_deactivated is kept apart from the medium's own deactivated_on date.
 */
package interfaces.container;

/** A person with its personal number and medium. */
public class Person {

	public final int id;
	public final String personal_nr;
	public final String name;
	public final String forename;
	public final Medium medium;
	/**
	 * Neither flag is derived from other fields; each is taken as passed.
	 */
	public final boolean medium_deactivated;
	public final boolean activated;

	public Person(int id, String personal_nr, String name, String forename, Medium medium,
			boolean medium_deactivated, boolean activated) {
		this.id = id;
		this.personal_nr = personal_nr;
		this.name = name;
		this.forename = forename;
		this.medium = medium;
		this.medium_deactivated = medium_deactivated;
		this.activated = activated;
	}

	public String toString() {
		return "Person[id=" + id + ", personal_nr=" + personal_nr + ", name=" + name + ", forename=" + forename
				+ ", medium=" + medium + ", medium_deactivated=" + medium_deactivated + ", activated=" + activated + "]";
	}
}
