/*
 * Tests picture handling in the running plug-in. SyncPictures turns raw files in the download
 * folder into PNGs in the queue, the RACPictureReadyEvent fallback converts directly, and
 * PictureService handles lookups and gzip. raw writes synthetic pictures, and assertPng checks
 * each PNG pixel by pixel against its source.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static space.sdk.core.rac.PluginRig.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.events.RACPictureReadyEvent;
import space.sdk.core.rac.service.PictureService;
import space.sdk.core.rac.tasks.SyncPictures;

class PicturesTest {
    @BeforeAll
    static void start() throws Exception {
        PluginRig.start();
    }

    /** A raw picture: three little-endian ints (0, width, height), then RGB bytes. */
    private static Path raw(Path file, int width, int height) throws Exception {
        // The file has 12 header bytes, then 3 per pixel. Each data byte is its own buffer
        // position cut to a byte, so the pixels are deterministic. Example: 8×4 gives 12 + 96 =
        // 108 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(12 + width * height * 3).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putInt(0).putInt(width).putInt(height);
        while (bytes.hasRemaining()) {
            bytes.put((byte) bytes.position());
        }
        return Files.write(file, bytes.array());
    }

    /** The PNG has the raw picture's width, height and, at each place, its RGB pixel. */
    private static void assertPng(Path png, byte[] raw) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(bytes.getInt(4), image.getWidth());
        assertEquals(bytes.getInt(8), image.getHeight());
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        int[] expected = new int[pixels.length];
        bytes.position(12);
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off because only RGB is compared. The expected pixel packs the raw
            // bytes as R, G, B.
            pixels[i] &= 0xFFFFFF;
            expected[i] = (bytes.get() & 0xFF) << 16 | (bytes.get() & 0xFF) << 8 | bytes.get() & 0xFF;
        }
        assertArrayEquals(expected, pixels, "pixels of " + png);
    }

    @Test
    void syncConvertsNewLocationsAndSkipsRepeatsAndOtherNames() throws Exception {
        RacPlugin.isCommander = true;
        // Old files are deleted and the "pic" hash is cleared so that earlier runs cannot count as
        // repeats.
        for (File old : DOWNLOAD.toFile().listFiles()) {
            old.delete();
        }
        redis.del("pic");
        // The two dated .raw names are expected to be converted. holiday.raw, the .txt and the
        // folder must be left in place.
        Path first = raw(DOWNLOAD.resolve("2026121712B01123456.raw"), 8, 4);
        Path second = raw(DOWNLOAD.resolve("2026121712C01654321.raw"), 6, 2);
        Path offPattern = raw(DOWNLOAD.resolve("holiday.raw"), 2, 2);
        Path otherExtension = raw(DOWNLOAD.resolve("2026121712D01111111.txt"), 2, 2);
        Path noDot = Files.createDirectories(DOWNLOAD.resolve("thumbs"));
        // Adds 2×2 pattern pictures until one is listed after the "thumbs" folder. Sync must then
        // step past a folder entry to reach that picture.
        for (int i = 0; !aPictureIsListedAfter(noDot); i++) {
            raw(DOWNLOAD.resolve("2026121712A0100000" + i + ".raw"), 2, 2);
        }

        byte[] firstRaw = Files.readAllBytes(first);
        byte[] secondRaw = Files.readAllBytes(second);

        new SyncPictures().run();
        assertPng(QUEUE.resolve("2026121712B01123456.png"), firstRaw);
        assertPng(QUEUE.resolve("2026121712C01654321.png"), secondRaw);
        assertFalse(Files.exists(first) || Files.exists(second));
        assertEquals(3, DOWNLOAD.toFile().list().length, "left: holiday.raw, the .txt and thumbs, a folder without a dot");
        // The "pic" hash is expected to gain one field for each converted picture.
        assertTrue(redis.hexists("pic", "B.123456") && redis.hexists("pic", "C.654321"));
        assertTrue(Files.exists(offPattern) && Files.exists(otherExtension));

        // This picture has the same letter and number as the first one under a new timestamp. Sync
        // is expected to delete it without making a PNG.
        Path repeat = raw(DOWNLOAD.resolve("2026121713B01123456.raw"), 8, 4);
        new SyncPictures().run();
        assertFalse(Files.exists(repeat));
        assertFalse(Files.exists(QUEUE.resolve("2026121713B01123456.png")));
    }

    /** Whether sync lists a picture that it takes after the entry. */
    private static boolean aPictureIsListedAfter(Path entry) {
        List<String> names = Arrays.asList(DOWNLOAD.toFile().list());
        // Searches only the entries from the given one onward, in the order File.list returns
        // them.
        return names.subList(names.indexOf(entry.getFileName().toString()), names.size()).stream()
                .anyMatch(name -> name.startsWith("2026121712") && name.endsWith(".raw"));
    }

    @Test
    void theFallbackConvertsAPictureNoListenerTook() throws Exception {
        // A full 2592×1944 picture goes in its own folder. fallback() is called directly and is
        // expected to produce a PNG and remove the raw file.
        Path picture = raw(Files.createDirectories(Path.of("target", "fallback")).resolve("cam.raw"), 2592, 1944);
        byte[] pictureRaw = Files.readAllBytes(picture);
        RACPictureReadyEvent event = new RACPictureReadyEvent(picture.toFile()).fallback();
        assertPng(event.getGeneratedFile().toPath(), pictureRaw);
        assertFalse(Files.exists(picture));
    }

    @Test
    void pictureServiceFindsFilesAndPartsAndGzipRoundTrips() throws Exception {
        PictureService pictures = SpaceSDK.inject(PictureService.class);
        raw(DOWNLOAD.resolve("lookup.raw"), 1, 1);
        assertEquals(DOWNLOAD.resolve("lookup.raw").toFile(), pictures.getFileFromName("lookup.raw"));
        assertNull(pictures.getFileFromName("missing.raw"));
        // countTotal must equal every entry listFiles returns, which includes the thumbs folder.
        assertEquals(DOWNLOAD.toFile().listFiles().length, pictures.countTotal());
        // An unknown picture id is expected to give null rather than throw.
        assertNull(pictures.getPart((short) 999, (short) 0));

        byte[] data = "picture part".getBytes();
        byte[] zipped = PictureHandler.gzip(data);
        assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes());
    }
}
