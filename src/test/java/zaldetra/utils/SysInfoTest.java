/*
 * Checks that SysInfo.main prints the Linux machine id: the test is skipped where /etc/machine-id
 * cannot be read, captures System.out in a buffer during the call, and looks for the file's
 * trimmed content in the output.
 */
package zaldetra.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SysInfoTest {

    @Test
    void mainPrintsTheMachineId() throws Exception {
        File machineId = new File("/etc/machine-id");
        assumeTrue(machineId.canRead(), "needs a Linux machine id");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            SysInfo.main(new String[0]);
        } finally {
            // Restoring in finally means an exception from main cannot leave System.out redirected
            // for later tests.
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains(Files.readString(machineId.toPath()).trim()), buffer.toString());
    }
}
