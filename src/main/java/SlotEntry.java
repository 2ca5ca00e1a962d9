/**
 * Pairs a font description of family, style, weight and name with a slot number. matches compares
 * each text field through DeviceBase.fieldMatches, and a stored weight of zero accepts any
 * requested weight.
 */
class SlotEntry {
	final String style, name, family;
	final int weight;
	final int slot;

	SlotEntry(
		String pFamily,
		String pStyle,
		int pWeight,
		String pName,
		int pSlot) {
		family = pFamily;
		style = pStyle;
		weight = pWeight;
		name = pName;
		slot = pSlot;
	}

	boolean matches(String aFamily, String aStyle, int aWeight, String aName) {
		if (DeviceBase.fieldMatches(family, aFamily)
			&& DeviceBase.fieldMatches(style, aStyle)
			&& (weight == 0 || aWeight == weight)
			&& DeviceBase.fieldMatches(name, aName))
			return true;
		else
			return false;
	}

	public String toString() {
		return "{" + family + ", " + style + ", " + weight + ", " + name + "} -> slot " + slot;
	}
}
