package interfaces;

/** Something that carries the type number of an access medium. */
public interface MediumTypable {

	/** @return 1 none, 2 and 3 keys, 4 code */
	byte get();
}
