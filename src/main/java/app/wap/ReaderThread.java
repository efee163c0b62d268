/*
 * Calls receivePacket in a loop on its own thread, started in the constructor, until stop clears
 * the handle or an exception closes the owning channel.
 */
package app.wap;

import app.download.GameResources;

final class ReaderThread
implements Runnable {
    final MessageChannel owner;
    private Thread thread;

    public ReaderThread(MessageChannel messageChannel) {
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
                this.owner.receivePacket();
                Thread.yield();
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any failure closes the whole channel; close calls stop, so this loop then exits.
                System.out.println(GameResources.chineseText[316]);
                this.owner.close();
            }
        }
    }
}
