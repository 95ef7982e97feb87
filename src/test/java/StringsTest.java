/*
 * Writes a three-entry pack into a directory next to the compiled test class and opens it once
 * through Strings. The tests then check that the static reader returns the bytes it was given,
 * that text lookups by id come from the loaded group, that random and the cosine table stay in
 * their ranges, and that sound calls keep working with no audio device. All tests share the open
 * pack and the static read position in Strings, so each one seeks or loads before it reads.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class StringsTest {

    // Pack "/t" on the test classpath: entry 0 raw bytes, 1 a text table, 2 a one-note MIDI file.
    @BeforeClass
    public static void writePack() throws Exception {
        // The directory is found from the test class's own location, so the name "/t" passed to
        // open points to the same classpath root.
        File dir = new File(new File(StringsTest.class.getResource("StringsTest.class").toURI()).getParentFile(), "t");
        dir.mkdirs();
        byte[][] entries = {
            {5, (byte) 0xFF, 0x34, 0x12, (byte) 0xFE, (byte) 0xFF, 1, 2, 3, 7, 9},
            {3, 0, 1, 0, 'A', 4, 0, (byte) 0xC3, (byte) 0xA9, ' ', 'x', 8, 0, 'B', ' ', ' ', 'C', ' ', '\n', ' ', 'D'},
            {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
             0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0xFF, 0x2F, 0}};
        // Each entry goes into a file named by its index, 0 to 2.
        for (int i = 0; i < entries.length; i++) {
            FileOutputStream out = new FileOutputStream(new File(dir, "" + i));
            out.write(entries[i]);
            out.close();
        }
        // open runs only after every entry file has been written.
        Strings.open("/t");
    }

    @Test
    public void entriesReadBackAsWritten() throws Exception {
        // Tests may run in any order, so the read position goes back to the start of entry 0
        // before anything is read.
        Strings.seek(0);
        assertEquals(5, Strings.readByte());
        assertEquals(255, Strings.readByte());
        assertEquals(0x1234, Strings.readShort());
        assertEquals(-2, Strings.readShort());
        byte[] b = new byte[4];
        // readBytes fills b from index 1 for 3 bytes, which leaves b[0] at its initial 0.
        Strings.readBytes(b, 1, 3);
        assertArrayEquals(new byte[] {0, 1, 2, 3}, b);
        Strings.skip(1);
        assertEquals(9, Strings.readByte());
        // readEntry returns the whole entry whatever the read position is: 11 bytes, as many as
        // were written.
        assertEquals(11, Strings.readEntry(0).length);
    }

    @Test
    public void textById() throws Exception {
        // getText, getTextBytes and getParagraph all read from the group that is loaded here.
        Strings.loadTextGroup(1);
        assertEquals("\u00e9 x", Strings.getText(1));
        assertArrayEquals("\u00e9 x".getBytes("UTF-8"), Strings.getTextBytes(1));
        assertEquals("B C\nD", Strings.getParagraph(2));
        // An id with no text gives an empty string, not null and not an exception.
        assertEquals("", Strings.getText(3));
    }

    @Test
    public void randomStaysInBounds() {
        boolean low = false, high = false;
        for (int i = 0; i < 1000; i++) {
            // The upper bound is excluded: across 1000 draws both -3 and 1 must appear, and 2
            // never may.
            int r = Strings.random(-3, 2);
            assertTrue(r >= -3 && r < 2);
            low |= r == -3;
            high |= r == 1;
        }
        assertTrue(low && high);
        // When both bounds are equal, the lower bound is returned.
        assertEquals(4, Strings.random(4, 4));
    }

    @Test
    public void cosineQuarterTurns() {
        // Values are scaled by 4096. Indexes 512, 1024 and 1536 are the quarter, half and
        // three-quarter turns, so a full turn spans 2048 entries.
        assertEquals(4096, Strings.cosTable[0]);
        assertEquals(0, Strings.cosTable[512]);
        assertEquals(-4096, Strings.cosTable[1024]);
        assertEquals(0, Strings.cosTable[1536]);
    }

    // Without an audio device no call throws; playSound only reports whether it started.
    @Test
    public void soundWithoutDeviceKeepsCallerRunning() throws Exception {
        Strings.initSounds(9, 50);
        Strings.loadSound(2);
        // A loaded sound counts as started, silently when the machine has no audio.
        assertTrue(Strings.playSound(2, 0, 1));
        // channelSoundIds records which sound is on each channel, and playSound has put id 2 on
        // channel 0.
        assertEquals(2, Strings.channelSoundIds[0]);
        Strings.pauseSound(0);
        Strings.resumeSound(0);
        Strings.setVolume(0, 0);
        Strings.stopSound(0);
        assertFalse(Strings.isPlaying(0));
        // Sound 5 was never loaded, so playSound reports false.
        assertFalse(Strings.playSound(5, 0, 1));
        Strings.releaseSounds();
        // releaseSounds puts channel 0 back to -1.
        assertEquals(-1, Strings.channelSoundIds[0]);
    }
}
