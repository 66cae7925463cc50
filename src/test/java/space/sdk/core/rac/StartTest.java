/*
 * Checks that starting the plug-in through PluginRig writes the expected settings to the config
 * file, enables the serial and Redis adapters, registers the hb and freset commands, and records
 * mission_start in Redis. It also checks that an adapter whose port cannot be opened stays
 * disabled.
 */
package space.sdk.core.rac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.sdk.core.SpaceSDK;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.comm.SerialAdapter;
import space.sdk.core.rac.entities.command.CommandHandler;
import space.sdk.core.service.CommService;

class StartTest {
    @BeforeAll
    static void start() throws Exception {
        PluginRig.start();
    }

    @Test
    void startEnablesThePluginWithItsAdaptersAndCommands() throws Exception {
        Properties saved = new Properties();
        // Reads the file named by the config.file system property, the same path ConfigService
        // loads and saves, so these asserts see the settings as they were written.
        try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("config.file")))) {
            saved.load(reader);
        }
        assertEquals("nebula", saved.getProperty("uuid"));
        assertEquals("0", saved.getProperty("force_commander"));
        assertEquals("0", saved.getProperty("commander"));
        assertEquals("/tmp/rac-tty-plugin", saved.getProperty("serial-port"));

        CommService commService = SpaceSDK.inject(CommService.class);
        // getAdapterOfType matches the exact class and gives null when none is registered, so a
        // missing adapter fails here with a NullPointerException.
        assertTrue(commService.getAdapterOfType(SerialAdapter.class).isEnabled());
        assertTrue(commService.getAdapterOfType(RedisAdapter.class).isEnabled());
        assertTrue(SpaceSDK.inject(CommandHandler.class).getCommands().keySet().containsAll(java.util.List.of("hb", "freset")));
        assertTrue(PluginRig.redis.hexists("state", "mission_start"));
    }

    @Test
    void aSerialPortThatCannotOpenLeavesItsAdapterDisabled() {
        // No device exists at this path, so connect() cannot open it.
        SerialAdapter adapter = new SerialAdapter("/tmp/rac-no-such-port");
        try {
            adapter.connect();
            assertFalse(adapter.isEnabled());
        } finally {
            // Takes the adapter out of the shared egressAdapters list in case it was added there,
            // so it does not linger into other tests.
            RACMessageHandler.egressAdapters.remove(adapter);
        }
    }
}
