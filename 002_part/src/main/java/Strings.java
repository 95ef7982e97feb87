import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 * Engine library: resource packs, text tables, sound, random numbers and the trig table.
 *
 * Packs. Pack "/n" (n = 1..7) is a folder at the root of the JAR. Entry i of a pack is the file
 * "/n/i" (decimal index, no extension, no header), read whole with getResourceAsStream by seek.
 * An entry that is never read may be absent. Multi-byte values are little-endian:
 * readByte is unsigned (0..255), readShort is signed 16-bit (lo byte, then hi byte).
 *
 * Text tables ("/3" entries, and "/1" entry 0):
 *   u16 LE count
 *   count x { u16 LE byteLength ; byteLength bytes of UTF-8 }    the k-th string has text id k
 * Byte 0x0A breaks a line. "/3" holds entry (group + 3 * language): group 0 = menu table,
 * 1 = race table, 2 = boot table (loadTextGroup(2) reads entry 2, language-neutral).
 * "/1" entry 0 is loaded at boot before it with loadTextPack(0, -1, -1); it may hold 0 strings (00 00).
 * A load writes its strings over the ids it holds; releaseTexts drops all texts. An id with no text
 * reads as "". getParagraph also collapses blanks for word wrapping.
 *
 * Sounds: "/6" entry i = sound id i, a standard MIDI file, played as "audio/midi" on channel 0.
 */
final class Strings {

    // Despite its name the table holds cos(i * 2pi / 2048) * 4096 (index 0 = 4096), so
    // cosTable[(512 - a) & 0x7ff] is the sine. The road projection needs this: heading 0 and pitch 0
    // must step straight ahead in depth.
    static final short[] cosTable = new short[2048];
    static int[] channelSoundIds = {-1};

    private static final Player[] players = new Player[1];
    private static final int[] volumes = {100};
    private static final boolean[] paused = new boolean[1];
    private static byte[][] sounds;
    private static String[] texts;
    private static String pack;
    private static byte[] data;
    private static int pos;
    private static long seed = System.currentTimeMillis();

    static {
        for (int i = 0; i < 2048; i++) {
            cosTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    private Strings() {}

    // ---- packs ----

    // Cheap: closes any open pack and only records the name; entries are read by seek.
    static void open(String name) {
        close();
        pack = name;
    }

    static void close() {
        pack = null;
        data = null;
    }

    static void seek(int entry) throws IOException {
        InputStream in = Strings.class.getResourceAsStream(pack + "/" + entry);
        if (in == null) {
            throw new IOException("missing " + pack + "/" + entry);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
            pos = 0;
        } finally {
            in.close();
        }
    }

    static int readByte() throws IOException {
        if (pos >= data.length) {
            throw new EOFException();
        }
        return data[pos++] & 0xFF;
    }

    static int readShort() throws IOException {
        int lo = readByte();
        return (short) (lo | readByte() << 8);
    }

    static void skip(int n) throws IOException {
        if (pos + n > data.length) {
            throw new EOFException();
        }
        pos += n;
    }

    static void readBytes(byte[] b, int off, int len) throws IOException {
        skip(len);
        System.arraycopy(data, pos - len, b, off, len);
    }

    static byte[] readEntry(int entry) throws IOException {
        seek(entry);
        pos = data.length;
        return data;
    }

    static Image loadImage(int entry) throws IOException {
        byte[] b = readEntry(entry);
        return Image.createImage(b, 0, b.length);
    }

    // A file value with 'bits' fraction bits in the game's 12-bit fixed point (4096 = 1.0).
    static int toFixed(int raw, int bits) {
        return bits <= 12 ? raw << (12 - bits) : raw >> (bits - 12);
    }

    // ---- texts ----

    // Loads ids first..last (-1: from the first / to the last) of the table in entry 'entry'.
    static void loadTextPack(int entry, int first, int last) throws IOException {
        seek(entry);
        int count = readShort() & 0xFFFF;
        if (first < 0) {
            first = 0;
        }
        if (last < 0 || last >= count) {
            last = count - 1;
        }
        if (texts == null || texts.length <= last) {
            String[] t = new String[last + 1];
            if (texts != null) {
                System.arraycopy(texts, 0, t, 0, texts.length);
            }
            texts = t;
        }
        for (int id = 0; id < count; id++) {
            int len = readShort() & 0xFFFF;
            skip(len);
            if (id >= first && id <= last) {
                texts[id] = new String(data, pos - len, len, "UTF-8");
            }
        }
    }

    static void loadTextGroup(int group) throws IOException {
        loadTextGroup(group, 0);
    }

    static void loadTextGroup(int group, int language) throws IOException {
        loadTextPack(group + 3 * language, -1, -1);
    }

    static void releaseTexts() {
        texts = null;
    }

    static String getText(int id) {
        String s = texts != null && id >= 0 && id < texts.length ? texts[id] : null;
        return s == null ? "" : s;
    }

    // The text for word wrapping: tabs and CR become blanks, runs of blanks shrink to one, and
    // blanks at line starts and ends go. Line breaks stay.
    static String getParagraph(int id) {
        String s = getText(id);
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char prev = b.length() == 0 ? '\n' : b.charAt(b.length() - 1);
            if (c == '\t' || c == '\r') {
                c = ' ';
            }
            if (c == '\n' && prev == ' ') {
                b.setLength(b.length() - 1);
            }
            if (c != ' ' || (prev != ' ' && prev != '\n')) {
                b.append(c);
            }
        }
        if (b.length() > 0 && b.charAt(b.length() - 1) == ' ') {
            b.setLength(b.length() - 1);
        }
        return b.toString();
    }

    static byte[] getTextBytes(int id) {
        try {
            return getText(id).getBytes("UTF-8");
        } catch (IOException e) {
            return getText(id).getBytes();
        }
    }

    // ---- sound ----
    // No sound call throws: a machine without audio gets no player, playSound returns false and
    // isPlaying false. A call on a channel without a live player does nothing.

    // Set once a player has started: the machine has audio.
    private static boolean hasAudio;

    static void initSounds(int soundCount, int volume) {
        sounds = new byte[soundCount][];
        for (int ch = 0; ch < volumes.length; ch++) {
            volumes[ch] = volume;
        }
    }

    static void loadSound(int soundId) throws IOException {
        sounds[soundId] = readEntry(soundId);
    }

    static void unloadSound(int soundId) {
        for (int ch = 0; ch < players.length; ch++) {
            if (channelSoundIds[ch] == soundId) {
                closeChannel(ch);
            }
        }
        sounds[soundId] = null;
    }

    // Readies sound id on channel. A player that ended (closed) or holds another sound is
    // replaced; a sound that got no player on this channel is not retried until the slot is released.
    static void prepareSound(int id, int channel) {
        Player p = players[channel];
        if (channelSoundIds[channel] == id && (p == null || p.getState() != Player.CLOSED)) {
            return;
        }
        closeChannel(channel);
        channelSoundIds[channel] = id;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            if (p.getState() == Player.CLOSED) {
                return;
            }
            players[channel] = p;
            p.realize();
            p.prefetch();
            setVolume(channel, volumes[channel]);
        } catch (Throwable t) {
            closeChannel(channel);
            channelSoundIds[channel] = id;
        }
    }

