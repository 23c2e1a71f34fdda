/*
 * Carries the three number arrays and the deactivation flag of a key in the form loaded into a
 * lock; toString shows each array as lower-case hex, so bytes 1 and 2 print as 0102.
 */
package interfaces.container;

/** A key as it is loaded into a lock. */
public class LoadableKey {

	public final byte[] inner_number;
	public final byte[] random_nr;
	public final byte[] replay_to_random_nr;
	public final boolean deactivated;

	public LoadableKey(byte[] inner_number, byte[] random_nr, byte[] replay_to_random_nr, boolean deactivated) {
		this.inner_number = inner_number;
		this.random_nr = random_nr;
		this.replay_to_random_nr = replay_to_random_nr;
		this.deactivated = deactivated;
	}

	public String toString() {
		return "LoadableKey[inner_number=" + LockNumber.hex(inner_number) + ", random_nr=" + LockNumber.hex(random_nr)
				+ ", replay_to_random_nr=" + LockNumber.hex(replay_to_random_nr) + ", deactivated=" + deactivated + "]";
	}
}
