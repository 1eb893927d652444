package se.dradavio.autoflasher.model;

/**
 * A flash option whose tick is kept in the preferences under its key; its row shows the title.
 */
public class FlashSetting {

	private final String prefKey;
	private final String title;

	public FlashSetting(String prefKey, String title) {
		this.prefKey = prefKey;
		this.title = title;
	}

	public String getPrefKey() {
		return prefKey;
	}

	@Override
	public String toString() {
		return title;
	}
}
