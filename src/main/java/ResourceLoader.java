import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: reads the resource pack, keeps saved values and switches between the menu and the
 * game canvas.
 *
 * The pack holds entries to the end of the file: short id, byte type, short length, then length
 * bytes. Types below 8 are data (0 data or PNG, 2 tone sound, 4 WAV sound), 8 a number (unsigned
 * 16-bit, big-endian) and 9 a text (UTF-8); numbers and texts have ids of their own.
 */
public class ResourceLoader extends MIDlet implements CommandListener {

    /** Data entries by id: their bytes, or {offset, length} in the pack when not kept. */
    static Hashtable data = new Hashtable();

    /** Types of the data entries by id. */
    static Hashtable types = new Hashtable();

    /** Numbers by id. */
    static Hashtable numbers = new Hashtable();

    /** Texts by id. */
    static Hashtable texts = new Hashtable();

    /** Whether the next open keeps the data bytes in memory. */
    static boolean keepData = true;

    static ResourceLoader packLoader;
    static String packPath;

    /** Type of the data entry read last. */
    static int lastType;

    static Random random = new Random();

    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean splashShown = false;
    public int currentScreen;

    GameCanvas canvas;
    List menu;

    /**
     * Reads the pack at path; data bytes are kept or only their place, as setKeepData said.
     */
    public static void open(ResourceLoader rl, String path) {
        packLoader = rl;
        packPath = path;
        try {
            // When the resource is absent the stream is null, so the first read throws, the outer
            // catch runs and the tables keep what they had.
            DataInputStream in = new DataInputStream(rl.getClass().getResourceAsStream(path));
            int offset = 0;

            try {
                // The loop ends only on EOFException. A file cut inside an entry ends here too,
                // and that last entry is dropped.
                while (true) {
                    // Numbers, texts and data each keep their own table, so one id can name a data
                    // entry and a number at once.
                    Integer id = new Integer(in.readUnsignedShort());
                    int type = in.readUnsignedByte();
                    byte[] bytes = new byte[in.readUnsignedShort()];
                    in.readFully(bytes);
                    // This skips the 5-byte header (2 id, 1 type, 2 length), so offset points at
                    // the entry's first data byte. Example: a first entry of 10 bytes has data at
                    // 5, and the next entry's data is at 5 + 10 + 5 = 20.
                    offset += 5;

                    if (type == 8) {
                        // Only the first two bytes are read, unsigned and high byte first: 0xff,
                        // 0xfa give 65530. A shorter entry throws into the outer catch, which
                        // stops the whole read.
                        numbers.put(id, new Integer(((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff)));
                    } else if (type == 9) {
                        texts.put(id, new String(bytes, "UTF-8"));
                    } else {
                        types.put(id, new Integer(type));
                        // keepData is read while each entry is stored, so changing it later leaves
                        // stored entries as they are. A repeated id replaces the earlier entry and
                        // its type.
                        data.put(id, keepData ? (Object) bytes : new int[] {offset, bytes.length});
                    }
                    offset += bytes.length;
                }
            } catch (EOFException end) {
            }
            in.close();
        } catch (Exception exception) {
            System.out.println("open: " + exception);
        }
    }

    /**
     * Gives the bytes of data entry id, or null, and remembers its type.
     */
    public static byte[] readResource(int id) {
        Integer key = new Integer(id);
        Object entry = data.get(key);

        if (entry == null)
            return null;

        // lastType changes even when the re-read below fails, and it stays the same until the next
        // readResource call.
        lastType = ((Integer) types.get(key)).intValue();

        if (entry instanceof byte[])
            return (byte[]) entry;

        // Only the place was kept: read the bytes again from the pack.
        int[] place = (int[]) entry;
        byte[] bytes = new byte[place[1]];
        try {
            // This uses the pack of the last open call. Each read opens the file again from its
            // start.
            DataInputStream in = new DataInputStream(packLoader.getClass().getResourceAsStream(packPath));
            int skipped = 0;
            // skipBytes may skip fewer bytes than asked, so it repeats until the offset is
            // reached.
            while (skipped < place[0])
                skipped += in.skipBytes(place[0] - skipped);
            in.readFully(bytes);
            in.close();
        } catch (Exception exception) {
            // A failed read gives null, just like an unknown id.
            return null;
        }
        return bytes;
    }

    /**
     * Forgets every entry.
     */
    public static void resetLoader() {
        // keepData and the pack path stay as they were, so a new open is needed before reading
        // again.
        data.clear();
        types.clear();
        numbers.clear();
        texts.clear();
    }

    /**
     * Says whether the next open keeps the entries' bytes in memory.
     */
    public static void setKeepData(boolean keep) {
        keepData = keep;
    }

    /**
     * Gives 0 to n-1.
     */
    public static int nextRandom(int n) {
        // n must be above 0, or Random throws IllegalArgumentException.
        return random.nextInt(n);
    }

    public Image loadImage(int id) {
        byte[] bytes = readResource(id);

        if (bytes == null)
            return null;

        return Image.createImage(bytes, 0, bytes.length);
    }

    public int getSoundType() {
        return lastType;
    }

    public int getInt(int id) {
        Integer n = (Integer) numbers.get(new Integer(id));
        // A missing id gives 0, which cannot be told apart from a stored 0.
        return n == null ? 0 : n.intValue();
    }

    public int getByte(int id) {
        // This does not narrow to a byte, so it gives the same 0 to 65535 as getInt.
        return getInt(id);
    }

    public String getText(int id) {
        return (String) texts.get(new Integer(id));
    }

    /**
     * Reads the saved value name (record 1 of that record store), or null.
     */
    public String getString(String name) {
        try {
            // With create false, a missing store throws, so null means the value was never saved.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // This uses the platform's default charset, the same one setString encodes with.
            String value = new String(rs.getRecord(1));
            rs.closeRecordStore();
            return value;
        } catch (Exception exception) {
            return null;
        }
    }

    public void setString(String name, String value, boolean create) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, create);
            byte[] bytes = value.getBytes();

