/*
 * Holds one access code as an immutable value: the constructor sets each final field once, and
 * get_code, is_deleted and toString only read them.
 */
package interfaces.container;

import java.util.Date;

/** An access code with its owner and its deactivation and deletion dates. */
public class AccessCode {

	public final int id;
	public final String name;
	public final String code;
	public final boolean visible;
	/** "Name, Vorname" of the owner, or null */
	public final String assigned_to;
	public final Date deactivated_on;
	public final Date deleted_on;

	public AccessCode(int id, String name, String code, boolean visible, String assigned_to, Date deactivated_on,
			Date deleted_on) {
		this.id = id;
		this.name = name;
		this.code = code;
		this.visible = visible;
		this.assigned_to = assigned_to;
		this.deactivated_on = deactivated_on;
		this.deleted_on = deleted_on;
	}

	public String get_code() {
		return code;
	}

	/**
	 * A code counts as deleted as soon as it has any deletion date; the deactivation date plays no
	 * part in this check, so a code can be deactivated without being deleted.
	 */
	public boolean is_deleted() {
		return deleted_on != null;
	}

	public String toString() {
		return "AccessCode[id=" + id + ", name=" + name + ", code=" + code + ", visible=" + visible + ", assigned_to="
				+ assigned_to + ", deactivated_on=" + deactivated_on + ", deleted_on=" + deleted_on + "]";
	}
}
