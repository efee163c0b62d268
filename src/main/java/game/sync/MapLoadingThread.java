/*
 * While a map loads, this thread ticks and renders the game every 160 ms. It stops at the first
 * check after MapPacketCodec sets loaded.
 */
package game.sync;

import app.download.MainCanvas;

final class MapLoadingThread extends Thread
{

    @Override
    public final void run()
    {
        while(!MapPacketCodec.loaded)
        {
            try
            {
                Thread.sleep(160L);
            } catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            MainCanvas.self.tick();
            MainCanvas.self.render();
        }
    }
}
