package air.Novinarnica.push;

/**
 * Enumeration of all possible push notification actions
 * 
 */
public enum Action {
	NEWS ("newsletter"),
	UNKNOWN ("unknown");
	
	private String actionName = "";

	/**
	 * Action constructor
	 * @param name Action name
	 */
	private Action(String name) {
		actionName = name;
	}

	/**
	 * Create an Action from a string value
	 * @param name Name of an action
	 * @return Action
	 */
	public static Action fromString(String name) {
		if (name != null) {
			for (Action a : Action.values()) {
				// Matching ignores case, so "NewsLetter" maps to NEWS; null or unmatched names
				// fall back to UNKNOWN.
				if (a.actionName.toLowerCase().equalsIgnoreCase(name.toLowerCase())) {
					return a;
				}
			}
		}
		return UNKNOWN;
	}
}
