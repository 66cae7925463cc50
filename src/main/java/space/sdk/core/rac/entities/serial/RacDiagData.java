/*
 * Describes a big-endian diagnostic record whose annotated fields hold command counters, mode
 * bytes, a time value, raw and converted sensor readings, on/off flags and a 64-byte message. The
 * no-argument constructor leaves every field at its declared default. The boolean constructor
 * pulls the sensor readings for the "py" entry from HealthService. When that entry exists in the
 * health map, it also turns the entry's JSON booleans and strings into 1 or 0 flag bytes. Neither
 * constructor sets the counters, the mode bytes, time, pings or msg, so the caller must assign
 * them.
 */
package space.sdk.core.rac.entities.serial;

import com.google.gson.JsonObject;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.strut.ByteOrder;
import space.sdk.core.entities.strut.Strut;
import space.sdk.core.entities.strut.StrutElement;
import space.sdk.core.entities.strut.StrutInterface;
import space.sdk.core.rac.entities.health.HealthService;

@Strut(byteOrder = ByteOrder.BIG)
public class RacDiagData extends StrutInterface<RacDiagData> {

    /**
     * Constant head value of the record; neither constructor changes it, so every record starts
     * with the same two bytes.
     */
    @StrutElement
    public short start = (short) 0x5555;

    /**
     * The fields from here through pings are left at zero by both constructors and must be set by
     * the caller.
     */
    @StrutElement
    public int commandsRecived = 0;

    @StrutElement
    public int acks = 0;

    @StrutElement
    public int nacks = 0;

    @StrutElement
    public int queueSize = 0;

    @StrutElement
    public byte highPowerMode = 0;
    
    @StrutElement
    public byte missionPhase = 0;
    
    @StrutElement
    public long time = 0;

    @StrutElement
    public int pings = 0;

    /**
     * Readings come in pairs, an int raw value and a float converted value. Both are copied from
     * the health data, and neither is computed from the other here.
     */
    @StrutElement
    public int in28_curr_raw = 0;

    @StrutElement
    public int volt_5_ab1_raw = 0;

    @StrutElement
    public int volt_5_ab2_raw = 0;

    @StrutElement
    public float in28_curr = 0;

    @StrutElement
    public int in28_volt_raw = 0;

    @StrutElement
    public float in28_volt = 0;

    @StrutElement
    public float volt_5_ab1 = 0;

    @StrutElement
    public float volt_5_ab2 = 0;

    @StrutElement
    public int temp2_raw = 0;

    @StrutElement
    public float temp2 = 0;

    @StrutElement
    public int temp1_raw = 0;

    @StrutElement
    public float temp1 = 0;

    @StrutElement
    public int temp_upper_camera_raw = 0;

    @StrutElement
    public float temp_upper_camera = 0;

    @StrutElement
    public int temp_base_plate_raw = 0;

    @StrutElement
    public float temp_base_plate = 0;

    @StrutElement
    public int temp_B_wheel_raw = 0;

    @StrutElement
    public float temp_B_wheel = 0;

    @StrutElement
    public int temp_a_wheel_raw = 0;

    @StrutElement
    public float temp_a_wheel = 0;

    @StrutElement
    public int temp_lower_camera_raw = 0;

    @StrutElement
    public float temp_lower_camera = 0;

    @StrutElement
    public int UV_raw = 0;

    @StrutElement
    public float UV = 0;

    @StrutElement
    public int IR_raw = 0;

    @StrutElement
    public float IR = 0;

    /**
     * The flag bytes below hold 1 or 0 and stay 0 unless the health map contains a "py" entry.
     */
    @StrutElement
    public byte BB1_OE = 0;

    @StrutElement
    public byte BB2_OE = 0;

    @StrutElement
    public byte upper_light = 0;

    @StrutElement
    public byte lower_light = 0;

    @StrutElement
    public byte camera_0 = 0;

    @StrutElement
    public byte camera_1 = 0;

    @StrutElement
    public byte camera_2 = 0;

    @StrutElement
    public byte camera_3 = 0;

    @StrutElement
    public int sample_a = 0;

    @StrutElement
    public int sample_b = 0;

    @StrutElement
    public byte cover = 0;

    @StrutElement
    public byte mtr_pwr_enable = 0;

    @StrutElement
    public byte usb_pwr_enable = 0;

    @StrutElement
    public byte current_mode = 0;
    
