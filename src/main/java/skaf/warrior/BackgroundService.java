package skaf.warrior;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Service that runs the jobs given to enqueueJob one at a time, in order, on its own worker
 * thread, so subclasses may block (network, waits) without holding the main thread.
 */
public class BackgroundService extends Service {
    private HandlerThread mThread;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(getClass().getSimpleName());
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Queues the job behind the ones already waiting; it runs on the worker thread.
     */
    protected void enqueueJob(Runnable job) {
        mHandler.post(job);
    }

    /**
     * Started only, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Jobs already queued still run, then the worker thread ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mThread.quitSafely();
    }
}
