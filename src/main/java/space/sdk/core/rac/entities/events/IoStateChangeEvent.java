package space.sdk.core.rac.entities.events;

/**
 * The GPIO lines changed: the role, the USB select and the board.
 */
public class IoStateChangeEvent extends RacEvent<IoStateChangeEvent> {
    private final boolean isCommander;
    public final int usbSel;
    public final int board;

    public IoStateChangeEvent(boolean isCommander, int usbSel, int board) {
        this.isCommander = isCommander;
        this.usbSel = usbSel;
        this.board = board;
    }

    public boolean isCommander() {
        return isCommander;
    }
}
