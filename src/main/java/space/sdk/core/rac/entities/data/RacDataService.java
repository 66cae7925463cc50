package space.sdk.core.rac.entities.data;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.rac.RacPlugin;
import space.sdk.core.rac.service.PictureService;

/**
 * Writes data files, queues them, and sends the queue down to the lander one part a call, oldest
 * file first, in the parts PictureService cuts.
 */
@Singleton
public class RacDataService {
    private static final Path DATA_DIR = Paths.get("/var/nebula/data");
    private static final Path QUEUE_DIR = DATA_DIR.resolve("queue");

    private File sending = null;
    private short picId = 0;
    private short seqId = 0;

    public void writeData(String tag, byte[] data) throws IOException {
        Files.createDirectories(DATA_DIR);
        Files.write(DATA_DIR.resolve(tag), data);
    }

    /** Moves the file into the queue. */
    public void close(String tag) throws IOException {
        Files.createDirectories(QUEUE_DIR);
        Files.move(DATA_DIR.resolve(tag), QUEUE_DIR.resolve(tag));
        queued();
    }

    /** Sends the next part of the oldest queued file; after its last part the file leaves the queue. */
    public void downlinkChunk() throws IOException {
        PictureService pictureService = SpaceSDK.inject(PictureService.class);
        if (sending == null) {
            File[] files = queued();
            if (files.length == 0) {
                return;
            }
            sending = files[0];
            picId++;
            seqId = 0;
            pictureService.loadPicture(picId, Files.readAllBytes(sending.toPath()));
        }
        int total = pictureService.parts.get(picId).size();
        if (seqId < total) {
            RACMessageHandler.routeMessageOut(pictureService.getPart(picId, seqId++));
        }
        if (seqId >= total) {
            sending.delete();
            pictureService.flushPicture(picId);
            sending = null;
            queued();
        }
    }

    /** The queued files, oldest first; keeps RacPlugin.queueSize at their number. */
    private File[] queued() {
        File[] files = QUEUE_DIR.toFile().listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        RacPlugin.queueSize = files.length;
        return files;
    }
}