    // loops <= 0 repeats until stopped. Returns whether the sound started. Until a player has
    // started once, the machine counts as having no audio: a loaded sound then counts as played
    // silently, so callers that retry until their sound starts go on.
    static boolean playSound(int id, int channel, int loops) {
        stopSound(channel);
        prepareSound(id, channel);
        Player p = players[channel];
        if (p == null) {
            return !hasAudio && sounds[id] != null;
        }
        try {
            p.setLoopCount(loops <= 0 ? -1 : loops);
            p.start();
            hasAudio = true;
            return true;
        } catch (Throwable t) {
            return !hasAudio;
        }
    }

    static void stopSound(int channel) {
        paused[channel] = false;
        Player p = live(channel);
        if (p == null) {
            return;
        }
        try {
            p.stop();
            p.setMediaTime(0);
        } catch (Throwable t) {
        }
    }

    static void pauseSound(int channel) {
        if (isPlaying(channel)) {
            try {
                players[channel].stop();
                paused[channel] = true;
            } catch (Throwable t) {
            }
        }
    }

    // Continues only what pauseSound stopped.
    static void resumeSound(int channel) {
        if (paused[channel]) {
            paused[channel] = false;
            Player p = live(channel);
            if (p == null) {
                return;
            }
            try {
                p.start();
            } catch (Throwable t) {
            }
        }
    }

    // The player of channel unless it is missing or closed (ended), else null.
    private static Player live(int channel) {
        Player p = players[channel];
        return p != null && p.getState() != Player.CLOSED ? p : null;
    }

    static boolean isPlaying(int channel) {
        Player p = players[channel];
        return p != null && p.getState() == Player.STARTED;
    }

    static void setVolume(int channel, int percent) {
        volumes[channel] = percent;
        if (live(channel) == null) {
            return;
        }
        try {
            ((VolumeControl) live(channel).getControl("VolumeControl")).setLevel(percent);
        } catch (Throwable t) {
        }
    }

    // Stops channel and gives back its audio device; the player is kept for a later start.
    static void deallocateChannel(int channel) {
        stopSound(channel);
        if (live(channel) == null) {
            return;
        }
        try {
            live(channel).deallocate();
        } catch (Throwable t) {
        }
    }

    // Closes the player of channel; the channel then holds no sound.
    static void closeChannel(int channel) {
        Player p = players[channel];
        players[channel] = null;
        channelSoundIds[channel] = -1;
        paused[channel] = false;
        if (p != null) {
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    // Ends all playback (the music on channel 0): every channel's player is closed.
    static void releaseSounds() {
        for (int ch = 0; ch < players.length; ch++) {
            closeChannel(ch);
        }
    }

    // ---- random ----

    // min <= r < max; min when max <= min. Every call advances the generator.
    static int random(int min, int max) {
        seed = (seed * 0x5DEECE66DL + 0xBL) & 0xFFFFFFFFFFFFL;
        return max <= min ? min : min + (int) ((seed >>> 17) % ((long) max - min));
    }
}
