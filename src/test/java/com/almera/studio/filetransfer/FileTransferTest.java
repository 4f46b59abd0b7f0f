/*
 * Drives the file transfer app under Robolectric and checks the messages, toasts, started screens
 * and copied files that result, with each SAPeerAgent acting as a watch that owns a temporary
 * folder. setUp points external storage at a shared phone folder and empties it. open builds the
 * screen and then fetches the service through SAAgentV2.requestAgent, which fills the service
 * field. Most tests start from connected, which leaves one watch joined with its inbox and toasts
 * cleared, then send JSON on channel 508 or move files with offer and accept. tearDown takes each
 * watch out of reach and releases the service, so the next request builds a fresh one.
 */
package com.almera.studio.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * The exact reply a watch gets each time the service accepts or confirms its connection; tests
     * compare whole message lists against it.
     */
    private static final String CONNECT_SUCCESS = "{\"type\":\"connect_success\"}";
    /** The app reads the storage folder once, when its classes load, so every test shares it. */
    private static final File PHONE = new File("target/phone").getAbsoluteFile();
    /**
     * The folder the app makes under storage: it is named in the first toast, and offered files
     * land in it.
     */
    private static final File RECEIVED = new File(PHONE, "GalaxyFileTransfer");

    /**
     * Gives each watch a fresh folder and supplies a file outside phone storage; all of it is
     * deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every watch made by watchInReach, so tearDown can take it out of reach; the reach list is
     * static, so a watch left in it would be found by the next test.
     */
    private final List<SAPeerAgent> watches = new ArrayList<>();
    private ActivityController<FileTransferActivity> screen;
    /**
     * Set only through the requestAgent callback; it stays null in tests that never ask for the
     * agent.
     */
    private FileTransferService service;

    @Before
    public void setUp() throws Exception {
        // PHONE outlives each test, so files left by one test would otherwise show up in another
        // test's get_list.
        if (PHONE.exists()) {
            try (Stream<Path> files = Files.walk(PHONE.toPath())) {
                // Reverse order deletes children before their folders, because File.delete does
                // not remove a folder that still has entries.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        PHONE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(PHONE.toPath());
        // Mounted by default; openScreenWithoutStorageFinishes overrides this after setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Going out of reach drops a watch's socket and fires the service's error and
        // lost-connection callbacks.
        watches.forEach(SAPeerAgent::goOutOfReach);
        if (service != null) {
            // Removes the service from the agent registry; without this, every later requestAgent
            // would hand back this same instance.
            service.releaseAgent();
        }
    }

    private void open() {
        // setup() runs the screen through create, start and resume, so it is up before the agent
        // is requested.
        screen = Robolectric.buildActivity(FileTransferActivity.class).setup();
        requestAgent();
    }

    /** Asks for the agent by name, as the Accessory framework does when no screen is up. */
    private void requestAgent() {
        // The callback runs before this call returns, so service is set on the next line; the same
        // instance comes back until releaseAgent is called.
        SAAgentV2.requestAgent(app, FileTransferService.class.getName(), new SAAgentV2.RequestAgentCallback() {
            @Override
            public void onAgentAvailable(SAAgentV2 agent) {
                service = (FileTransferService) agent;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                fail(errorMessage);
            }
        });
    }

    private SAPeerAgent watchInReach() throws Exception {
        // Each watch gets its own empty folder, where files the phone sends it are copied on
        // accept().
        SAPeerAgent watch = new SAPeerAgent(tmp.newFolder());
        watch.comeIntoReach();
        watches.add(watch);
        return watch;
    }

    /** Opens the screen and has a watch connect first; its messages are cleared. */
    private SAPeerAgent connected() throws Exception {
        open();
        SAPeerAgent watch = watchInReach();
        // Joining makes the service send exactly one connect_success, which the assertion checks
        // before the inbox is cleared.
        watch.connect(service);
        assertEquals(List.of(CONNECT_SUCCESS), watch.getReceived());
        watch.getReceived().clear();
        // Clearing toasts here lets each test count only the toasts its own steps cause.
        ShadowToast.reset();
        return watch;
    }

    private static File write(File file, String text) throws Exception {
        // Uses the platform default charset, and offeredFileIsReceivedWhileScreenIsUp compares the
        // copy by bytes for this reason.
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    @Test
    public void openScreenMakesFolderOnceAndAsksForStorage() {
        open();
        assertTrue(RECEIVED.isDirectory());
        // The toast text starts with a space and ends with RECEIVED's absolute path.
        assertEquals(" Stored in " + RECEIVED, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        // Deleting the folder shows that a granted result for request code 1 makes the folder
        // again.
        RECEIVED.delete();
        screen.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(RECEIVED.isDirectory());

        ShadowToast.reset();
        // Granting at app level before the second open: with the folder present and the permission
        // held, the screen shows no toast and requests nothing.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(screen.get()).getLastRequestedPermission());
    }

    @Test
    public void openScreenWithoutStorageFinishes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open();
        assertEquals(" No SDCARD Present", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void screenStateFollowsLifecycleAndBack() throws Exception {
        open();
        assertTrue(FileTransferActivity.isUp());
        screen.pause();
        assertFalse(FileTransferActivity.isUp());
        screen.resume();
        // The back key is consumed (true) and marks the screen as not up, just as pausing does.
        assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(FileTransferActivity.isUp());
        screen.resume();
        screen.get().onBackPressed();
        assertFalse(FileTransferActivity.isUp());
        // onBackPressed moves the task to the back instead of finishing the screen.
        assertTrue(shadowOf(screen.get()).isTaskMovedToBack());
        screen.start();
        assertTrue(FileTransferActivity.isUp());
        screen.stop();
        assertFalse(FileTransferActivity.isUp());

        FileTransferService before = service;
        screen.destroy();
        assertFalse(FileTransferActivity.isUp());
        open();
        // A different instance proves that destroying the screen released the agent, since
        // requestAgent otherwise returns the cached one.
        assertNotSame(before, service);
    }

    @Test
    public void watchConnectionsAreAnswered() throws Exception {
        SAPeerAgent first = watchInReach();
        SAPeerAgent last = watchInReach();
        open();
        // Both watches are in reach; the assertions show the service joins the one that came into
        // reach last.
        service.connect();
        // All messages go on channel 508; a connect from a watch already joined is answered with a
        // second connect_success.
        last.send(508, "{\"type\":\"connect\"}");
        assertEquals(List.of(CONNECT_SUCCESS, CONNECT_SUCCESS), last.getReceived());

        last.goOutOfReach();
        first.connect(service);
        first.send(508, "{\"type\":\"connect\"}");
        // Here the watch joined by its own connect call, and its connect message is answered with
        // connect_error.
        assertEquals(List.of(CONNECT_SUCCESS, "{\"type\":\"connect_error\"}"), first.getReceived());
    }

    @Test
    public void launchAppStartsScreenAndConnectsToLastWatch() throws Exception {
        SAPeerAgent first = connected();
        SAPeerAgent last = watchInReach();
        // The screen is paused and stopped, so launch_app has to start it again.
        screen.pause().stop();
        first.send(508, "{\"type\":\"launch_app\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FileTransferActivity.class.getName(), started.getComponent().getClassName());
        // The reply goes to the watch that came into reach last, not to the sender, after the
        // service joins it.
        assertEquals(List.of(CONNECT_SUCCESS, "{\"type\":\"launch_success\"}"), last.getReceived());

        // Called mid-test to drop both watches and the agent; the final tearDown repeats it, with
        // no sockets left to close.
        tearDown();
        open();
        service.connect();
        // With no watch in reach, connecting only shows this toast.
        assertEquals("No peer agent found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getListSendsFoldersAndFilesWithExtension() throws Exception {
        SAPeerAgent watch = connected();
        write(new File(PHONE, "a.txt"), "a");
        // A file with no extension: the assertion on names shows it is left out of the list, while
        // folders are kept.
        write(new File(PHONE, "notes"), "n");
        // An empty path lists the storage root; "/" is asked for next.
        watch.send(508, "{\"type\":\"get_list\",\"path\":\"\"}");
        watch.send(508, "{\"type\":\"get_list\",\"path\":\"/\"}");

        JSONArray data = new JSONObject(watch.getReceived().get(0)).getJSONArray("data");
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.getJSONObject(i);
            names.add(entry.getString("name"));
            // isFile is sent as the string "true" or "false", for example "false" for the
            // GalaxyFileTransfer folder.
            assertEquals(String.valueOf(entry.getString("name").equals("a.txt")), entry.getString("isFile"));
            assertEquals(new File(PHONE, entry.getString("name")).getPath(), entry.getString("abPath"));
        }
        assertEquals(new HashSet<>(Arrays.asList("a.txt", "GalaxyFileTransfer")), names);
        // Compared as exact text, including the spaces after the colons and the comma.
        assertEquals("{\"type\": \"get_list\", \"data\": []}", watch.getReceived().get(1));
    }

    @Test
    public void getFileFindsTheWatchThenSendsInsideStorageOnly() throws Exception {
        SAPeerAgent watch = connected();
        File outside = write(tmp.newFile("secret.txt"), "secret");
        File inside = write(new File(PHONE, "a.txt"), "hello");
        // The file lies outside PHONE, so the request is ignored: no toast and, later, no copy on
        // the watch.
        watch.send(508, "{\"type\":\"get_file\",\"path\":\"" + outside + "\"}");
        assertEquals(0, ShadowToast.shownToastCount());

        watch.send(508, "{\"type\":\"get_file\",\"path\":\"" + inside + "\"}");
        // The first request for a file inside storage only looks for the watch, shows this toast
        // and queues nothing.
        assertTrue(ShadowToast.showedToast("Peer could not be found. Try again."));
        assertEquals(List.of(CONNECT_SUCCESS), watch.getReceived());
        watch.accept();
        // Accepting now copies nothing, confirming that nothing was queued for the watch.
        assertFalse(new File(watch.getFolder(), "a.txt").exists());

        // With the watch found, the same request queues the file until the watch accepts it.
        watch.send(508, "{\"type\":\"get_file\",\"path\":\"" + inside + "\"}");
        watch.accept();
        assertEquals("hello", Files.readString(new File(watch.getFolder(), "a.txt").toPath()));
        assertEquals("Receive Completed!", ShadowToast.getTextOfLatestToast());
        // The outside file never reached the watch.
        assertFalse(new File(watch.getFolder(), "secret.txt").exists());
    }

    @Test
    public void cancelFileStopsTheFileBeingSent() throws Exception {
        SAPeerAgent watch = connected();
        File inside = write(new File(PHONE, "a.txt"), "hello");
        // Sending connect first means the next get_file queues the file at once rather than only
        // looking for the watch.
        watch.send(508, "{\"type\":\"connect\"}");
        watch.send(508, "{\"type\":\"get_file\",\"path\":\"" + inside + "\"}");
        watch.send(508, "{\"type\":\"cancel_file\"}");
        assertEquals("Transfer cancelled Error", ShadowToast.getTextOfLatestToast());
        // The cancelled transfer is no longer pending, so accepting copies nothing.
        watch.accept();
        assertFalse(new File(watch.getFolder(), "a.txt").exists());
    }

    @Test
    public void offeredFileIsReceivedWhileScreenIsUp() throws Exception {
        SAPeerAgent watch = connected();
        // The non-ASCII character makes the byte comparison below depend on an exact copy.
        File photo = write(new File(watch.getFolder(), "photo.jpg"), "\u00ffjpeg");
        watch.offer(photo);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(RECEIVED, "photo.jpg").toPath()));
        assertEquals("Receive Completed!", ShadowToast.getTextOfLatestToast());

        // Offering a file that does not exist makes the copy fail, which the app reports with the
        // error toast.
        watch.offer(new File(watch.getFolder(), "gone.jpg"));
        assertEquals("Transfer cancelled Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offeredFileStartsTheScreenWhenItIsNotUp() throws Exception {
        SAPeerAgent watch = connected();
        File photo = write(new File(watch.getFolder(), "photo.jpg"), "jpeg");
        // Back marks the screen as not up, so the offer must start it.
        screen.get().onBackPressed();
        int id = watch.offer(photo);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("incomingFT", started.getAction());
        // The started screen carries the transaction id that offer returned, and the path as
        // offered from the watch's folder.
        assertEquals(id, started.getIntExtra("tx", -1));
        assertEquals(photo.getPath(), started.getStringExtra("fileName"));
        // The file is still saved into RECEIVED while the screen is being started.
        assertEquals("jpeg", Files.readString(new File(RECEIVED, "photo.jpg").toPath()));
    }

    @Test
    public void exitAppEndsTheProcess() throws Exception {
        SAPeerAgent watch = connected();
        // checkPermission allows everything, including removing this manager later; checkExit
        // turns System.exit into an exception that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            watch.send(508, "{\"type\":\"exit_app\"}");
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            // The app exits with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The app also killed its own process before exiting.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lostConnectionIsReportedAndSendsNoMore() throws Exception {
        SAPeerAgent watch = connected();
        // Removed so tearDown does not take the watch out of reach a second time.
        watches.remove(watch);
        watch.goOutOfReach();
        assertEquals("Transfer cancelled Error", ShadowToast.getTextOfLatestToast());
        // With the socket gone, sending fails and returns false instead of throwing.
        assertFalse(service.sendMessage("{\"type\":\"launch_success\"}"));
    }

    @Test
    public void agentWithoutScreenSendsFileAndLosesConnection() throws Exception {
        // Only the agent is requested; no screen is built, as when the framework starts the
        // service alone.
        requestAgent();
        SAPeerAgent watch = watchInReach();
        watch.connect(service);
        File inside = write(new File(PHONE, "a.txt"), "hello");
        watch.send(508, "{\"type\":\"get_file\",\"path\":\"" + inside + "\"}");
        // The first request only finds the watch; the second queues the file.
        watch.send(508, "{\"type\":\"get_file\",\"path\":\"" + inside + "\"}");
        watch.accept();
        assertEquals("hello", Files.readString(new File(watch.getFolder(), "a.txt").toPath()));

        watches.remove(watch);
        watch.goOutOfReach();
        assertFalse(service.sendMessage("{\"type\":\"launch_success\"}"));
    }

    @Test
    public void badMessagesChangeNothing() throws Exception {
        SAPeerAgent watch = connected();
        watch.send(508, "not json");
        watch.send(508, "{\"type\":\"unknown\"}");
        // Text that is not JSON and an unknown type both get no reply and no toast.
        assertTrue(watch.getReceived().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
