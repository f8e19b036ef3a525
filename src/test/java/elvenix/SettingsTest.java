package elvenix;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * Settings kept and Exit: each start runs in a JVM of its own, as a user starts the phone twice,
 * with the record stores in files under one home folder.
 */
public class SettingsTest
{
    /** The phone of one start: "set" changes settings and exits, "show" prints what it shows. */
    public static void main(String[] args) throws Exception
    {
        try {
            phase(args[0]);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        } finally {
            System.exit(0);
        }
    }

    private static void phase(String phase) throws Exception
    {
        Phone.start(new File(System.getProperty("user.home")));
        if (phase.equals("set")) {
            Phone.key(new int[] {'1', '1' + Phone.AGAIN, '1' + Phone.AGAIN, '7'});
            Phone.key(Phone.SOFT_LEFT);
            Phone.choose("Setup..");
            Phone.edit("#204", "", new int[] {'1', '2', '3'});
            Phone.choose("Auto connect");
            Phone.key(Phone.SOFT_RIGHT);
            Phone.choose("Exit");
        } else {
            System.out.println("SHOW " + Phone.screen());
            Phone.key(Phone.SOFT_LEFT);
            Phone.choose("Setup..");
            System.out.println("SETUP " + Phone.screen());
        }
    }

    private static String run(File home, String phase) throws Exception
    {
        Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(), "-cp",
                System.getProperty("java.class.path"), SettingsTest.class.getName(), phase})
                .redirectErrorStream(true).start();
        InputStream is = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        for (int n; (n = is.read(buff)) > 0;) out.write(buff, 0, n);
        p.waitFor();
        return out.toString("UTF-8");
    }

    @Test
    public void settingsAreSavedOnExitAndReadAtTheNextStart() throws Exception
    {
        File home = java.nio.file.Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        String set = run(home, "set");
        assertTrue(set, set.indexOf("MY recordstore saved") >= 0 && set.indexOf("GPS stoped") >= 0);
        assertTrue(set, set.indexOf("notifyDestroyed") >= 0);
        String show = run(home, "show");
        // day scheme, zoom and auto connect (with the typed address) came back
        assertTrue(show, show.indexOf("SHOW #rect ffffff\n") >= 0);
        assertTrue(show, show.indexOf("\n20 m\n") >= 0);
        assertTrue(show, show.indexOf("NOT CONNECTED") >= 0);
        assertTrue(show, show.indexOf("GPS select: 123") >= 0);
        assertTrue(show, show.indexOf("\n123\n") >= 0);
    }
}
