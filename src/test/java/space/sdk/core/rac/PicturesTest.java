package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static space.sdk.core.rac.PluginRig.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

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
        ByteBuffer bytes = ByteBuffer.allocate(12 + width * height * 3).order(ByteOrder.LITTLE_ENDIAN);
        bytes.putInt(0).putInt(width).putInt(height);
        while (bytes.hasRemaining()) {
            bytes.put((byte) bytes.position());
        }
        return Files.write(file, bytes.array());
    }

    /** Width and height from a PNG's IHDR. */
    private static void assertPng(Path png, int width, int height) throws Exception {
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(png));
        assertEquals(0x89504E47, bytes.getInt(0));
        assertEquals(width, bytes.getInt(16));
        assertEquals(height, bytes.getInt(20));
    }

    @Test
    void syncConvertsNewLocationsAndSkipsRepeatsAndOtherNames() throws Exception {
        RacPlugin.isCommander = true;
        for (File old : DOWNLOAD.toFile().listFiles()) {
            old.delete();
        }
        redis.del("pic");
        Path first = raw(DOWNLOAD.resolve("2026121712B01123456.raw"), 8, 4);
        Path second = raw(DOWNLOAD.resolve("2026121712C01654321.raw"), 6, 2);
        Path offPattern = raw(DOWNLOAD.resolve("holiday.raw"), 2, 2);
        Path otherExtension = raw(DOWNLOAD.resolve("2026121712D01111111.txt"), 2, 2);

        new SyncPictures().run();
        assertPng(QUEUE.resolve("2026121712B01123456.png"), 8, 4);
        assertPng(QUEUE.resolve("2026121712C01654321.png"), 6, 2);
        assertFalse(Files.exists(first) || Files.exists(second));
        assertTrue(redis.hexists("pic", "B.123456") && redis.hexists("pic", "C.654321"));
        assertTrue(Files.exists(offPattern) && Files.exists(otherExtension));

        Path repeat = raw(DOWNLOAD.resolve("2026121713B01123456.raw"), 8, 4);
        new SyncPictures().run();
        assertFalse(Files.exists(repeat));
        assertFalse(Files.exists(QUEUE.resolve("2026121713B01123456.png")));
    }

    @Test
    void theFallbackConvertsAPictureNoListenerTook() throws Exception {
        Path picture = raw(Files.createDirectories(Path.of("target", "fallback")).resolve("cam.raw"), 2592, 1944);
        RACPictureReadyEvent event = new RACPictureReadyEvent(picture.toFile()).fallback();
        assertPng(event.getGeneratedFile().toPath(), 2592, 1944);
        assertFalse(Files.exists(picture));
    }

    @Test
    void pictureServiceFindsFilesAndPartsAndGzipRoundTrips() throws Exception {
        PictureService pictures = SpaceSDK.inject(PictureService.class);
        raw(DOWNLOAD.resolve("lookup.raw"), 1, 1);
        assertEquals(DOWNLOAD.resolve("lookup.raw").toFile(), pictures.getFileFromName("lookup.raw"));
        assertNull(pictures.getFileFromName("missing.raw"));
        assertEquals(DOWNLOAD.toFile().listFiles().length, pictures.countTotal());
        assertNull(pictures.getPart((short) 999, (short) 0));

        byte[] data = "picture part".getBytes();
        byte[] zipped = PictureHandler.gzip(data);
        assertArrayEquals(data, new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes());
    }
}
