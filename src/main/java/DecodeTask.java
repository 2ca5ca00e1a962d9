/**
 * Work for the DecodeThread: flush picks the next image to decode and hands it back through
 * setTask; applyTask decodes it.
 */
interface DecodeTask {
    void flush();

    void applyTask(int key, int offset, int scale, int targetWidth, int targetHeight, int left, int top, boolean reuse);
}
