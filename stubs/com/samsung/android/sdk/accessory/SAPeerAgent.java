// Stand-in for the Samsung Accessory SDK and the paired watch, which no registry serves: a peer
// agent is a watch with a folder of its own. Beside what the app calls, its public methods are
// the watch's side: come into reach, connect, send, the messages got, offer, accept, go away.
package com.samsung.android.sdk.accessory;

import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {

    private static final List<SAPeerAgent> IN_REACH = new ArrayList<>();

    private final File folder;
    final List<String> received = new ArrayList<>();
    private final List<Runnable> waiting = new ArrayList<>();
    SASocket socket;

    public SAPeerAgent(File folder) {
        this.folder = folder;
    }

    static SAPeerAgent[] inReach() {
        return IN_REACH.toArray(new SAPeerAgent[0]);
    }

    boolean isInReach() {
        return IN_REACH.contains(this);
    }

    public File getFolder() {
        return folder;
    }

    public void comeIntoReach() {
        IN_REACH.add(this);
    }

    public void connect(SAAgentV2 agent) {
        agent.requestServiceConnection(this);
    }

    public void send(int channelId, String message) {
        socket.onReceive(channelId, message.getBytes(StandardCharsets.UTF_8));
    }

    /** Messages the watch got, oldest first. */
    public List<String> getReceived() {
        return received;
    }

    /** Offers a file to the agent this watch is connected to; returns the transaction id. */
    public int offer(File file) {
        return SAFileTransfer.offer(socket.agent, file.getPath());
    }

    /** Called by SAFileTransfer: a file sent to this watch waits here until accept(). */
    public void deliver(Runnable onAccept) {
        waiting.add(onAccept);
    }

    public void accept() {
        List<Runnable> now = new ArrayList<>(waiting);
        waiting.clear();
        now.forEach(Runnable::run);
    }

    public void goOutOfReach() {
        IN_REACH.remove(this);
        SASocket lost = socket;
        if (lost != null) {
            socket = null;
            lost.peer = null;
            lost.onError(0, "peer out of reach", 1);
            lost.onServiceConnectionLost(1);
        }
    }
}
