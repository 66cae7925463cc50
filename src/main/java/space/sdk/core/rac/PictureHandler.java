/*
 * Turns raw picture files into PNGs by running external tools, and can also gzip a byte array in
 * memory. copyToTmpAndConvert copies a file into /tmp/nebula and fires a RACPictureReadyEvent on
 * the copy. The listener for that event calls convertToPng and stores the PNG on the event, which
 * copyToTmpAndConvert then returns. convertToPng chains rawtoppm and gm convert through run, which
 * starts each process and returns its captured text output.
 */
package space.sdk.core.rac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import space.sdk.core.rac.events.RACPictureReadyEvent;
import space.sdk.core.utils.CliUtil;

public class PictureHandler {
    /**
     * Closing the GZIP stream before toByteArray is what flushes the remaining compressed data and
     * writes the gzip trailer; reading the buffer earlier would give an incomplete stream.
     */
    public static byte[] gzip(byte[] src) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(src);
        gzip.close();
        return out.toByteArray();
    }

    /**
     * Runs rawtoppm with the words of convertString and then the source path, writing stdout to
     * name.ppm, then converts that to name.png with gm. For "-headerskip 12 640 480" the first
     * command is rawtoppm -headerskip 12 640 480 followed by the source path.
     */
    public static File convertToPng(String dir, String name, File src, String convertString) throws IOException {
        List<String> rawtoppm = new ArrayList<String>();
        rawtoppm.add("rawtoppm");
        for (String arg : convertString.trim().split("\\s+")) {
            if (!arg.isEmpty()) {
                rawtoppm.add(arg);
            }
        }
        rawtoppm.add(src.getPath());
        // Each tool's captured text is printed, and its exit code is not checked, so the steps
        // below still delete files and return the PNG path after a tool fails.
        System.out.println(run(new File(dir + "/" + name + ".ppm"), rawtoppm.toArray(new String[0])));
        System.out.println(run(null, "gm", "convert", dir + "/" + name + ".ppm", dir + "/" + name + ".png"));

        File ppm = new File(dir + "/" + name + ".ppm");

        if(ppm.exists()) {
            ppm.delete();
        }

        // The raw source is removed as well, so the caller keeps only the PNG path returned below.
        src.delete();

        return new File(dir + "/" + name + ".png");
    }

    /**
     * With an output file, stdout goes to that file and stderr is collected and returned; without
     * one, stderr is merged into stdout and the combined text is returned.
     */
    private static String run(File output, String... command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (output != null) {
            builder.redirectOutput(output);
        } else {
            builder.redirectErrorStream(true);
        }
        Process process = builder.start();
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (InputStream in = output != null ? process.getErrorStream() : process.getInputStream()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                result.write(chunk, 0, n);
            }
        }
        // The stream is read to its end before waiting, which keeps the child from blocking on a
        // full pipe.
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return result.toString();
    }

    public static void handleOrginFile(File file){
        file.delete();
    }

    public static File copyToTmpAndConvert(File file){
        if(!new File("/tmp/nebula").exists()){
            try {
                CliUtil.exec("mkdir -p /tmp/nebula");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File newFile = new File("/tmp/nebula/" + file.getName());
        try {
            // A file of the same name already in /tmp/nebula is reused as is rather than
            // overwritten.
            if(!newFile.exists()) {
                Files.copy(file.toPath(), newFile.toPath());
            }
            RACPictureReadyEvent event = (RACPictureReadyEvent) new RACPictureReadyEvent(newFile).call();
            return event.getGeneratedFile();
        } catch (IOException e) {
            // On a copy or conversion error the temporary copy is deleted and null is returned;
            // the input file itself is left in place.
            handleOrginFile(newFile);
            e.printStackTrace();
        }
        return null;
    }

}
