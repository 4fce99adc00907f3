/*
 * Base for queued UI tasks: run() calls execute and then, unless the subclass set enabled to
 * false, hands control back to the app's task queue. Handing back clears app.isProcessingUiTask
 * and asks the app for the next task, either at once or after endDelay milliseconds. Subclasses
 * that disable auto-proceed must call proceedToNextTask themselves or the queue stays blocked.
 */
package za.co.zalrenor.uitask;

import android.os.Handler;

import za.co.zalrenor.main.App;
import za.co.zalrenor.main.Logger;

public abstract class UiTask implements Runnable {

    /**
     * When false, run() does not move the queue on and the subclass must call proceedToNextTask.
     */
    protected boolean enabled = true;
    protected int endDelay = 50; // default delay after every task. (in milliseconds.)

    //Helpers
    protected App app = App.getInstance();

    @Override
    public void run() {
        execute();
        proceedIfEnabled();
    }

    protected abstract void execute();

    protected void proceedIfEnabled() {
        if (enabled) {
            proceedToNextTask();
        }
    }

    protected void proceedToNextTask() {
        //If there is no delay, do not post.
        if (endDelay == 0) {
            Logger.logInfoWithTag("UITask", "proceedToNextTask", "uiTaskEndDelay is zero: " + endDelay);
            app.isProcessingUiTask = false;
            app.processNextUiTask();
        } else {
            Logger.logInfoWithTag("UITask", "proceedToNextTask", "uiTaskEndDelay is not zero: " + endDelay);
            // new Handler() needs a looper on the calling thread; with the default 50 the next
            // task starts 50 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Logger.logInfoWithTag("UITask", "proceedToNextTask", "going ahead of delay of : " + endDelay);
                    app.isProcessingUiTask = false;
                    app.processNextUiTask();
                }
            }, endDelay);
        }
    }
}
