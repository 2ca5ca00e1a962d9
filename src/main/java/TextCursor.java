/*
This class represents a potential position of a Cursor in the text.
*/
class TextCursor {
	private TileLayer layer;
	/**
	 * A null node means the cursor has no position; most movement methods dereference it and rely
	 * on the caller checking isNull first.
	 */
	private LayoutWord node = null;
	/**
	 * Character index into the node's text; it may equal the text length, meaning the position
	 * after the last character.
	 */
	private int offset;
	/**
	 * Integer.MIN_VALUE means not yet computed. Vertical moves keep it, so repeated up/down steps
	 * aim at the column where they started.
	 */
	private int cachedX;

	/**
	 * Scans forward from a copy of this cursor while the copy's line still overlaps the start line
	 * vertically, and keeps the position whose X is nearest newX. Because of the strict
	 * comparison, ties keep the earlier position. The copy carries this cursor's cachedX, so
	 * copyFrom preserves it.
	 */
	private void moveToNearestX(int newX) {
		int startY = getY();
		int lineHeight = getLineHeight();
		int bestDistance = Integer.MAX_VALUE;
		TextCursor c = new TextCursor(this);
		boolean eof = false;
		while (LayoutWord.overlap1D(c.getY(), c.getLineHeight(), startY, lineHeight) && !eof) {
			int distance = Math.abs(c.getX() - newX);
			if (distance < bestDistance) {
				copyFrom(c);
				bestDistance = distance;
			}
			eof = c.advance();
		}
	}

	public String toString() {
		return "node=" + node + " offset=" + offset + " (x: " + getX()
			+ ", y: " + getY() + ")";
	}

	boolean isNull() {
		return node == null;
	}

	TextCursor(TileLayer l) {
		layer = l;
		invalidateCachedX();
	}

	/**
	 * Direction 1 moves left, 2 right, 3 to the previous line and 4 to the next; other values do
	 * nothing. Only horizontal moves drop the cached column.
	 */
	void step(int direction) {
		if (isNull()) {
			return;
		}

		switch (direction) {
			case 1:
				invalidateCachedX();
				moveLeft();
				break;
			case 2:
				invalidateCachedX();
				moveRight();
				break;
			case 3:
				moveToPreviousLine();
				break;
			case 4:
				moveToNextLine();
				break;
		}
	}

	TextCursor(TextCursor c) {
		copyFrom(c);
	}

	private TextCursor(TileLayer l, LayoutWord pNode, int pOffset) {
		layer = l;
		node = pNode;
		offset = pOffset;
	}

	int getLineHeight() {
		return isNull() ? 0 : DeviceBase.lineHeight(node.getIndent());
	}

	int getStateFlag() {
		return isNull() ? 0 : 1;
	}

	void clearNode() {
		node = null;
	}

	private int getCachedX() {
		if (cachedX == Integer.MIN_VALUE) {
			cachedX = getX();
		}
		return cachedX;
	}

	/**
	 * First looks for a newline inside the current node. Failing that, it follows findPrevLine and
	 * then getPreviousOnLine back to the first word of that line. It then settles on the X closest
	 * to the remembered column.
	 */
	void moveToPreviousLine() {
		int lastX = getCachedX();
		boolean foundNewline = seekPreviousNewline();
		if (!foundNewline) {
			LayoutWord n = null, lastN = null;
			for (n = node.findPrevLine();
				n != null;
				n = lastN.getPreviousOnLine()) {
				lastN = n;
			}
			if (lastN == null) {
				// We're either at the top of the text,
				// or on the first line
				return;
			}
			node = lastN;
			offset = 0;

			// Places offset after the node's last newline, i.e. at the start of its final line.
			seekLineStartInNode();
		}
		moveToNearestX(lastX);
	}

	void copyFrom(TextCursor c) {
		layer = c.layer;
		node = c.node;
		offset = c.offset;
		cachedX = c.cachedX;
	}

