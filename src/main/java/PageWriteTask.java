/**
 * Runnable that, when run, passes the attachment's file name, MIME type and URL to emitText on the
 * attachment's layer.
 */
class PageWriteTask implements Runnable {

    private final Attachment attachment;

    PageWriteTask(Attachment target) {
        this.attachment = target;
    }

    public void run() {
        Attachment.layerOf(attachment).emitText(
                        Attachment.fileNameOf(attachment),
                        Attachment.mimeTypeOf(attachment),
                        Attachment.urlOf(attachment));
    }
}
