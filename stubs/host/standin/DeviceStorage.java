// Stand-in for the phone's shared storage: one folder for the whole run, there before the app
// starts, with its public folders (Download, ...) in its root, as on a phone.
package standin;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class DeviceStorage extends ShadowEnvironment {
    private static final File ROOT = new File("target/external-storage").getAbsoluteFile();

    @Implementation
    protected static File getExternalStorageDirectory() {
        ROOT.mkdirs();
        return ROOT;
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        File folder = new File(ROOT, type);
        folder.mkdirs();
        return folder;
    }
}
