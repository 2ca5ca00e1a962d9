class PageWriteTask implements Runnable {

    private final Attachment attachment;

    PageWriteTask(Attachment target) {
        this.attachment = target;
    }

    public void run() {
        Attachment.storeOf(attachment).write(
                        Attachment.nameOf(attachment),
                        Attachment.mimeTypeOf(attachment),
                        Attachment.urlOf(attachment));
    }
}
