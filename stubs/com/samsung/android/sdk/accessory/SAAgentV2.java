// Stand-in for the Samsung Accessory SDK, which no registry serves: agents are made by class
// name, find the stand-in watches in reach and join to them; callbacks run on the caller's thread.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Stub that keeps one agent per class name in a static map, built through a public constructor
 * taking only a Context; the tag and context given to the protected constructor are ignored, peers
 * come from SAPeerAgent's in-reach list, and a connection is just the agent's inner socket class
 * made by reflection and tied to the peer.
 */
public abstract class SAAgentV2 {

    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1;
    private static final int CONNECTION_FAILURE = 2;

    private static final Map<String, SAAgentV2> AGENTS = new HashMap<>();

    private final Class<? extends SASocket> socketClass;

    protected SAAgentV2(String tag, Context context, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    public static void requestAgent(Context context, String className, RequestAgentCallback callback) {
        SAAgentV2 agent = AGENTS.get(className);
        if (agent == null) {
            try {
                agent = (SAAgentV2) Class.forName(className).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException | ClassCastException e) {
                callback.onError(CONNECTION_FAILURE, e.toString());
                return;
            }
            AGENTS.put(className, agent);
        }
        callback.onAgentAvailable(agent);
    }

    public void releaseAgent() {
        AGENTS.values().remove(this);
    }

    protected void findPeerAgents() {
        SAPeerAgent[] peers = SAPeerAgent.inReach();
        onFindPeerAgentsResponse(peers.length > 0 ? peers : null, peers.length > 0 ? 0 : 1);
    }

    protected void requestServiceConnection(SAPeerAgent peer) {
        if (!peer.isInReach()) {
            onServiceConnectionResponse(peer, null, CONNECTION_FAILURE);
            return;
        }
        if (peer.socket != null && peer.socket.agent == this) {
            onServiceConnectionResponse(peer, null, CONNECTION_ALREADY_EXIST);
            return;
        }
        SASocket socket;
        try {
            // The socket class is an inner class of the agent, taking the agent as its argument.
            Constructor<?> constructor = socketClass.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            socket = (SASocket) constructor.newInstance(this);
        } catch (ReflectiveOperationException e) {
            onServiceConnectionResponse(peer, null, CONNECTION_FAILURE);
            return;
        }
        socket.agent = this;
        socket.peer = peer;
        peer.socket = socket;
        onServiceConnectionResponse(peer, socket, CONNECTION_SUCCESS);
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    public interface RequestAgentCallback {

        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String errorMessage);
    }
}
