package space.sdk.core.rac;

/**
 * The constant name is what lands in RacPlugin.lastError, so a rename changes the reported text.
 */
public enum  RacError {
    NO_MSG, // No Error
    LP_D_BAD, // LanderPacket Data Bad
    LP_CHKS_BAD, // LanderPacket Checksums Don't Match
    CMD_D_BAD, // Commanding Data Bad
    CMD_CHKS_BAD, // Commanding Checksums Don't Match
    CMD_404, // Reuested Command Not Valid
    NO_LNDR_MSG_FAIL
}
