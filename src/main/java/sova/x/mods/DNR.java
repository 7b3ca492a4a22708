package sova.x.mods;

/**
 * "Do not read": while the switch is on, the messenger sends no read marks (the background mark-as-read task
 * skips the request), so senders don't see their messages as read.
 */
public class DNR {

	public static boolean isDNREnabled(int dialogId) {
		return SOVA.pref != null && SOVA.pref.getBoolean("dnr", false);
	}
}
