/*
 * Counts, for one character, their lines and their reactions in each episode, in two maps keyed by
 * episode string. The setLines and setReacts methods add to the count for an episode, and
 * getAllCounts totals every episode. The getters hand back the live maps rather than copies.
 */
package org.ellarex.converters;

import java.util.HashMap;
import java.util.Map;

public class PlayerCounter {

	private String character, name;
	private Map<String, Integer> episodeLines = new HashMap<String, Integer>();
	private Map<String, Integer> episodeReacts = new HashMap<String, Integer>();

	public PlayerCounter() {
		this.character = "";
		this.name = "";
		episodeLines.clear();
		episodeReacts.clear();
	}

	public PlayerCounter(String character) {
		this.character = character;
		this.name = "";
		episodeLines.clear();
		episodeReacts.clear();
	}

	public PlayerCounter(String character, String name) {
		this.character = character;
		this.name = name;
		episodeLines.clear();
		episodeReacts.clear();
	}

	public int setLines(String episode) {
		return setLines(episode, 1);
	}

	/**
	 * Adds to the stored total and returns the total from before the call, so the first call for
	 * an episode returns 0. For example, a stored 3 plus 2 stores 5 and returns 3.
	 */
	public int setLines(String episode, Integer lines) {
		Integer current = 0;
		if (episodeLines.containsKey(episode)) {
			current = episodeLines.get(episode);
		}
		lines += current;
		episodeLines.put(episode, lines);
		return current;
	}

	public int setReacts(String episode) {
		return setReacts(episode, 1);
	}

	public int setReacts(String episode, Integer reacts) {
		Integer current = 0;
		if (episodeReacts.containsKey(episode)) {
			current = episodeReacts.get(episode);
		}
		reacts += current;
		episodeReacts.put(episode, reacts);
		return current;
	}

	/**
	 * An empty map adds 0. Reactions count only when includeReacts is true.
	 */
	public int getAllCounts(boolean includeReacts) {
		int result = 0;
		for (String ep : episodeLines.keySet()) {
			result += episodeLines.get(ep);
		}
		if (includeReacts) {
			for (String ep : episodeReacts.keySet()) {
				result += episodeReacts.get(ep);
			}
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

	/**
	 * Changes the caller makes to this map change the counts held here.
	 */
	public Map<String, Integer> getEpisodeLines() {
		return episodeLines;
	}

	public Map<String, Integer> getReactLines() {
		return episodeReacts;
	}
	
}
