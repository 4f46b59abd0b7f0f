// Stand-in for the Samsung Accessory SDK, which no registry serves: files move between the
// phone's paths and the stand-in watch's folder; callbacks run on the caller's thread.
package com.samsung.android.sdk.accessoryfiletransfer;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Stub in which transfers are local file copies sharing one static id counter: an offered file
 * waits until receive copies it to the given path, a sent file waits until the watch's accept
 * copies it into its folder, and cancel alone reports an error.
 */
public class SAFileTransfer {

    private static final int ERROR = 1;
    private static final Map<SAAgentV2, SAFileTransfer> BY_AGENT = new HashMap<>();
    private static int lastId = 0;

    private final EventListener listener;
    private final Map<Integer, String> sending = new HashMap<>();
    private final Map<Integer, String> offered = new HashMap<>();

    public SAFileTransfer(SAAgentV2 agent, EventListener listener) {
        this.listener = listener;
        BY_AGENT.put(agent, this);
    }

    /** The watch's side: a watch offers the file at path to the agent; returns the id. */
    public static int offer(SAAgentV2 agent, String path) {
        SAFileTransfer transfer = BY_AGENT.get(agent);
        int id = ++lastId;
        transfer.offered.put(id, path);
        transfer.listener.onTransferRequested(id, path);
        return id;
    }

    public int send(SAPeerAgent peer, String path) {
        int id = ++lastId;
        sending.put(id, path);
        peer.deliver(() -> {
            if (sending.remove(id) != null) {
                copy(id, path, new File(peer.getFolder(), new File(path).getName()), path);
            }
        });
        return id;
    }

    public void receive(int id, String destPath) {
        String path = offered.remove(id);
        if (path != null) {
            copy(id, path, new File(destPath), destPath);
        }
    }

    public void reject(int id) {
        offered.remove(id);
    }

    public void cancel(int id) {
        String path = sending.remove(id);
        if (path != null) {
            listener.onTransferCompleted(id, path, ERROR);
        }
    }

    private void copy(int id, String from, File to, String reported) {
        try {
            Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            listener.onTransferCompleted(id, reported, ERROR);
            return;
        }
        listener.onProgressChanged(id, 100);
        listener.onTransferCompleted(id, reported, 0);
    }

    public interface EventListener {

        void onProgressChanged(int transId, int progress);

        void onTransferCompleted(int transId, String filePath, int errorCode);

        void onTransferRequested(int transId, String filePath);

        void onCancelAllCompleted(int errorCode);
    }
}
