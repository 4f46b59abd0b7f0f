// Stand-in for the Samsung Accessory SDK, which no registry serves: a socket joins an agent to
// one stand-in watch (SAPeerAgent) and hands it the bytes sent.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class SASocket {

    SAAgentV2 agent;
    SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (peer == null) {
            throw new IOException("connection lost");
        }
        peer.received.add(new String(data, StandardCharsets.UTF_8));
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
