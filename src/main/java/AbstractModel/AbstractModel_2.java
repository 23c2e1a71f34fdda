package AbstractModel;

/**
 * Base of the models: holds the caller's controller and its base path.
 */
public abstract class AbstractModel_2 {

	/** The caller's controller. A caller that built the model without one sets it here. */
	public Controller my_controll;
	/** The caller's base path. */
	public String stammpfad;

	public AbstractModel_2() {
	}

	public AbstractModel_2(Controller my_controll, String stammpfad) {
		this.my_controll = my_controll;
		this.stammpfad = stammpfad;
	}
}
