// Stand-in for the SpaceSDK host, which is not available: settings kept in a properties file, the path from the
// system property config.file (default config.properties in the working folder).
package space.sdk.core.service;

import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

@Singleton
public class ConfigService {
    private final Path file = Paths.get(System.getProperty("config.file", "config.properties"));
    private final Properties properties = new Properties();

    public ConfigService() {
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Sets the key only when it is missing. */
    public ConfigService setup(String key, String value) {
        properties.putIfAbsent(key, value);
        return this;
    }

    public void save() {
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getValue(String key) {
        return properties.getProperty(key);
    }

    public String getValue(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
