/*
 * Loads the shipped /res.raw through the started MIDlet to check lookup by id, the type
 * readResource records, the split between data, number and text entries, and saved values in
 * record stores. The tests call the static loader directly, and resetLoader empties the tables
 * every caller shares.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pack's rules and the saved values, on the shipped /res.raw. */
public class ResourceLoaderTest extends GameTestBase {

    @Test
    public void entriesComeByIdWithTheirTypeAndNumbersStandApart() {
        // Entry 0x34 is a PNG: its first byte is 0x89, its type is 0, and it decodes 64 pixels
        // wide.
        byte[] png = ResourceLoader.readResource(0x34);
        assertEquals((byte) 0x89, png[0]);
        assertEquals(0, midlet.getSoundType());
        assertEquals(64, midlet.loadImage(0x34).getWidth());

        assertNotNull(ResourceLoader.readResource(160));
        assertEquals(4, midlet.getSoundType());
        // Id 160 is both a WAV data entry and the number 8, since numbers have a table of their
        // own. 65530 shows that numbers are read unsigned.
        assertEquals(8, midlet.getInt(160));
        assertEquals(65530, midlet.getInt(5000));
        assertEquals(-6, game.softKeyCodes[0]);
        assertEquals(midlet.getInt(13), midlet.getByte(13));
        assertTrue(midlet.getText(211).startsWith("STAGE 1"));

        // Absent ids give null, and after a reset, numbers read 0.
        assertNull(ResourceLoader.readResource(1));
        assertNull(midlet.loadImage(1));
        ResourceLoader.resetLoader();
        assertNull(ResourceLoader.readResource(0x34));
        assertEquals(0, midlet.getInt(160));
    }

    @Test
    public void aPackOpenedWithoutKeepingReadsTheSameBytesFromTheFile() {
        ResourceLoader.resetLoader();
        ResourceLoader.setKeepData(true);
        ResourceLoader.open(midlet, "/res.raw");
        byte[] first = ResourceLoader.readResource(0);
        byte[] last = ResourceLoader.readResource(0xa6);

        ResourceLoader.resetLoader();
        // With keepData false only {offset, length} is stored, so the same bytes are read again by
        // skipping to the offset in a fresh stream.
        ResourceLoader.setKeepData(false);
        ResourceLoader.open(midlet, "/res.raw");
        assertArrayEquals(first, ResourceLoader.readResource(0));
        assertArrayEquals(last, ResourceLoader.readResource(0xa6));
        assertEquals(4, midlet.getSoundType());
        assertEquals(16, midlet.getInt(163));
    }

    @Test
    public void savedValuesAreKeptAndTheGateStaysShutWithoutAPurchase() {
        assertNull(midlet.getString("area"));
        // A second setString overwrites record 1 instead of adding one, so the last value is read
        // back.
        midlet.setString("area", "4", true);
        midlet.setString("area", "7", true);
        assertEquals("7", midlet.getString("area"));

        assertFalse(midlet.isUnlocked(1));
        assertFalse(midlet.isPurchased(1));
        midlet.setString("purchased1", "1", true);
        assertTrue(midlet.isPurchased(1));
        assertFalse(midlet.isUnlocked(1));
        assertFalse(midlet.isPurchased(2));
    }
}
