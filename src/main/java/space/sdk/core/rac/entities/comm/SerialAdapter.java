/*
 * Opens the named serial port and, if that works, starts a daemon thread. The thread reads frames
 * that begin with a type byte and passes each one to RACMessageHandler.handleBinaryMessage, while
 * write sends raw bytes out on the same port. The enabled flag is shared by connect, disconnect
 * and the reader loop. read, write and disconnect all need a port that connect has set.
 */
package space.sdk.core.rac.entities.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;

import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.entities.serial.SerialCommand;

/**
 * The RS-422 link to the lander. A reader cuts frames by their type byte (0xF0 a state message,
 * 0xA5 a command; any other byte goes on alone) and hands each to RACMessageHandler.
 */
public class SerialAdapter extends CommAdapter {
    private final String portName;
    private SerialPort port;

    public SerialAdapter(String portName) {
        this.portName = portName;
        RACMessageHandler.egressAdapters.add(this);
    }

    public void connect() {
        try {
            port = SerialPort.getCommPort(portName);
        } catch (Exception e) {
            port = null;
        }
        // If getCommPort throws or openPort fails, the adapter stays disabled and no reader thread
        // starts.
        if (port == null || !port.openPort()) {
            System.err.println("!!! Unable to open serial port " + portName + ", serial adapter disabled.");
            return;
        }
        // Blocking reads with zero timeouts let the reader wait indefinitely for the next byte.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
        setEnabled(true);
        Thread reader = new Thread(this::read, "serial-reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void disconnect() {
        setEnabled(false);
        port.closePort();
    }

    public void read() {
        DataInputStream in = new DataInputStream(port.getInputStream());
        while (isEnabled()) {
            try {
                int type = in.readUnsignedByte();
                // Example: 0xF0 reads a frame the size of a LanderStateMsg and 0xA5 one the size
                // of a SerialCommand. Any other byte is a one-byte frame, so readFully asks for
                // zero more bytes.
                int size = type == 0xF0 ? new LanderStateMsg().getSize() : type == 0xA5 ? new SerialCommand().getSize() : 1;
                byte[] frame = new byte[size];
                frame[0] = (byte) type;
                in.readFully(frame, 1, size - 1);
                RACMessageHandler.handleBinaryMessage(ByteBuffer.wrap(frame));
            } catch (EOFException e) {
                System.err.println("!!! Serial link " + portName + " closed.");
                setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void write(byte[] message) {
        port.writeBytes(message, message.length);
    }
}
