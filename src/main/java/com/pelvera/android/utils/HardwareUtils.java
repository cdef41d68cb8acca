package com.pelvera.android.utils;

/**
 * Constants only. Values repeat across groups: 2 is MESSAGE_ON_CONNECTION_STATE_CHANGED,
 * ACTION_REQUEST_ENABLE_BT_RESULT and CONNECTED. A number therefore means something only within
 * its own group.
 */
public class HardwareUtils {

	/*************************************************************/
	/*                      	MESSAGES                         */
	/*************************************************************/

    /*  @brief Indicates a hardware reader has been connected */
    public static final int MESSAGE_ON_READER_CHANGED = 1;
    // Identifies message received when Reader is connected/disconnected
    public static final int MESSAGE_ON_CONNECTION_STATE_CHANGED = 2;
    // Identifies message received when Reader autoconnection state is changed
    public static final int MESSAGE_ON_AUTOCONNECT_STATE_CHANGED = 3;
    // Identifies message received when a reader device has received data
    public static final int MESSAGE_ON_DATA_READ = 4;
    // Identifies message received when a reader device has received data and data reading acknowledge is automatically send by
    // application
    public static final int MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK = 5;
    // Identifies message received when audio interface button is pressed to trigger barcode reading
    public static final int MESSAGE_GET_INTERFACE_FINISH = 6;
    // Identifies message received when i need to show barcode icon if is available
    public static final int SHOW_BARACODA_ICON = 7;

    /*  @brief Devuelto cuando existe un lector de baracoda para poder configurarlo */
    public static final String EXTRA_DEVICE = "device";

    /*  @brief Codigo de peticion para activar el bluetooth */
    public static final int ACTION_REQUEST_ENABLE_BT_RESULT = 2;

    /*  @brief Codigo de peticion para buscar dispositivos */
    public static final int ACTION_REQUEST_SEARCH_DEVICES_RESULT = 1;

	/*************************************************************/
	/*				   	     	ESTADOS			                 */
	/*************************************************************/

    // Device disconnected
    public static final int DISCONNECTED = 0;
    // Device fetching interfaces
    public static final int CONNECTING = 1;
    // Device connected
    public static final int CONNECTED = 2;

    /**
     * These support states are not final, so they can be reassigned and cannot be used as switch
     * case labels. They run from 0, no support, to 4, ready.
     */
    public static int BARACODA_NOT_SUPPORT = 0;
    public static int BLUETOOTH_NOT_SUPPORT = 1;
    public static int BARACODA_WAIT_FOR_BLUETOOTH = 2;
    public static int BARACODA_WAIT_FOR_PAIRED = 3;
    public static int BARACODA_SUPPORT_OK = 4;
}
