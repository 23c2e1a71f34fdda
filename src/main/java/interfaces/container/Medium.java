/*
 * Holds one access medium as an immutable value whose type is a MediumType; the example caller
 * builds one with ID 0, type 1 and a null deactivation date.
 */
package interfaces.container;

import java.util.Date;

/** The access medium of a person: a key or a code. */
public class Medium {

	public final int id;
	public final String name;
	public final MediumType type;
	public final Date deactivated_on;

	public Medium(int id, String name, MediumType type, Date deactivated_on) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.deactivated_on = deactivated_on;
	}

	public int get_id() {
		return id;
	}

	public MediumType get_type() {
		return type;
	}

	public String toString() {
		return "Medium[id=" + id + ", name=" + name + ", type=" + type + ", deactivated_on=" + deactivated_on + "]";
	}
}