	/**
	 * Scans every position from the start of the chosen node through following nodes that overlap
	 * its region. It keeps the one with the smallest squared distance to the point, measured at
	 * mid-line height. Example: point (10, 20) and a candidate at (13, 12) with line height 8 give
	 * 3*3 + (12+4-20)^2 = 25.
	 */
	void moveToPoint(int x, int y) {
		LayoutWord node0 = null;
		if (node != null && node.containsPoint(x, y)) {
			// Shortcut if new coordinates are in same node
			node0 = node;
		} else {
			node0 = layer.findNearestWord(x, y);
			if (node0 == null) {
				// No text found
				return;
			}
		}
		// The new position can have any X, so a remembered column no longer applies.
		invalidateCachedX();
		node = node0;
		offset = 0;
		int nearestDist = Integer.MAX_VALUE;
		TextCursor c = new TextCursor(this), end;
		do {
			int lineHeight = DeviceBase.lineHeight(c.node.getIndent());
			LayoutWord nextNode = c.node.getNext();
			if (nextNode != null) {
				// Each pass stops at the next node's first position, or, for the last node, at its
				// text length.
				end = new TextCursor(layer, nextNode, 0);
			} else {
				end =
					new TextCursor(
						layer,
						c.node,
						c.node.getText().length());
			}

			boolean eof = false;
			while (c.compareTo(end) <= 0 && !eof) {
				int deltaX = c.getX() - x;
				int deltaY = c.getY() + (lineHeight / 2) - y;
				int distance = deltaX * deltaX + deltaY * deltaY;
				if (distance < nearestDist) {
					nearestDist = distance;
					copyFrom(c);
				}
				eof = c.advance();
			}
			// Restart at the next node's start, since advance may have moved c ahead already.
			c.node = nextNode;
			c.offset = 0;
		} while (c.node != null && c.node.overlapsRegion(node));
	}

	/**
	 * Example: for text "ab cd" at offset 4, 'c' is passed over and the scan stops on the space,
	 * leaving offset 3.
	 */
	void seekWordStart(int x, int y) {
		moveToPoint(x, y);
		String text = node.getText();
		if (offset > text.length())
			offset = text.length();

		while (offset > 0) {
			char ch = text.charAt(offset - 1);
			if ((ch == ' ') || (ch == '\n')) {
				break;
			}
			offset--;
		}
	}

	void seekWordEnd(int x, int y) {
		moveToPoint(x, y);

		String text = node.getText();
		while (offset < text.length()) {
			char ch = text.charAt(offset);
			if ((ch == ' ') || (ch == '\n')) {
				break;
			}
			offset++;
		}
	}

	/**
	 * Past the node's text, the cursor reports a virtual separator: a space if the next node
	 * shares the line (overlapsVertically), a newline otherwise, and 0 after the last node.
	 */
	char charAtCursor() {
		String text = node.getText();
		if (offset < text.length()) {
			return text.charAt(offset);
		} else {
			LayoutWord nextNode = node.getNext();
			if (nextNode == null) {
				return 0;
			} else {
				if (node.overlapsVertically(nextNode)) {
					return ' ';
				} else {
					return '\n';
				}
			}
		}
	}

	/**
	 * Repeats single steps until the X actually changes or no neighbour exists. For nodes whose
	 * startsNonSpace is false, getX measures from the offset to the line end, so raising the
	 * offset moves left.
	 */
	private void moveLeft() {
		boolean ok = true;
		int startX = getX();
		do {
			if (node.startsNonSpace()) {
				if (offset > 0) {
					offset--;
				} else {
					LayoutWord n =
						node.canBreakAfter()
							? node.findAboveNeighbor()
							: node.findLeftNeighbor();
					if (n != null) {
						offset = n.getTextLimit(!n.overlapsWith(node));
						node = n;
					} else {
						ok = false;
					}
				}
			} else {
				int len = node.getText().length();
				if (offset < len - 1) {
					offset++;
				} else {
					LayoutWord n =
						node.canBreakAfter()
							? node.findAboveNeighbor()
							: node.findLeftNeighbor();
					// Stay at the end of this node if there is no
					// neighbour or the neighbour overlaps it
					if ((offset == len - 1)
						&& ((n == null) || node.overlapsWith(n))) {
						offset = len;
					} else if (n != null) {
						offset = n.getTextLimit(
							offset == len && !node.overlapsWith(n));
						node = n;
					} else {
						ok = false;
					}
				}
			}
		} while (ok && getX() == startX);
	}

