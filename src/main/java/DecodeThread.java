/**
 * Runs decode tasks one at a time on a low-priority worker thread. Callers hand over a task with
 * submit, which keeps only the latest task not yet taken. They can hold the worker off with
 * acquire and taskDone, which count outstanding holds in busy. The worker waits on this object's
 * monitor until busy is zero or less and a task exists, then flushes that task. If the flush calls
 * setTask, the stored parameters are applied and the same task is flushed again on the next pass.
 */
class DecodeThread implements Runnable
{
    private boolean pendingSet, withAlpha;
    private int offset, length, stride, cropWidth, cropHeight, scaleX, scaleY;
    private boolean hasWork;
    private int busy;
    private DecodeTask pendingLayer;
    private DecodeTask currentTask;

    public void run()
    {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (true)
        {
            try
            {
                // Wait until there is something
                waitForTask();
                hasWork = false;

                // Run the current task; it may request a follow-up via setTask
                currentTask.flush();
                // currentTask stays set on this path, so the next waitForTask returns without
                // waiting unless the worker is held busy.
                if (hasWork == true)
                    currentTask.applyTask(offset, length, stride, cropWidth, cropHeight, scaleX, scaleY, withAlpha);
                else
                    currentTask = null;
            }
            catch (Throwable e)
            {
                // A failure drops the task so the loop keeps serving later submissions.
                currentTask = null;
            }
        }
    }

    DecodeThread()
    {
        DeviceBase.register(this);
    }

    void setTask(int offset, int length, int stride, int scaleX, int scaleY, int cropWidth, int cropHeight, boolean withAlpha)
    {
        this.hasWork = true;
        this.offset = offset;
        this.length = length;
        this.stride = stride;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.cropHeight = cropHeight;
        this.cropWidth = cropWidth;
        this.withAlpha = withAlpha;
    }

    private synchronized void waitForTask() throws InterruptedException
    {
        // Wait while busy or while there is nothing to do
        while (true)
        {
            if (busy <= 0 && (pendingLayer != null || currentTask != null))
                break;
            wait();
        }

        // take the next layer
        pendingSet = false;
        if (pendingLayer != null)
        {
            currentTask = pendingLayer;
            pendingLayer = null;
        }
    }

    synchronized void submit(DecodeTask layer)
    {
        // wake the worker unless it is held busy
        pendingLayer = layer;
        pendingSet = true;
        if (busy == 0)
            notify();
    }

    synchronized void taskDone()
    {
        // decrement
        busy--;
        if (busy == 0 && pendingSet)
            notify();
    }

    synchronized void acquire()
    {
        busy++;
    }
}
