/*
 * Runs the app's device-id start job against the real app-data file. It checks what the job stores
 * when an id exists and what it refuses when none does.
 */
package zaldetra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import zaldetra.utils.FileManager;
import zaldetra.utils.SysInfo;

class AppTest {

    /** Start job: the device id read from the OS (Linux: /etc/machine-id) is kept in AppData. */
    @Test
    void storesDeviceIdInAppData() throws Exception {
        File machineId = new File("/etc/machine-id");
        // Skipped where /etc/machine-id cannot be read, since the expected id comes from that
        // file.
        assumeTrue(machineId.canRead(), "needs a Linux machine id");
        File prefs = new File(FileManager.appDataDir, "data/prefe.json");
        // The file is deleted first, so any file found afterwards was written by this call.
        prefs.delete();

        new App().retrieveAndStoreDeviceInfo();

        // The expected id is the file's text, trimmed, with every colon removed.
        String expected = Files.readString(machineId.toPath()).trim().replace(":", "");
        assertEquals(expected, new ObjectMapper().readTree(prefs).path("deviceId").asText());
    }

    /** Start job without a device id: it stops with its error and AppData is not written. */
    @Test
    void stopsWithoutDeviceId() {
        SysInfo info = SysInfo.get();
        // The shared SysInfo's serial is saved and restored in finally, so other tests still see
        // the real value.
        String serial = info.serialnumber;
        File prefs = new File(FileManager.appDataDir, "data/prefe.json");
        prefs.delete();
        info.serialnumber = null;
        try {
            Exception e = assertThrows(Exception.class, () -> new App().retrieveAndStoreDeviceInfo());
            assertEquals("Could not find the app code", e.getMessage());
            assertFalse(prefs.exists());
        } finally {
            info.serialnumber = serial;
        }
    }
}
