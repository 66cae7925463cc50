/*
 * Scans a configurable download directory for raw pictures and limits them per location through a
 * Redis hash. Accepted pictures are converted and moved into a queue directory. It also keeps
 * in-memory picture payloads split into fixed-size chunks keyed by picture id: loadPicture fills
 * them, getPart frames one chunk for sending, and flushPicture drops them. init replaces the
 * default download directory with the configured value.
 */
package space.sdk.core.rac.service;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.PictureHandler;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;
import space.sdk.core.service.LogServiceOld;
import space.sdk.core.service.Service;
import space.sdk.core.utils.BufferUtil;
import space.sdk.core.utils.CliUtil;

@Singleton
public class PictureService implements Service {
	/**
	 * Chunks per picture id, filled by loadPicture; the list index is the sequence id that getPart
	 * reads.
	 */
	public ConcurrentHashMap<Short, ArrayList<byte[]>> parts = new ConcurrentHashMap<>();
	private String downloadLocation = "/opt/nebula/camera/download";

	@Override
	public void init() {
		System.out.println("--- Picture Service");
		// setup seeds the key with the default first, so the value read back is either the
		// configured directory or the default.
		SpaceSDK.<ConfigService>inject(ConfigService.class).setup("download_dir", downloadLocation);
		downloadLocation = SpaceSDK.<ConfigService>inject(ConfigService.class).getValue("download_dir");
	}

	public void sync() {
		try {
			RedisAdapter redis = SpaceSDK.<CommService>inject(CommService.class).getAdapterOfType(RedisAdapter.class);
			// Only group 5 (one letter A to D) and group 7 (six digits) form the location key; for
			// "0000000000A00123456.raw" the key is "A.123456".
			String REGEX = "^([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([ABCD])([0-9]{2})([0-9]{6})";
			Pattern pattern = Pattern.compile(REGEX);
			File dir = new File("/var/nebula/pictures");
			if (!dir.exists()) {
				try {
					CliUtil.exec("mkdir -p /var/nebula/pictures");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			for (File file : getAllFiles()) {
				String[] split = file.getName().split("\\.");
				// Only .raw files are handled. The extension is the text between the first and
				// second dot; a name without a dot has none.
				if (split.length < 2 || !split[1].equalsIgnoreCase("raw")) {
					continue;
				}
				Matcher matcher = pattern.matcher(file.getName());
				// The ^ anchor makes find match only at the start of the name; trailing text after
				// the 19 matched characters is allowed.
				if (matcher.find()) {
					//Skips pictures of a location already sent within the last 16 hours
					StringBuilder sb = new StringBuilder();
					sb.append(matcher.group(5)).append(".").append(matcher.group(7));
					boolean canProcess = false;
					if (!redis.getJedisInstance().sync().hexists("pic", sb.toString())) {
						canProcess = true;
					} else {
						String timeString = redis.getJedisInstance().sync().hget("pic", sb.toString());
						// The stored value is the millisecond timestamp written below; a
						// non-numeric value throws, and the outer catch ends this sync pass.
						long time = Long.parseLong(timeString);
						long diff = System.currentTimeMillis() - time;
						long hours = TimeUnit.MILLISECONDS.toHours(diff);
						// toHours truncates, so a picture last sent 15 h 59 m ago counts as 15 and
						// is skipped and deleted, while 16 h 0 m is processed.
						if (hours >= 16L) {
							canProcess = true;
						}
					}
					if (canProcess) {
						System.out.println("Picture allowed... " + sb.toString());
						// The timestamp is recorded before conversion, so a failed conversion
						// still blocks that location for the full window.
						redis.getJedisInstance().sync().hset("pic", sb.toString(), String.valueOf(System.currentTimeMillis()));
						File newFile = PictureHandler.copyToTmpAndConvert(file);
						if (newFile != null) {
							try {
								CliUtil.exec("mv " + newFile.getPath() + " /var/nebula/data/queue/.");
								// The original is handed off only if the shell move did not throw.
								PictureHandler.handleOrginFile(file);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						System.out.println("Picture for this location already downlinked... skipping.");
						file.delete();
					}
				} else {
					System.out.println(file.getName() + " does not match the REGEX... skipping.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int countTotal() {
		return getAllFiles().length;
	}

	public File[] getAllFiles() {
		File file = new File(downloadLocation);
		// Returns an empty array rather than null when the directory is missing, unreadable or
		// empty.
		if (file.exists() && file.listFiles() != null && file.listFiles().length > 0) {
			return file.listFiles();
		}
		return new File[0];
	}

	public File[] getAllPNGFiles() {
		File file = new File("/var/nebula/pictures");
		if (file.exists() && file.listFiles() != null && file.listFiles().length > 0) {
			return file.listFiles();
		}
		return new File[0];
	}

	public byte[] getPart(short picId, short seqId) {
		if (parts.containsKey(picId)) {
			// The frame is three shorts (picture id, total part count, sequence id) followed by
			// the chunk, so a 1256-byte chunk gives 1262 bytes. An unknown picId returns null, and
			// an out-of-range seqId throws from ArrayList.get.
			ByteBuffer buffer = ByteBuffer.allocate(parts.get(picId).get(seqId).length + 2 + 2 + 2);
			buffer.putShort(picId);
			buffer.putShort((short) parts.get(picId).size());
			buffer.putShort(seqId);
			BufferUtil.push(buffer, parts.get(picId).get(seqId));
			return buffer.array();
		}
		return null;
	}

	public void loadPicture(short picId, byte[] data) {
		int size = 1256;
		// Example: 3000 bytes gives ceil(2.39) = 3 chunks of 1256, 1256 and 488 bytes; empty data
		// gives no chunks.
		int count = (int) Math.ceil((double) data.length / size);
		ArrayList<byte[]> pictureParts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int lastIndex = (i * size) + size;
			if (lastIndex >= data.length) {
				lastIndex = data.length;
			}
			pictureParts.add(Arrays.copyOfRange(data, i * size, lastIndex));
		}
		// Replaces any parts already stored for the same id.
		parts.put(picId, pictureParts);
	}

	public void flushPicture(short picId) {
		parts.remove(picId);
	}

	public File getFileFromName(String name) {
		// Returns null when no such file exists in the download directory.
		File file = new File(downloadLocation + '/' + name);
		if (file.exists()) {
			return file;
		}
		return null;
	}

	@Override
	public LogServiceOld getLogger() {
		return null;
	}

	@Override
	public String getName() {
		return "Picture";
	}

	@Override
	public void register(Object obj) {

	}
}
