package sova.x.mods;

/**
 * "Do not type": while the switch is on, the messenger sends no typing notifications (SetUserActivityCmd skips
 * the request).
 */
public class DNT {

	public static boolean isDNTEnabled(int peerId) {
		return SOVA.pref != null && SOVA.pref.getBoolean("dnt", false);
	}
}
