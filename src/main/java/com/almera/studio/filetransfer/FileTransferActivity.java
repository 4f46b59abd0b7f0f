/*
 * Runs the phone-side screen for exchanging files with a peer device. On create it makes the
 * GalaxyFileTransfer folder on external storage, asks for write permission where runtime
 * permissions apply, and requests the FileTransferService agent asynchronously. When the agent
 * arrives, a FileAction listener is registered on it. Its callbacks post to the UI thread: they
 * accept every incoming transfer into DEST_DIRECTORY and forward outgoing send requests to the
 * service. The static mIsUp flag is set and cleared by the lifecycle and back-key handlers, and
 * the service reads it to decide whether to launch this activity before handing it a request.
 */
package com.almera.studio.filetransfer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.samsung.android.sdk.accessory.SAAgentV2;

import java.io.File;

public class FileTransferActivity extends Activity {

    private static final String TAG = "FileTransfer";
    /**
     * Computed once when the class loads and names the same folder that onCreate builds in
     * mDirPath; accepted incoming files are written directly into it.
     */
    private static final String DEST_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GalaxyFileTransfer";

    /**
     * Static so the service can read it through isUp() without an activity reference; true after
     * onCreate, onStart and onResume, false after onPause, onStop, onDestroy or a back press.
     */
    private static boolean mIsUp = false;

    private FileTransferService mReceiverService = null;
    private Context mContext;
    private String mDirPath;
    private ProgressBar mRecvProgressBar;
    private AlertDialog mAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ft_receiver_activity);
        mIsUp = true;
        mContext = getApplicationContext();
        String ext = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, a read-only mount included, ends the activity.
        if (!ext.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(mContext, " No SDCARD Present", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mDirPath = Environment.getExternalStorageDirectory()
                    + File.separator + "GalaxyFileTransfer";
            File file = new File(mDirPath);
            // mkdirs returns false when the folder already exists or cannot be made, so the toast
            // appears only on the run that actually creates it.
            if (file.mkdirs()) {
                Toast.makeText(mContext, " Stored in " + mDirPath, Toast.LENGTH_LONG).show();
            }
        }
        // The agent arrives asynchronously in mAgentCallback, so mReceiverService stays null until
        // onAgentAvailable runs. This is requested even when finish() was called above;
        // onAgentAvailable releases it if the activity is destroyed by then.
        SAAgentV2.requestAgent(getApplicationContext(), FileTransferService.class.getName(), mAgentCallback);

        // permissions
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ){
            // Runtime checks apply only above API 22; older versions grant the manifest permission
            // at install time.
            int result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(result == PackageManager.PERMISSION_DENIED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    /**
     * Without the permission the folder could not be made in onCreate, so it is made once granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching the single permission requested; an empty
        // array, as from an interrupted request, leaves the folder alone, and the request code is
        // not examined.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new File(DEST_DIRECTORY).mkdirs();
        }
    }

    @Override
    protected void onDestroy() {
        mIsUp = false;
        // The agent exists only if onAgentAvailable ran before this point; otherwise that callback
        // releases it itself.
        if (mReceiverService != null) {
            mReceiverService.releaseAgent();
            mReceiverService = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        mIsUp = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        mIsUp = false;
        super.onStop();
    }

    @Override
    protected void onPause() {
        mIsUp = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        mIsUp = true;
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        mIsUp = false;
        // Back sends the whole task to the background instead of finishing, so the activity and
        // its agent stay alive while mIsUp reports it as not visible.
        moveTaskToBack(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is also consumed here on key down, giving the same result as onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mIsUp = false;
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected static boolean isUp() {
        return mIsUp;
    }

    private FileTransferService.FileAction getFileAction() {
        // Each call builds a new listener; the service keeps only the most recently registered
        // one.
        return new FileTransferService.FileAction() {

            public void onFileActionTransferComplete() {
                // update the UI change
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAlert != null) {
                            mAlert.dismiss();
                        }
                        Toast.makeText(mContext, "Receive Completed!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFileActionProgress(final long progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onFileActionError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((mAlert != null) && (mAlert.isShowing())) {
                            mAlert.dismiss();
                        }
                        Toast.makeText(mContext, "Transfer cancelled Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFileActionTransferRequested(final int id, final String fileName) {
                // The posted Runnable reads the parameters, so a request that comes before it runs
                // does not change them.
                // automatically accept
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The name after the last slash, if any, goes into DEST_DIRECTORY, e.g.
                            // "/a/b/photo.jpg" and "photo.jpg" both become "/photo.jpg".
                            String append = "/" + fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
                            // This listener is registered only from onAgentAvailable, so
                            // mReceiverService is already set; passing true makes the service
                            // accept rather than reject the transfer.
                            mReceiverService.receiveFile(id, DEST_DIRECTORY + append, true);
                            Log.i(TAG, "Transfer accepted");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "IllegalArgumentException", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }

            @Override
            public void onFileActionTransferSended(final String fileName) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The field is cleared in onDestroy, so a send posted after
                            // destruction is skipped.
                            if(mReceiverService != null) {
                                mReceiverService.sendFileService(fileName);
                                Log.i(TAG, "Transfer accepted");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, "IllegalArgumentException", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }

        };
    }

    private SAAgentV2.RequestAgentCallback mAgentCallback = new SAAgentV2.RequestAgentCallback() {
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            // An agent that comes after onDestroy is released as onDestroy would have done.
            if (isDestroyed()) {
                agent.releaseAgent();
                return;
            }
            // The agent was requested for the FileTransferService class name, so the cast matches
            // what the SDK returns.
            mReceiverService = (FileTransferService) agent;
            if (mReceiverService != null) {
                mReceiverService.registerFileAction(getFileAction());
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // On error only a log line is written; mReceiverService stays null and no listener is
            // registered.
            Log.e(TAG, "Agent initialization error: " + errorCode +
                    ". ErrorMsg: " + errorMsg);
        }
    };
}
