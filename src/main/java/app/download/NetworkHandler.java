package app.download;

import app.core.App;
import app.wap.HttpFetchThread;

import java.util.Vector;

/**
 * One download job, advanced a step per frame by MessageQueue: resource kind `type` is fetched
 * over HTTP from the address in the property "download" followed by the kind, and kept in the
 * record store "dl<kind>". A kind already stored is not fetched again. State 4 means done, and
 * MessageQueue then starts the next kind in `pending`.
 */
public final class NetworkHandler {
    public Vector pending = new Vector();
    private byte type;
    private byte state = 0;
    private HttpFetchThread fetch;

    public NetworkHandler(byte type) {
        this.type = type;
    }

    public void step() {
        switch (this.state) {
            case 0:
                if (GameResources.readRecordBytes("dl" + this.type) != null) {
                    this.state = 4;
                    break;
                }
                this.fetch = new HttpFetchThread(App.instance.getProperty("download") + this.type, null, (byte) 0);
                this.fetch.startFetch();
                this.state = 1;
                break;
            case 1:
                if (this.fetch.getStatus() == 1) {
                    GameResources.saveRecord(this.fetch.getData(), "dl" + this.type);
                    this.state = 4;
                } else if (this.fetch.getStatus() == 2) {
                    // every attempt failed: the job ends without a record
                    this.state = 4;
                }
                break;
            default:
                break;
        }
    }

    public int getState() {
        return this.state;
    }
}
