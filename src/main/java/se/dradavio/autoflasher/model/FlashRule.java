/*
 * Holds a picked file together with a phrase and a NameRule that says how file names are compared
 * with that phrase. The phrase and the rule can be changed later, but the file cannot. It is
 * Serializable, so a list of rules can be stored, and the tests store such lists through
 * ObjectSerializer. toString yields two lines: the rule's words with the quoted phrase, then the
 * folder of the file.
 */
package se.dradavio.autoflasher.model;

import java.io.File;
import java.io.Serializable;

/**
 * A rule picking the newest file in the folder of the picked file whose name matches the phrase.
 */
public class FlashRule implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum NameRule {
		/**
		 * Each constant carries the words that toString prints, so renaming a constant leaves the
		 * shown text unchanged.
		 */
		BEGINS_WITH("begins with"), ENDS_WITH("ends with"), IS_EXCATLY("is exactly");

		private final String text;

		NameRule(String text) {
			this.text = text;
		}
	}

	private final File file;
	private String matchPhrase;
	private NameRule nameRule;

	public FlashRule(File file, String matchPhrase, NameRule rule) {
		this.file = file;
		this.matchPhrase = matchPhrase;
		this.nameRule = rule;
	}

	public File getFile() {
		return file;
	}

	public String getMatchPhrase() {
		return matchPhrase;
	}

	public void setMatchPhrase(String matchPhrase) {
		this.matchPhrase = matchPhrase;
	}

	public NameRule getNameRule() {
		return nameRule;
	}

	public void setNameRule(NameRule nameRule) {
		this.nameRule = nameRule;
	}

	@Override
	public String toString() {
		// For example, BEGINS_WITH with phrase rom and file /sd/roms/rom.zip gives Name begins
		// with "rom", then a line break, then in /sd/roms.
		return "Name " + nameRule.text + " \"" + matchPhrase + "\"\nin " + file.getParent();
	}
}
