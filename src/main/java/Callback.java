public interface Callback {

    void onStart();

    void onSize(int i);

    void onProgress(int i);

    void onDone();

    void onError();

    void onClose();

    void onCancel();

    void onRange(int i, int j);

    void onResult(Object obj);

    void onReset();

    void onActive(boolean flag);
}
