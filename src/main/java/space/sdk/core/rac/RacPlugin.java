/*
 * Starts the RAC plugin: it reads board pins, fills in config defaults, registers the serial and
 * Redis adapters and the message handler, then initializes the health, command, mission and
 * picture services. Its static fields hold node-wide state, such as the commander role and the
 * last lander message, which other classes read and write directly. setErrorMsg keeps the last
 * error as a fixed 64-byte buffer.
 */
package space.sdk.core.rac;

import com.google.inject.Inject;

import java.nio.charset.StandardCharsets;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.plugin.SpacePlugin;
import space.sdk.core.rac.entities.comm.RedisAdapter;
import space.sdk.core.rac.entities.comm.SerialAdapter;
import space.sdk.core.rac.entities.command.CommandHandler;
import space.sdk.core.rac.entities.health.HealthService;
import space.sdk.core.rac.entities.mission.MissionService;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.service.PictureService;
import space.sdk.core.service.CommService;
import space.sdk.core.service.ConfigService;
import space.sdk.core.utils.GPIOUtil;

public class RacPlugin extends SpacePlugin {

    public static String uuid;

    public static LanderStateMsg lastLanderStateMsg = null;
    public static long lastMsgRecivedFromLander = 0;
    public static boolean isCommander = false;
    public static int board = -1;
    public static int usbSel = -1;
    public static int queueSize = 0;

    public static boolean forceCommander = false;

    /**
     * Always 64 bytes, replaced by setErrorMsg; bytes past the message stay zero.
     */
    public static byte[] lastError = new byte[64];

    @Inject
    private ConfigService configService;

    @Inject
    private CommService commService;

    @Override
    public void onEnable() {
        // The commander role starts from a GPIO input; config overrides it below when
        // force_commander is "1".
        isCommander = GPIOUtil.gpioIntValue(20) == 1;
        usbSel = GPIOUtil.gpioIntValue(89);
        board = GPIOUtil.gpioIntValue(60);

        setLastError(RacError.NO_MSG);

        System.out.println("Setting up RAC Config Values.");

        // Defaults are set up and saved before any value is read back below.
        configService.setup("uuid", "nebula")
                .setup("serial-port", "/dev/ttyS1")
                .setup("commander", "0")
                .setup("force_commander", "0")
                .save();

        uuid = configService.getValue("uuid");

        System.out.println("Node UUID: " + uuid);

        forceCommander = configService.getValue("force_commander").equalsIgnoreCase("1");

        // With force_commander "1", a commander value of "1" makes this node commander and any
        // other value clears the GPIO-derived role.
        if(forceCommander){
            isCommander = configService.getValue("commander").equalsIgnoreCase("1");
        }

        System.out.println("Loading Serial Adapter...");
        commService.register(new SerialAdapter(configService.getValue("serial-port")), true);
        System.out.println("Loading REDIS Adapter...");
        commService.register(new RedisAdapter(), true);

        System.out.println("Loading RACMessageHandler");
        commService.registerHandler(new RACMessageHandler());

        System.out.println("Starting Health Service...");
        HealthService healthService = SpaceSDK.getInstance().getInjector().getInstance(HealthService.class);
        healthService.init();
        SpaceSDK.inject(CommandHandler.class).init();
        SpaceSDK.inject(MissionService.class).init();
        SpaceSDK.inject(PictureService.class).init();
    }

    @Override
    public void onDisable() {

    }

    public static void setLastError(RacError error){
        setErrorMsg(error.name());
    }

    public static void setErrorMsg(String message){
        // The message's UTF-8 bytes are copied into a fresh zeroed 64-byte array, so longer
        // messages are cut at 64 bytes and shorter ones are zero-padded; for example, "CMD_404"
        // fills 7 bytes and leaves 57 zeros.
        byte[] newMessage = new byte[64];
        byte[] messageByte = message.getBytes(StandardCharsets.UTF_8);

        for(int i = 0; i < newMessage.length; i++){
            if(messageByte.length > i)
                newMessage[i] = messageByte[i];
        }

        lastError = newMessage;
    }
}
