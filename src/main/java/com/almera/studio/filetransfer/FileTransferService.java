/*
 * Acts as the phone-side accessory agent that talks to a peer device over one socket and drives
 * the SAFileTransfer instance set up in the constructor. Text commands from the peer arrive in
 * ServiceConnection.onReceive and pass through handleMessage. Depending on the command, it sends
 * back a JSON directory listing, starts or cancels an outgoing file send, or sets up a connection.
 * Transfer events reach mCallback and are forwarded to the FileAction registered by the activity,
 * which is launched first when it is not up. Connection state is held in mConnection and
 * mPeerAgent: the connection and discovery responses set them, and sendMessage, sendFile and
 * connect read them.
 */
package com.almera.studio.filetransfer;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferService extends SAAgentV2 {

    private static final String TAG = "FileTransfer";

    /**
     * ROOT_PATH and rawExternalStorage are the two bases isInsideStorage accepts; the environment
     * variable may be null or empty, in which case it is skipped.
     */
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
    private final String rawExternalStorage=System.getenv("EXTERNAL_STORAGE");

    /**
     * Passed to the superclass so that connections are delivered as ServiceConnection sockets,
     * which onServiceConnectionResponse then casts.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private ServiceConnection mConnection = null;
    private SAFileTransfer mSAFileTransfer = null;
    private SAFileTransfer.EventListener mCallback;
    private FileAction mFileAction = null;
    private SAPeerAgent mPeerAgent = null;
    private int chanelId = 508;
    /**
     * Holds the id returned by the last send; curFileId keeps a copy for cancel_file.
     */
    private int trId = -1;
    private int errCode = 0;
    private String curSendPath = "";
    private SAMessage mMessage = null;

    private Context mContext;

    public FileTransferService(Context context) {
        super(TAG, context, SASOCKET_CLASS);
        mContext = context;
        Log.d(TAG, "On Create of Sample FileTransferService Service");
        // The listener is built first because it is handed to SAFileTransfer at the end of the
        // constructor, only if SAft initialization succeeds.
        mCallback = new SAFileTransfer.EventListener() {
            @Override
            public void onProgressChanged(int transId, int progress) {
                Log.d(TAG, "onProgressChanged : " + progress + " for transaction : " + transId);
                if (mFileAction != null) {
                    mFileAction.onFileActionProgress(progress);
                }
            }

            @Override
            public void onTransferCompleted(int id, String filePath, int errorCode) {
                Log.d(TAG, "onTransferCompleted: tr id : " + id + " file name : " + filePath + " error : " + errorCode);
                curSendPath = "";
                if (mFileAction == null) {
                    return;
                }
                // An error code of 0 means success; any other value is reported as an error.
                if (errorCode == 0) {
                    mFileAction.onFileActionTransferComplete();
                } else {
                    mFileAction.onFileActionError();
                }
            }

            @Override
            public void onTransferRequested(int transId, String filePath) {
                Log.d(TAG, "onTransferRequested: id- " + transId + " file name: " + filePath);
                // When the activity is not up, it is started with the request in its extras. This
                // thread then checks every 500 ms, up to ten times (about five seconds), for a
                // registered FileAction. If none appears, the request is neither accepted nor
                // rejected here.
                if (!FileTransferActivity.isUp()) {
                    Log.d(TAG, "Activity is not up, invoke activity");
                    mContext.startActivity(new Intent()
                            .setClass(mContext, FileTransferActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setAction("incomingFT").putExtra("tx", transId).putExtra("fileName", filePath));
                    int cnt = 0;
                    while ((cnt++) < 10) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        if (mFileAction != null) {
                            mFileAction.onFileActionTransferRequested(transId, filePath);
                            break;
                        }
                    }
                } else {
                    Log.d(TAG, "Activity is up");
                    mFileAction.onFileActionTransferRequested(transId, filePath);
                }
            }

            @Override
            public void onCancelAllCompleted(int error) {
                curSendPath = "";
                if (mFileAction != null) {
                    mFileAction.onFileActionError();
                }
                Log.e(TAG, "onCancelAllCompleted: Error Code " + error);
            }
        };

        // If initialization throws, the constructor returns before mSAFileTransfer is created. It
        // stays null, so receiveFile and cancelFileTransfer do nothing and the send methods start
        // peer discovery instead.
        SAft featureFt = new SAft();
        try {
            featureFt.initialize(mContext); // Context is stored in the class
        } catch (SsdkUnsupportedException e) {
            if (e.getType() == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
                Toast.makeText(mContext, "Cannot initialize, DEVICE_NOT_SUPPORTED", Toast.LENGTH_SHORT).show();
            } else if (e.getType() == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
                Toast.makeText(mContext, "Cannot initialize, LIBRARY_NOT_INSTALLED.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "Cannot initialize, UNKNOWN.", Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
            return;
        } catch (Exception unknownEx) {
            Toast.makeText(mContext, "Cannot initialize, SAft.", Toast.LENGTH_SHORT).show();
            unknownEx.printStackTrace();
            return;
        }
        mSAFileTransfer = new SAFileTransfer(this, mCallback);
    }

    /**
     * Listeners
     */

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // A missing connection is only logged; discovery proceeds either way.
        if (mConnection == null) {
            Log.d(TAG, "onFindPeerAgentResponse : mConnection is null");
        }

        // A non-null but empty array leaves mPeerAgent at its previous value before the connection
        // request.
        if (peerAgents != null) {
            // the last agent in the list is used
            for(SAPeerAgent peerAgent:peerAgents) mPeerAgent = peerAgent;
            // The outcome arrives later in onServiceConnectionResponse.
            requestServiceConnection(mPeerAgent);
        } else {
            Log.e(TAG, "No peer Agent found:" + result);
            Toast.makeText(mContext, "No peer agent found.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        Log.i(TAG, "onServiceConnectionResponse: result - " + result);
        if (result == CONNECTION_SUCCESS && socket != null) {
            // The socket is stored before replying, because sendMessage sends only through
            // mConnection.
            mConnection = (ServiceConnection) socket;
            Toast.makeText(mContext, "Connection established for FT", Toast.LENGTH_SHORT).show();
            sendMessage("{\"type\":\"connect_success\"}");
        }
        // With no socket, an existing connection is reported as success and every other result as
        // connect_error; either reply goes out only if mConnection is still set from an earlier
        // connection.
        if (socket == null) {
            if (result == CONNECTION_ALREADY_EXIST) {
                Toast.makeText(mContext, "CONNECTION_ALREADY_EXIST", Toast.LENGTH_SHORT).show();
                sendMessage("{\"type\":\"connect_success\"}");
            }else{
                sendMessage("{\"type\":\"connect_error\"}");
            }
        }

    }

    /**
     * Functional methods
     */

    /**
     * send file to gear
     */
    public void sendFileService(String fileName) {
        // Without a transfer instance or a known peer, the file is not queued; discovery starts
        // and the caller must request the send again.
        if (mSAFileTransfer == null || mPeerAgent == null) {
            Toast.makeText(mContext, "Peer could not be found. Try again.", Toast.LENGTH_SHORT)
                    .show();
            findPeerAgents();
        } else {
            Log.d(TAG, fileName);
            // The returned transaction id is saved so a later cancel_file command can cancel this
            // send.
            trId = mSAFileTransfer.send(mPeerAgent, fileName);
            curFileId = trId;
        }
    }

    /**
     * send file to gear
     */
    public void sendFile(String fileName) {
        // Used for get_file commands after handleMessage has checked the path against the storage
        // roots.
        if (mSAFileTransfer == null || mPeerAgent == null) {
            Toast.makeText(mContext, "Peer could not be found. Try again.", Toast.LENGTH_SHORT).show();
            findPeerAgents();
        } else {
            Log.d(TAG, fileName);
            trId = mSAFileTransfer.send(mPeerAgent, fileName);
            curFileId = trId;
        }
    }

    /**
     * receive from gear
     */
    public void receiveFile(int id, String fileName, boolean bAccept) {
        Log.d(TAG, "receiving file : transId: " + id + "bAccept : " + bAccept);
        // Without a transfer instance the request is neither received nor rejected.
        if (mSAFileTransfer != null) {
            if (bAccept) {
                mSAFileTransfer.receive(id, fileName);
            } else {
                mSAFileTransfer.reject(id);
            }
        }
    }

    public void cancelFileTransfer(int id) {
        if (mSAFileTransfer != null) {
            mSAFileTransfer.cancel(id);
        }
    }

    /**
     * Replaces any earlier listener; only one FileAction is notified at a time.
     */
    public void registerFileAction(FileAction fileAction) {
        mFileAction = fileAction;
    }

    /**
     * Sends a message when the connection has been created.
     */
    public boolean sendMessage(String msg) {
        // Returns false when there is no connection or the write throws; the text is encoded with
        // the platform default charset and sent on channel chanelId.
        if (mConnection != null) {
            try {
                mConnection.send(chanelId, msg.getBytes());
                Log.d(TAG, msg);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        // Check the e.getType() for the cause.
        boolean ret = true;
        e.printStackTrace();
        // Returns true for LIBRARY_NOT_INSTALLED, LIBRARY_UPDATE_IS_REQUIRED and unlisted types,
        // and false only for LIBRARY_UPDATE_IS_RECOMMENDED.
        switch (e.getType()) {
            case SsdkUnsupportedException.LIBRARY_NOT_INSTALLED:
                Log.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
                break;
            case SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED:
                Log.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
                break;
            case SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED:
                Log.e(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * GEAR App receive file
     */
    public interface FileAction {

        /**
         * The activity's implementation posts each of these callbacks to the UI thread before
         * touching views or the service.
         */
        void onFileActionTransferRequested(int id, String fileName);

        void onFileActionProgress(long progress);

        void onFileActionError();

        void onFileActionTransferComplete();

        void onFileActionTransferSended(String fileName);
    }
    /**
     * Sends {"type":"get_list","data":[...]} for the entries of a directory, with a missing or
     * empty path meaning ROOT_PATH. A path outside the storage roots, or one that cannot be
     * listed, yields an empty data array.
     */
    public void getAndSendListFiles(String path) {
        if(path == null || path.equals("")){
            path = ROOT_PATH;
        }
        Log.d(TAG, "mPath = " + path);
        String message = "{\"type\": \"get_list\", \"data\": [";

        File file = new File(path);
        // The path is checked against the storage roots before listing; a refused path and an
        // unreadable directory both leave listfiles null.
        File[] listfiles = isInsideStorage(path) ? file.listFiles() : null;
        if(listfiles!=null && listfiles.length>0){
            for (int i = 0; i < listfiles.length; i++) {
                Log.d("Files", "FileName:" + listfiles[i].getName());
                // Directories are always listed. A file without a dot, such as "notes", gives
                // lastIndexOf -1, so substring throws and the entry is skipped. Names such as
                // "a.txt" and ".bashrc" are kept.
                if(listfiles[i].isFile()) {
                    final String name = listfiles[i].getName();
                    // files without an extension are skipped
                    try {
                        String extension = name.substring(name.lastIndexOf("."), name.length());
                        Log.d("extension", extension);
                        message += "{ \"name\": " + JSONObject.quote(listfiles[i].getName());
                        // isFile is sent as the string "true" or "false", not as a JSON boolean.
                        message += ", \"isFile\": \"" + listfiles[i].isFile() + "\"";
                        message += ", \"path\": " + JSONObject.quote(listfiles[i].getPath());
                        message += ", \"abPath\": " + JSONObject.quote(listfiles[i].getAbsolutePath());
                        message += "},";
                    } catch (Exception ex) {
                        Log.d("extension", ex.getMessage());
                    }
                }else{
                    message += "{ \"name\": " + JSONObject.quote(listfiles[i].getName());
                    message += ", \"isFile\": \"" + listfiles[i].isFile() + "\"";
                    message += ", \"path\": " + JSONObject.quote(listfiles[i].getPath());
                    message += ", \"abPath\": " + JSONObject.quote(listfiles[i].getAbsolutePath());
                    message += "},";
                }

            }
            // Each entry ends with a comma, so two entries give "{...},{...}," and the last comma
            // is cut to keep the array valid.
            if (message.endsWith(",")) {
                message = message.substring(0,message.length()-1);
            }
        }

        // With nothing listed the reply is {"type": "get_list", "data": []}.
        message += "]}";

        sendMessage(message);
    }

    /**
     * Connect to HOST PHONE...
     */
    public void connect() {
        // The activity is started first so that a FileAction can be registered for later transfer
        // requests.
        if (!FileTransferActivity.isUp()) {
            mContext.startActivity(new Intent()
                    .setClass(mContext, FileTransferActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // A known peer is reconnected directly; otherwise discovery runs and
        // onFindPeerAgentsResponse requests the connection.
        if (mPeerAgent != null) {
            requestServiceConnection(mPeerAgent);
        } else {
            super.findPeerAgents();
        }
    }

    private void handleMessage(String msg){
        String type = null, path = null;
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(msg);
            // Invalid JSON or a missing "type" key throws, so type stays null and the message is
            // ignored.
            type = jsonObj.getString("type");
            Log.d(TAG,"type = "+type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (type == null) {
            return;
        }
        // The type string is first mapped to an index; an unknown type stays -1 and falls to the
        // default case, which does nothing.
        int commandIdx = -1;
        switch (type){
            case "launch_app":
                commandIdx = 0;
                break;
            case "exit_app":
                commandIdx = 1;
                break;
            case "get_list":
                commandIdx = 2;
                break;
            case "get_file":
                commandIdx = 3;
                break;
            case "cancel_file":
                commandIdx = 4;
                break;
            case "connect":
                commandIdx = 5;
                break;
            default:
                break;
        }
        switch (commandIdx){
            case 0:
                connect();
                // This reply uses the current socket and is sent before any connection request
                // started by connect() has completed.
                sendMessage("{\"type\":\"launch_success\"}");
                break;
            case 1:
                // Ends the whole app process, so the activity and this agent stop with it.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                break;
            case 2:
                try {
                    // If "path" is missing, path stays null and ROOT_PATH is listed.
                    path = jsonObj.getString("path");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getAndSendListFiles(path);
                break;
            case 3:
                try {
                    // curSendPath is set before the storage check and cleared again if the path is
                    // refused.
                    path = jsonObj.getString("path");
                    curSendPath = path;
                    Log.d(TAG,"send file to gear = "+path);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                }
                // A missing path, or one resolving outside the storage roots, is refused and the
                // pending send path is cleared.
                if (path == null || !isInsideStorage(path)) {
                    Log.e(TAG, "path outside of storage: " + path);
                    curSendPath = "";
                    break;
                }
                sendFile(path);
                break;
            case 4:
                // Cancels the id stored by sendFile or sendFileService, then resets it to 0.
                cancelFileTransfer(curFileId);
                curFileId = 0;
                break;
            case 5:
                connect();
                break;
            default:
                break;
        }
    }

    /**
     * 0 before any send and after each cancel; otherwise the id of the most recent send.
     */
    private int curFileId;

    private boolean isInsideStorage(String path) {
        try {
            // Canonical paths resolve ".." and symbolic links, so "/storage/emulated/0/../../data"
            // becomes "/data" and matches no root.
            String target = new File(path).getCanonicalPath();
            for (String base : new String[]{ROOT_PATH, rawExternalStorage}) {
                if (base == null || base.isEmpty()) {
                    continue;
                }
                String root = new File(base).getCanonicalPath();
                // The trailing separator stops a sibling such as "/storage/emulated/0x" from
                // matching the root "/storage/emulated/0".
                String prefix = root.endsWith(File.separator) ? root : root + File.separator;
                if (target.equals(root) || target.startsWith(prefix)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside storage.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Socket
     */
    public class ServiceConnection extends SASocket {

        /**
         * Takes no arguments and passes the class name to SASocket as its name.
         */
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errMsg, int errCode) {
            // Socket errors are reported to the activity through the same callback as a failed
            // transfer.
            if (mFileAction != null) {
                mFileAction.onFileActionError();
            }
            Log.e(TAG, "Connection is not alive ERROR: " + errMsg + "  " + errCode);
        }

        @Override
        public void onReceive(final int channelId, final byte[] data) {
            try {
                Log.i(TAG, "onReceive: channelId" + channelId + "data: " + new String(data, "UTF-8"));
                // Each received payload is handled as one complete JSON command.
                handleMessage(new String(data));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.e(TAG, "onServiceConnectionLost: reason-" + reason);
            // Clearing the socket makes sendMessage return false until a new connection succeeds;
            // mPeerAgent is kept, so connect() can reconnect without discovery.
            mConnection = null;
        }

    }

}