            // The value always lives in record 1: the first save adds it (record ids start at 1),
            // and later saves overwrite it.
            if (rs.getNumRecords() == 0)
                rs.addRecord(bytes, 0, bytes.length);
            else
                rs.setRecord(1, bytes, 0, bytes.length);

            rs.closeRecordStore();
        } catch (Exception exception) {
            System.out.println("setString: " + exception);
        }
    }

    public boolean isUnlocked(int item) {
        // Only whether the store exists counts; the stored value is never looked at.
        return getString("unlocked" + item) != null;
    }

    public boolean isPurchased(int item) {
        return getString("purchased" + item) != null;
    }

    /**
     * Records the screen; screen 1 stops the game loop and shows the menu, the others the canvas.
     */
    public void setScreen(int screen) {
        currentScreen = screen;

        if (screen == 1) {
            canvas.stopGame();
            Display.getDisplay(this).setCurrent(menu);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void showMenu() {
        setScreen(1);
    }

    public void commandAction(Command c, Displayable d) {
        // The command itself is ignored. Index 0 is Play and any other index is Exit.
        if (menu.getSelectedIndex() == 0) {
            setScreen(0);
            canvas.loadSavedArea();
            canvas.startGame();
        } else {
            // The game loop is stopped before the MIDlet reports itself destroyed.
            destroyApp(true);
            notifyDestroyed();
        }
    }

    public void startApp() {
        // startApp runs again when the app resumes after pauseApp. A canvas that already exists
        // means the pack is read, so a resume only shows the menu.
        if (canvas == null) {
            open(this, "/res.raw");
            canvas = new GameCanvas(this);
            menu = new List("", List.IMPLICIT, new String[] {"Play", "Exit"}, null);
            menu.setCommandListener(this);
            // Screen 7 is not 1, so the canvas is shown while its thread loads.
            setScreen(7);
            canvas.startThread();
        } else {
            showMenu();
        }
    }

    public void pauseApp() {
        canvas.stopGame();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }
}
