package sova.x.data;

/** Actions of the app's local broadcasts. */
public final class BroadcastActions {
	/** A community got a manager: extras "group_id", "profile" (the manager, role label in info). */
	public static final String MANAGER_ADDED = "sova.x.MANAGER_ADDED";
	/** A manager's role changed: extras "group_id", "profile". */
	public static final String MANAGER_CHANGED = "sova.x.MANAGER_CHANGED";
	/** A manager was removed: extras "group_id", "user_id". */
	public static final String MANAGER_REMOVED = "sova.x.MANAGER_REMOVED";

	private BroadcastActions() {
	}
}
