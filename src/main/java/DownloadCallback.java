/**
 * Runnable that, when run, makes its download task report its current state.
 */
class DownloadCallback implements Runnable {

    private final DownloadTask task;

    public void run() {
        DownloadTask.notifyTask(task);
    }

    DownloadCallback(DownloadTask task) {
        this.task = task;
    }
}
