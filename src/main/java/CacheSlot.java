/**
 * Per-color cache entry of TextRenderer: key color, palette, glyph row images.
 */
class CacheSlot {
    int key;
    int[] palette;
    Image2[] glyphs;

    CacheSlot() {}
}
