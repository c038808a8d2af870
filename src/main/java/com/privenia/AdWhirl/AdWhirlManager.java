package com.privenia.AdWhirl;

import com.privenia.AdWhirl.obj.Ration;

import java.util.ArrayList;
import java.util.List;

/**
 * The rotation's rations in their order: the current one, the next for a rotation, and the ones
 * left to roll over to after a failure.
 */
public class AdWhirlManager {
	private List<Ration> rations = new ArrayList<Ration>();
	private int current = -1;
	private int rolloversLeft = 0;

	public AdWhirlManager(String[] networks) {
		for (String network : networks) {
			rations.add(new Ration(network));
		}
	}

	// The next ration of the rotation; every other one is left to roll over to.
	public Ration getRation() {
		if (rations.isEmpty()) {
			return null;
		}
		current = (current + 1) % rations.size();
		rolloversLeft = rations.size() - 1;
		return rations.get(current);
	}

	// The next ration after a failure, or null when every one has been tried.
	public Ration getRollover() {
		if (rolloversLeft <= 0) {
			return null;
		}
		rolloversLeft--;
		current = (current + 1) % rations.size();
		return rations.get(current);
	}

	public void resetRollover() {
		rolloversLeft = rations.size() - 1;
	}
}