    /**
     * The array is allocated with the same length as the declared size of 64; keep the two equal
     * when changing either.
     */
    @StrutElement(size = 64)
    public byte[] msg = new byte[64];
    
    
    /**
     * Leaves every field at its declared default without touching HealthService.
     */
    public RacDiagData() {
    }
    
    
    /**
     * Builds a record from the health data that HealthService currently holds.
     */
    public RacDiagData(boolean loadData){
        HealthService healthService = SpaceSDK.inject(HealthService.class);
        
        JsonObject data = null;
        // The JSON object is taken only when the map has a "py" key; otherwise data stays null and
        // the flag block below is skipped.
        if ( healthService.getHsMap().containsKey("py") ) {
            data = healthService.getHsMap().get("py").getAsJsonObject();
        }
                
        // Each call passes the field's current value and a zero of the same type;
        // HealthService.getValue decides what comes back when a key is missing.
        this.in28_curr_raw   = healthService.getValue( int.class, "py", "in28_curr_raw"  , this.in28_curr_raw  , 0).intValue();   
        this.volt_5_ab1_raw  = healthService.getValue( int.class, "py", "volt_5_ab1_raw" , this.volt_5_ab1_raw , 0).intValue();
        this.in28_volt_raw   = healthService.getValue( int.class, "py", "in28_volt_raw"  , this.in28_volt_raw  , 0).intValue();
        this.volt_5_ab2_raw  = healthService.getValue( int.class, "py", "volt_5_ab2_raw" , this.volt_5_ab2_raw , 0).intValue();
        this.temp2_raw       = healthService.getValue( int.class, "py", "temp2_raw"      , this.temp2_raw      , 0).intValue();
        this.temp1_raw       = healthService.getValue( int.class, "py", "temp1_raw"      , this.temp1_raw      , 0).intValue();

        this.in28_curr = healthService.getValue( float.class, "py", "in28_curr" , this.in28_curr , 0.0f).floatValue();          
        this.volt_5_ab1 = healthService.getValue( float.class, "py", "volt_5_ab1" , this.volt_5_ab1 , 0.0f).floatValue();  
        this.in28_volt = healthService.getValue( float.class, "py", "in28_volt" , this.in28_volt , 0.0f).floatValue();       
        this.volt_5_ab2 = healthService.getValue( float.class, "py", "volt_5_ab2" , this.volt_5_ab2 , 0.0f).floatValue();     
        this.temp2 = healthService.getValue( float.class, "py", "temp2" , this.temp2 , 0.0f).floatValue();               
        this.temp1 = healthService.getValue( float.class, "py", "temp1" , this.temp1 , 0.0f).floatValue();               
        
        this.temp_upper_camera_raw = healthService.getValue( int.class, "py", "temp_upper_camera_raw", this.temp_upper_camera_raw, 0).intValue();
        this.temp_base_plate_raw   = healthService.getValue( int.class, "py", "temp_base_plate_raw"  , this.temp_base_plate_raw  , 0).intValue();
        this.temp_B_wheel_raw      = healthService.getValue( int.class, "py", "temp_B_wheel_raw"     , this.temp_B_wheel_raw     , 0).intValue();
        this.temp_a_wheel_raw      = healthService.getValue( int.class, "py", "temp_a_wheel_raw"     , this.temp_a_wheel_raw     , 0).intValue();
        this.temp_lower_camera_raw = healthService.getValue( int.class, "py", "temp_lower_camera_raw", this.temp_lower_camera_raw, 0).intValue();
        this.UV_raw = healthService.getValue( int.class, "py", "UV_raw", this.UV_raw, 0).intValue();
        this.IR_raw = healthService.getValue( int.class, "py", "IR_raw", this.IR_raw, 0).intValue();


        this.temp_upper_camera = healthService.getValue( float.class, "py", "temp_upper_camera", this.temp_upper_camera, 0.0f).floatValue();
        this.temp_base_plate   = healthService.getValue( float.class, "py", "temp_base_plate"  , this.temp_base_plate  , 0.0f).floatValue();
        this.temp_B_wheel      = healthService.getValue( float.class, "py", "temp_B_wheel"     , this.temp_B_wheel     , 0.0f).floatValue();
        this.temp_a_wheel      = healthService.getValue( float.class, "py", "temp_a_wheel"     , this.temp_a_wheel     , 0.0f).floatValue();
        this.temp_lower_camera = healthService.getValue( float.class, "py", "temp_lower_camera", this.temp_lower_camera, 0.0f).floatValue();
        this.UV = healthService.getValue( float.class, "py", "UV", this.UV, 0.0f).floatValue();
        this.IR = healthService.getValue( float.class, "py", "IR", this.IR, 0.0f).floatValue();


        // sample_a and sample_b are read as ints only and have no converted float partner.
        this.sample_a          = healthService.getValue( int.class, "py", "sample_a", this.sample_a, 0).intValue();
        this.sample_b          = healthService.getValue( int.class, "py", "sample_b", this.sample_b, 0).intValue();
        
        if (data != null){
            // Gson's JsonObject.get returns null for an absent key, so every key read below must
            // be present once "py" exists; a missing key ends in a NullPointerException.
            this.BB1_OE            = (byte) (data.get("BB1_OE").getAsBoolean() ? 1 : 0);
            this.BB2_OE            = (byte) (data.get("BB2_OE").getAsBoolean() ? 1 : 0);
            // The light states compare strings without regard to case: "ON" or "on" gives 1, and
            // any other text gives 0.
            this.upper_light       = (byte) (data.get("upper_light").getAsString().equalsIgnoreCase("on") ? 1 : 0);
            this.lower_light       = (byte) (data.get("lower_light").getAsString().equalsIgnoreCase("on") ? 1 : 0);
            this.camera_0          = (byte) (data.get("camera_0").getAsBoolean() ? 1 : 0);
            this.camera_1          = (byte) (data.get("camera_1").getAsBoolean() ? 1 : 0);
            this.camera_2          = (byte) (data.get("camera_2").getAsBoolean() ? 1 : 0);
            this.camera_3          = (byte) (data.get("camera_3").getAsBoolean() ? 1 : 0);

            // The test is inverted: only "CLOSE" in any case gives 0, while "OPEN" or any other
            // string gives 1.
            this.cover          = (byte) (!data.get("cover").getAsString().equalsIgnoreCase("CLOSE") ? 1 : 0);
            this.mtr_pwr_enable = (byte) (data.get("mtr_pwr_enable").getAsBoolean() ? 1 : 0);
            this.usb_pwr_enable = (byte) (data.get("usb_pwr_enable").getAsBoolean() ? 1 : 0);
            // current_mode is read as a boolean, so this byte is only ever 1 or 0.
            this.current_mode   = (byte) (data.get("current_mode"  ).getAsBoolean() ? 1 : 0);
        }
    }
}
