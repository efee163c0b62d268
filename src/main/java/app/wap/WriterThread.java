/*
 * Drives the owning channel's outgoing queue on its own thread, started in the constructor: each
 * pass calls sendPending, then waits up to 100 ms before the next pass.
 */
package app.wap;

import app.download.GameResources;

final class WriterThread
implements Runnable {
    final MessageChannel owner;
    private Thread thread;

    public WriterThread(MessageChannel messageChannel) {
        this.owner = messageChannel;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.thread = null;
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == this.thread) {
            try {
                this.owner.sendPending();
                // wait needs this object's monitor, so it runs inside the synchronized block.
                synchronized (this) {
                    this.wait(100L);
                }
            }
            catch (Exception e) {
                System.out.println(GameResources.chineseText[315]);
                // Closing the channel calls stop, which ends this loop.
                this.owner.close();
            }
        }
    }
}
