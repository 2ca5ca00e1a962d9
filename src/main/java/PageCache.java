/**
 * Keeps a table of entries, six ints each, ordered by id and located through DeviceBase.search,
 * with two parallel image arrays indexed by slot. insertEntry shifts all three arrays to open a
 * slot, and setEntry grows the slot's rectangle to cover each new area. put and removeItems keep
 * totalSize equal to the summed depth of stored images, which is checked against a capacity limit.
 * moveTo copies a slot's images into another cache and raises that cache's capacity by their
 * depth.
 */
class PageCache {

    int size;

    /**
     * Per entry: [0] id, [1] key, [2] x with flags in the top two bits, [3] y, [4]
     * width<<16|height (0 before any area is set), [5] padX<<16|padY. The initial 1536 ints are
     * 256 entries, matching the image arrays.
     */
    int[] entries = new int[1536];

    Image2[] primaryItems = new Image2[256];

    Image2[] secondaryItems = new Image2[256];

    int capacityLimit;

    int reserve;

    private int clock;

    private int totalSize;

    /**
     * The index may equal size, as an insertion point, so the bound is checked before reading.
     */
    boolean hasEntry(int index, int id) {
        return index < size && entries[6 * index] == id;
    }

    void setClock(int value) {
        clock = value;
    }

    int find(int hash) {
        return DeviceBase.search(entries, size, 6, 0, hash);
    }

    /**
     * A limit of zero or less turns off the room check. Otherwise the usable limit is limit minus
     * reserve, at least 1: 100 and 30 give 70, while 20 and 30 give 1.
     */
    void setCapacity(int limit, int reserve) {
        if (limit <= 0) {
            capacityLimit = 0;
            this.reserve = 0;
        } else {
            capacityLimit = Math.max(1, limit - reserve);
            this.reserve = reserve;
        }
    }

    static int getTotalSize(PageCache cache) {
        return cache.totalSize;
    }

    /**
     * When full, all three arrays double. The new slot's ints 2, 3 and 5 still hold the shifted
     * entry's values, and setEntry overwrites them because int 4 is reset to 0.
     */
    void insertEntry(int index, int id, int key) {
        if (size == primaryItems.length) {
            entries = DeviceBase.grow(entries, size * 2 * 6);
            primaryItems = DeviceBase.grow(primaryItems, size * 2);
            secondaryItems = DeviceBase.grow(secondaryItems, size * 2);
        }
        int slot = index * 6;
        System.arraycopy(entries, slot, entries, slot + 6, 6 * size - slot);
        System.arraycopy(primaryItems, index, primaryItems, index + 1, size - index);
        System.arraycopy(secondaryItems, index, secondaryItems, index + 1, size - index);
        size++;
        entries[slot + 0] = id;
        entries[slot + 1] = key;
        entries[slot + 4] = 0;
        Image2[] items = primaryItems;
        secondaryItems[index] = null;
        items[index] = null;
    }

    boolean hasRoom(int itemSize) {
        if (capacityLimit == 0) {
            return true;
        }
        return totalSize + itemSize <= capacityLimit;
    }

    /**
     * The second image is stored only if the first fits, and a failure to store the second is
     * ignored.
     */
    boolean put(int index, boolean primary, Image2 item, Image2 other) {
        Image2[] target;
        Image2[] alt;
        if (primary) {
            target = primaryItems;
            alt = secondaryItems;
        } else {
            target = secondaryItems;
            alt = primaryItems;
        }
        if (!putItem(target, index, item)) {
            return false;
        }
        if (other != null) {
            putItem(alt, index, other);
        }
        return true;
    }

    void removeItems(int index, boolean fromSecondary, boolean fromPrimary) {
        if (fromSecondary) {
            Image2 item = secondaryItems[index];
            if (item != null) {
                totalSize -= item.getDepth();
                secondaryItems[index] = null;
            }
        }
        if (fromPrimary) {
            Image2 item = primaryItems[index];
            if (item != null) {
                totalSize -= item.getDepth();
                primaryItems[index] = null;
            }
        }
    }

    /**
     * The old image's depth is removed before the room check, so a replacement is measured without
     * it. With limit 70, total 60 including an old 20 and a new 25, the total becomes 65 and fits.
     * On failure, the old image stays dropped.
     */
    private boolean putItem(Image2[] items, int index, Image2 item) {
        Image2 old = items[index];
        if (old != null) {
            totalSize -= old.getDepth();
            items[index] = null;
        }
        int itemSize = item.getDepth();
        if (!hasRoom(itemSize)) {
            return false;
        }
        items[index] = item;
        totalSize += itemSize;
        return true;
    }

    /**
     * Looks up the entry by id. The primary image always moves; the secondary moves only when tick
     * equals clock. dest's limit grows and its reserve shrinks by the moved depth, with the
     * reserve floored at 0. The top flag bit of int 2 is ORed across, and this cache's arrays and
     * total are left as they were.
     */
    boolean moveTo(int index, int tick, PageCache dest, int destIndex) {
        int slot = find(index);
        if (hasEntry(slot, index)) {
            Image2 item = primaryItems[slot];
            if (item != null) {
                int itemSize = item.getDepth();
                dest.primaryItems[destIndex] = item;
                dest.totalSize += itemSize;
                if (dest.capacityLimit > 0) {
                    dest.capacityLimit += itemSize;
                    dest.reserve -= itemSize;
                }
            }
            if (tick == clock) {
                Image2 item2 = secondaryItems[slot];
                if (item2 != null) {
                    int itemSize = item2.getDepth();
                    dest.secondaryItems[destIndex] = item2;
                    dest.totalSize += itemSize;
                    if (dest.capacityLimit > 0) {
                        dest.capacityLimit += itemSize;
                        dest.reserve -= itemSize;
                    }
                }
            }
            if (dest.reserve < 0) {
                dest.reserve = 0;
            }
            dest.entries[destIndex * 6 + 2] |=
                    entries[slot * 6 + 2] & 0x80000000;
            return true;
        }
        return false;
    }

    /**
     * The first call stores the area; later calls widen it to the bounding box, keeping x's two
     * flag bits. For example, existing 10,10 20x20 plus new 25,5 10x10 gives 10,5 with width
     * 35-10=25 and height 30-5=25.
     */
    void setEntry(int index, int x, int y, int width, int height, int padX, int padY, boolean flag) {
        int base = index * 6;
        if (entries[base + 4] == 0) {
            entries[base + 2] = x;
            entries[base + 3] = y;
            entries[base + 4] = width << 16 | height;
        } else {
            int oldX = entries[base + 2] & 0x3fffffff;
            int oldY = entries[base + 3];
            int minX = Math.min(x, oldX);
            int minY = Math.min(y, oldY);
            entries[base + 4] = Math.max(x + width, oldX + (entries[base + 4] >>> 16)) - minX << 16 |
                                Math.max(y + height, oldY + (entries[base + 4] & 0xffff)) - minY;
            entries[base + 2] = minX | entries[base + 2] & 0xc0000000;
            entries[base + 3] = minY;
        }
        entries[base + 5] = padX << 16 | padY;
    }
}