	/**
	 * Mirror of moveLeft: for nodes that do not start with a non-space, lowering the offset moves
	 * right.
	 */
	private void moveRight() {
		boolean ok = true;
		int startX = getX();
		do {
			if (node.startsNonSpace()) {
				int len = node.getText().length();
				if (offset < len - 1) {
					offset++;
				} else {
					LayoutWord n =
						node.canBreakAfter()
							? node.findRightNeighbor()
							: node.findBelowNeighbor();
					// Stay at the end of this node if there is no
					// neighbour or the neighbour overlaps it
					if ((offset == len - 1)
						&& ((n == null) || node.overlapsWith(n))) {
						offset = len;
					} else if (n != null) {
						offset = n.getTextEnd(offset == len && !n.overlapsWith(node));
						node = n;
					} else {
						ok = false;
					}
				}
			} else {
				if (offset > 0) {
					offset--;
				} else {
					LayoutWord n =
						node.canBreakAfter()
							? node.findRightNeighbor()
							: node.findBelowNeighbor();
					if (n != null) {
						offset = n.getTextEnd(!n.overlapsWith(node));
						node = n;
					} else {
						ok = false;
					}
				}
			}
		} while (ok && getX() == startX);
	}

	/**
	 * Returns true only when already at the end of the final node. The offset equals the length
	 * only if the next node overlaps this one or there is none. Example: for "ab" with a
	 * non-overlapping next node, offset 1 goes straight to the next node's offset 0.
	 */
	boolean advance() {
		int len = node.getText().length();
		if (offset < len - 1) {
			offset++;
		} else {
			LayoutWord nextNode = node.getNext();
			if (nextNode != null) {
				if (offset == len - 1 && node.overlapsWith(nextNode))
					offset++;
				else {
					node = nextNode;
					offset = 0;
				}
			} else {
				if (offset < len) {
					offset++;
				} else {
					// No more nodes left
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Leaves the offset after the first newline at or after it; it is unchanged when there is
	 * none.
	 */
	private boolean seekNextNewline() {
		String text = node.getText();
		for (int i = offset; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				offset = i + 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans the whole text so the last newline wins; with no newline the caller's offset 0 stays.
	 */
	private void seekLineStartInNode() {
		String text = node.getText();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				offset = i + 1;
			}
		}
	}

	void moveToNextLine() {
		int lastX = getCachedX();
		boolean foundNewline = seekNextNewline();

		if (!foundNewline) {
			LayoutWord n = node.findNextLine();
			if (n == null) {
				// No further text available
				return;
			}
			node = n;
			offset = 0;
		}
		moveToNearestX(lastX);
	}

	/**
	 * Finds the nearest newline before the offset, then backs up to the start of that earlier
	 * line. Example: "ab\ncd" at offset 4 finds the newline at 2 and ends at offset 0.
	 */
	private boolean seekPreviousNewline() {
		String text = node.getText();
		int newlinePos = -1;
		for (int i = offset - 1; i >= 0; i--) {
			if (text.charAt(i) == '\n') {
				newlinePos = i;
				break;
			}
		}
		if (newlinePos == -1) {
			return false;
		} else {
			offset = newlinePos;
			while (offset > 0 && text.charAt(offset - 1) != '\n') {
				offset--;
			}
			return true;
		}
	}

	private void invalidateCachedX() {
		cachedX = Integer.MIN_VALUE;
	}

	/**
	 * Example: for "ab\ncd" at offset 4 the line starts after index 2, so X is the node's X plus
	 * the width of "c".
	 */
	int getX() {
		if (isNull())
			return 0;

		int indent = node.getIndent();
		char[] chars = node.getChars();
		if (node.startsNonSpace()) {
			// Find beginning of our line
			int start;
			for (start = offset - 1;
				start >= 0 && chars[start] != '\n';
				start--) {
			}
			return node.getX()
				+ DeviceBase.charsWidth(
					indent,
					chars,
					start + 1,
					offset - 1 - start);
		} else {
			// Find end of our line
			int end;
			for (end = offset;
				end < chars.length && chars[end] != '\n';
				end++) {
			}
			return node.getX()
				+ DeviceBase.charsWidth(indent, chars, offset, end - offset);
		}
	}

	/**
	 * Example: at offset 4 in "ab\ncd" one newline precedes, so y is the node's Y plus one line
	 * height.
	 */
	int getY() {
		if (isNull())
			return 0;

		int y = node.getY();
		int indent = node.getIndent();
		// One line height for each newline before the offset
		int lineHeight = DeviceBase.lineHeight(indent);
		String text = node.getText();
		for (int i = 0; i < offset; i++) {
			if (text.charAt(i) == '\n') {
				y += lineHeight;
			}
		}
		return y;
	}

	boolean isOnLevel(int level) {
		if (isNull())
			return false;
		return node.getOffset() == level;
	}

	/**
	 * A null cursor counts as smallest. Cursors are ordered by their nodes' getOffset, then by
	 * character offset, and equal positions return c1.
	 */
	static TextCursor min(TextCursor c1, TextCursor c2) {
		if (c1.isNull()) {
			return c1;
		} else if (c2.isNull()) {
			return c2;
		} else if (c1.node.getOffset() < c2.node.getOffset()) {
			return c1;
		} else if (c1.node.getOffset() > c2.node.getOffset()) {
			return c2;
		} else if (c1.offset <= c2.offset) {
			return c1;
		} else {
			return c2;
		}
	}

	/**
	 * Both cursors must be non-null. Different nodes are ordered by compareOffset, and the same
	 * node by the character offset difference.
	 */
	int compareTo(TextCursor c) {
		return node.compareOffset(c.node) == 0 ? offset - c.offset
			: node.compareOffset(c.node);
	}

	boolean isSamePosition(TextCursor other) {
		if (isNull() || other.isNull()) {
			return isNull() == other.isNull();
		} else {
			return compareTo(other) == 0;
		}
	}

	/**
	 * Returns whichever argument min did not pick, so equal positions yield c2.
	 */
	static TextCursor max(TextCursor c1, TextCursor c2) {
		return min(c1, c2) != c1 ? c1 : c2;
	}

	/**
	 * True when level lies between the two ends' node getOffset values, inclusive.
	 */
	static boolean isWithin(TextCursor c1, TextCursor c2, int level) {
		if (c1.isNull() || c2.isNull()) {
			return false;
		} else {
			TextCursor edge1 = min(c1, c2);
			TextCursor edge2 = edge1 != c1 ? c1 : c2;
			return (edge1.node.getOffset() <= level
				&& edge2.node.getOffset() >= level);
		}
	}

	static boolean isLevelBefore(TextCursor c1, TextCursor c2, int level) {
		if (c1.isNull() || c2.isNull()) {
			return false;
		} else {
			TextCursor edge2 = max(c1, c2);
			return (level < edge2.node.getOffset());
		}
	}

	/**
	 * Ends on other nodes are clamped to 0 or the segment end. Example: start 5, length 10, first
	 * end at offset 12 on this level, second end on a later node: 12 <= 15 and 15 >= 5, so it
	 * overlaps. Both cursors must be non-null.
	 */
	static boolean overlapsSelection(
		TextCursor c1,
		TextCursor c2,
		int level,
		int start,
		int length) {
		TextCursor edge1 = min(c1, c2);
		TextCursor edge2 = edge1 != c1 ? c1 : c2;

		int selEnd = start + length;
		int edge1Offset = edge1.node.getOffset() == level ? edge1.offset : 0;
		int edge2Offset =
			edge2.node.getOffset() == level ? edge2.offset : selEnd;
		return (edge1Offset <= selEnd && edge2Offset >= start);
	}

	/**
	 * Start relative to the segment, e.g. offset 12 with start 5 gives 7; it is 0 when the first
	 * end lies on another node.
	 */
	static int getSelectionStart(
		TextCursor c1,
		TextCursor c2,
		int level,
		int start,
		int length) {
		TextCursor edge1 = min(c1, c2);
		if (edge1.node.getOffset() != level) {
			return 0;
		} else {
			return Math.max(0, edge1.offset - start);
		}
	}

	/**
	 * Example: offset 9, start 5, length 10 gives 4. The full length is used when the later end
	 * lies on another node.
	 */
	static int getSelectionEnd(
		TextCursor c1,
		TextCursor c2,
		int level,
		int start,
		int length) {
		TextCursor edge2 = (min(c1, c2) == c1 ? c2 : c1);
		if (edge2.node.getOffset() != level) {
			return length;
		} else {
			return Math.min(edge2.offset - start, length);
		}
	}
}
