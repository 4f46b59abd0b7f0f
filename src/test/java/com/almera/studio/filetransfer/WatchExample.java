package com.almera.studio.filetransfer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.Toast;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: Robolectric plays Android's part and a stand-in watch plays a script against the app.
 * mvn -q test -Dtest=WatchExample -Dphone=DIR -Dwatch=DIR -Dscript=FILE
 * -Dphone is the phone's external storage, -Dwatch the watch's folder. A script line "offer PATH"
 * offers that file to the phone, "accept" accepts what the phone sent, and any other line is a JSON
 * message the watch sends on channel 508. Prints each message the watch gets and each toast.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {

    private int toastsShown = 0;

    @Test
    public void play() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("phone")).getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildActivity(FileTransferActivity.class).setup();
        SAPeerAgent watch = new SAPeerAgent(new File(System.getProperty("watch")).getAbsoluteFile());
        watch.comeIntoReach();
        SAAgentV2.requestAgent(RuntimeEnvironment.getApplication(), FileTransferService.class.getName(),
                new SAAgentV2.RequestAgentCallback() {
                    @Override
                    public void onAgentAvailable(SAAgentV2 agent) {
                        watch.connect(agent);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        System.out.println("agent error: " + errorMessage);
                    }
                });
        show(watch);
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
            if (line.startsWith("offer ")) {
                watch.offer(new File(line.substring("offer ".length())));
            } else if (line.equals("accept")) {
                watch.accept();
            } else {
                watch.send(508, line);
            }
            show(watch);
        }
    }

    private void show(SAPeerAgent watch) {
        watch.getReceived().forEach(message -> System.out.println("watch got: " + message));
        watch.getReceived().clear();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text");
            System.out.println("toast: " + text);
        }
    }
}
