/*
 * Opens the main window on the event thread the way the application does, preloads a Tomcat folder
 * and a certificate zip built by Fixture, then polls the table until matching finishes and checks
 * the single row's port and status text.
 */
package tw.com.welnotix.certupdater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window, created on the event thread as Main creates it; needs a display (xvfb-run). */
class MainFrameTest {
    @TempDir Path tmp;

    @Test
    void preloadFillsTheTableWithTheMatch() throws Exception {
        Fixture fx = Fixture.get();
        File dir = fx.tomcat(tmp.resolve("tomcat"), "certificateFile=\"conf/cert.pem\" certificateKeyFile=\"conf/key.pem\"").toFile();
        File zip = fx.zip(tmp.resolve("twca.zip")).toFile();
        // One-element array so the lambda run by invokeAndWait can hand the frame back to the test
        // thread.
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            MainFrame.setupLookAndFeel();
            frame[0] = new MainFrame();
            frame[0].setVisible(true);
            frame[0].preload(dir, zip);
        });
        try {
            JTable table = find(frame[0].getContentPane());
            String[] status = new String[1];
            // Polls at most 200 times, 100 ms apart (about 20 seconds), until the status column at
            // index 4 starts with the check mark.
            for (int i = 0; i < 200 && (status[0] == null || !status[0].startsWith("√")); i++) {
                Thread.sleep(100);
                // Reads the table on the event thread; status stays null while the table has any
                // row count other than one.
                SwingUtilities.invokeAndWait(() -> status[0] = table.getRowCount() == 1 ? (String) table.getValueAt(0, 4) : null);
            }
            assertEquals("埠號 8443", table.getValueAt(0, 1));
            assertTrue(status[0].startsWith("√ 公鑰相符(伺服器憑證 + 1 張中繼憑證)"), status[0]);
        } finally {
            // Disposed in finally so a failed assertion does not leave the window open.
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
    }

    /**
     * Depth-first search that returns the first JTable found, or null when the container holds
     * none.
     */
    private static JTable find(Container c) {
        for (Component k : c.getComponents()) {
            JTable t = k instanceof JTable ? (JTable) k : k instanceof Container ? find((Container) k) : null;
            if (t != null) return t;
        }
        return null;
    }
}
