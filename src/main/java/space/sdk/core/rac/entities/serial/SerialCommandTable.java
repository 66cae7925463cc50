/*
 * Maps each serial command to a one-byte id, a command name and a route target, which is either
 * null or "py". Two static lookups find a constant by id or by name and return null when nothing
 * matches. getLabel formats the name and id for display.
 */
package space.sdk.core.rac.entities.serial;

import fr.devnied.bitlib.BytesUtils;

public enum SerialCommandTable {
    
    FRESET(null,     (byte) 0x01, "freset"),
    PING(null,       (byte) 0x00, "ping"),
    REBOOT(null,     (byte) 0xA1, "reboot"),
    RESET("py",        (byte) 0xA2, "RESET"),
    POWERCYCLE("py",        (byte) 0xA4, "PWRDOWN"),
    OPENCOVER("py",        (byte) 0x31, "OPENCOVER"); 
    
    /**
     * getValue widens the stored byte with sign extension, and == widens commandId the same way,
     * so codes above 0x7F still match: REBOOT's 0xA1 is -95 on both sides.
     */
    public static SerialCommandTable getCommandFromShort(byte commandId){
        for (SerialCommandTable serialCommandTable : SerialCommandTable.values()) {
            if (serialCommandTable.getValue() == commandId){
                return serialCommandTable;
            }
        }
        return null;
    }
    
    /**
     * Matching ignores case, so "PING" finds PING; a null argument matches nothing and yields
     * null.
     */
    public static SerialCommandTable getShortFromCommand(String command){
        for (SerialCommandTable serialCommandTable : SerialCommandTable.values()) {
            if (serialCommandTable.getName().equalsIgnoreCase(command)){
                return serialCommandTable;
            }
        }
        return null;
    }
    
    private byte value;
    private String name;
    /**
     * Stays empty for every listed constant, because a call with three arguments makes Java pick
     * the fixed-arity constructor.
     */
    private String[] argKeys = new String[0];
    private String routeTo;

    private SerialCommandTable(String routeTo, byte shortCommand, String commandName) {
        this.routeTo = routeTo;
        this.value = shortCommand;
        this.name = commandName;
    }

    private SerialCommandTable(String routeTo, byte shortCommand, String commandName, String... args) {
        this.routeTo = routeTo;
        this.value = shortCommand;
        this.name = commandName;
        this.argKeys = args;
    }

    /**
     * @return the value
     */
    public short getValue() {
        return (short) value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(byte value) {
        // The setters change the enum constant itself, which is shared across the whole process,
        // so a new value or name also changes what both lookups match.
        this.value = value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the argKeys
     */
    public String[] getArgKeys() {
        return argKeys;
    }

    /**
     * @return the routeTo
     */
    public String getRouteTo() {
        return routeTo;
    }
    
    public String getLabel(){
        // Casting back to byte restores the original code before hex conversion, so REBOOT gives
        // "reboot [0x" followed by BytesUtils' hex text for 0xA1 and a closing bracket.
        return getName() + " [0x" + BytesUtils.bytesToString(new byte[]{(byte)getValue()}) + "]";
    }

}
