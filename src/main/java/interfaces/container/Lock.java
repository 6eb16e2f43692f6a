/*
 * Immutable snapshot of one lock row, as returned by get_lock and get_list_of_locks. Most values
 * can be read only through toString, which the tests parse and match by substring.
 */
package interfaces.container;

import java.util.HexFormat;

/**
 * Ein Schloss des Mandanten, wie das Model es liest.
 */
public class Lock {

	private final int id;
	/**
	 * Lock address; a newly inserted lock prints it as 0000 in toString.
	 */
	private final byte[] number;
	private final String name;
	private final int amount_memory;
	private final int relations;
	private final boolean have_timefunktions;
	private final int week_profiles;
	private final int lockdays_profiles;
	/**
	 * The tests see 0 here when no week profile is bound, for instance after time functions are
	 * switched off; the lockdays id below behaves the same.
	 */
	private final int auto_week_profile_id;
	private final int auto_lockdays_profile_id;
	private final boolean ema_kompatible;
	private final int programming_key_id;
	private final boolean multirow;
	private final boolean initialized;
	/**
	 * These are the two flags that set_state_of_locks_data writes; the tests also expect a rebound
	 * profile on a lock with time functions to set modified and clear loaded.
	 */
	private final boolean datas_are_modified;
	private final boolean datas_are_loaded;

	public Lock(int id, byte[] number, String name, int amount_memory, int relations, boolean have_timefunktions,
			int week_profiles, int lockdays_profiles, int auto_week_profile_id, int auto_lockdays_profile_id,
			boolean ema_kompatible, int programming_key_id, boolean multirow, boolean initialized,
			boolean datas_are_modified, boolean datas_are_loaded) {
		this.id = id;
		// The array is kept as passed, not copied, so a caller that changes it later changes this
		// lock's number.
		this.number = number;
		this.name = name;
		this.amount_memory = amount_memory;
		this.relations = relations;
		this.have_timefunktions = have_timefunktions;
		this.week_profiles = week_profiles;
		this.lockdays_profiles = lockdays_profiles;
		this.auto_week_profile_id = auto_week_profile_id;
		this.auto_lockdays_profile_id = auto_lockdays_profile_id;
		this.ema_kompatible = ema_kompatible;
		this.programming_key_id = programming_key_id;
		this.multirow = multirow;
		this.initialized = initialized;
		this.datas_are_modified = datas_are_modified;
		this.datas_are_loaded = datas_are_loaded;
	}

	public boolean has_timefunktions() {
		return have_timefunktions;
	}

	public int get_auto_week_profile_id() {
		return auto_week_profile_id;
	}

	public int get_auto_lockdays_profile_id() {
		return auto_lockdays_profile_id;
	}

	@Override
	public String toString() {
		// The tests rely on the field order and on the name=value pairs separated by ", ", for
		// instance the regex Lock\[id=(\d+), that extracts ids, so renaming or reordering fields
		// breaks them.
		return "Lock[id=" + id + ", number=" + HexFormat.of().formatHex(number) + ", name=" + name
				+ ", amount_memory=" + amount_memory + ", relations=" + relations
				+ ", have_timefunktions=" + have_timefunktions + ", week_profiles=" + week_profiles
				+ ", lockdays_profiles=" + lockdays_profiles + ", auto_week_profile_id=" + auto_week_profile_id
				+ ", auto_lockdays_profile_id=" + auto_lockdays_profile_id + ", ema_kompatible=" + ema_kompatible
				+ ", programming_key_id=" + programming_key_id + ", multirow=" + multirow
				+ ", initialized=" + initialized + ", datas_are_modified=" + datas_are_modified
				+ ", datas_are_loaded=" + datas_are_loaded + "]";
	}
}
