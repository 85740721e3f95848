package CTOS.Remotekeyinjection;

import android.binder.aidl.IremotekeyinjectionAPI;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The Class CtRKLConfiguration.
 * 
 * <p>Remote key load server configuration class.
 * 
 */
public class  CtRKLConfiguration {
    final static private String TAG = "CtRKLConfiguration Class";	
	static final String SERVICE_NAME = "android.binder.remotekeyinjection";
	
	/**
	 * Assigned only by getAPIService() in the constructor and left null when the lookup fails.
	 */
	private IremotekeyinjectionAPI mService;

	
	// Command codes of the remote key injection service.
	protected static final int d_CMD_GET_DEFAULT_INFO               = 0x00007700;  //Get the configuration for RKL Library
	protected static final int d_CMD_RKIA_7018_START                = 0x00007701;
	protected static final int d_CMD_RKIA_CURRENT_STATUS            = 0x00007702;  //Get current status for RKL Library
	protected static final int d_CMD_SET_DEFAULT_INFO               = 0x00007703;
	protected static final int d_CMD_RKIA_7019_START                = 0x00007704;
	protected static final int d_CMD_GET_LOADING_RESULT             = 0x00007705;  //get loading result information
	protected static final int d_CMD_GET_TERMINAL_PKC               = 0x00007706;  //get terminal pkc information
	/**
	 * Sent as 0x77 0x07 by SetConfigureFile.
	 */
	protected static final int d_CMD_SET_RKL_LIB_CFG                = 0x00007707;
	
	/**
	 * Returned without contacting the service when a String argument is null.
	 */
	protected static final int d_RKL_ERROR_INVALID_PARA             = 0x00001F05;
	
	/**
	 * Returned when the service wasn't found or the binder call to it failed.
	 */
	protected static final int d_RKL_ERROR_NO_SERVICE               = -1;
	
	/**
	 * get_info_by_id sends these ids as one byte, while SetConfigure sends them as two big-endian
	 * bytes.
	 */
	public static final int  CONFIG_ID_APP_VERSION                       =0;                // application version
	public static final int  CONFIG_ID_CONFIG_FILE_VERSION               =1;                // configuration files version
	public static final int  CONFIG_ID_RKL_SERVER_IP                     =2;                // remote key loading server ip
	public static final int  CONFIG_ID_RKL_SERVER_PORT                   =3;                // remote key loading server port
	public static final int  CONFIG_ID_CERT_SIGN_SERVER_IP               =4;                // certification sign server ip
	public static final int  CONFIG_ID_CERT_SIGN_SERVER_PORT             =5;                // certification sign server port
	public static final int  CONFIG_ID_RKL_STLS_ENABLE                   =6;                // ssl/tls switch
	public static final int  CONFIG_ID_RKL_STLS_SETPROFILE               =7;                // ssl/tls profile set
	
	protected static final int  CONFIG_ID_VC_DEVICE_GROUP                =100;              //Set the Device Group
	
	//================================================================================================
	//key info detail
	//================================================================================================
	private byte            bKeyNameLen;                // the injection keys name length
	private byte[]          baKeyName;                  // the injection keys name
	private int             KeySet;
	private int             KeyIndex;
	private byte            Version;
	private byte[]          AppVersion;                 // application version
	private byte[]          ConfigFileVersion;          // Inject configuration files version
	private byte            bRKLServerIPLen;            // Remote key loading server ip length
	
	private byte[]          baRKLServer;                // Remote key loading server
	private byte            bRKLPortLen;                // Remote key loading server port length
	private byte[]          baRKLPort;                  // Remote key loading server port
	private byte            bSIGNINGServerIPLen;        // Certification sign server ip length
	
	private byte[]          baSIGNINGServer;            // Certification sign server ip
	private byte            bSIGNINGPortLen;            // Certification sign server port length
	private byte[]          baSIGNINGPort;              // Certification sign server port
		
	private byte            InjectKeyVersion;           // Injection key version
	private byte            InjectKeyMode;              // key injection mode
	private byte            InjectKeyTotalKeys;         // Inject key total keys
	private byte            InjectKeyDeviceGroupLen;    // The length of the device group name		
	private byte[]          InjectKeyDeviceGroup;       // the device group name   256
	
	private byte[][]        InjectKeyStKeyItem;
	private int             InjectKeyPrivateKeySet;
	private int             InjectKeyPrivateKeyIndex;
	
	private byte[]          CountryName;
	private byte[]          StateName;
	private byte[]          LocalityName;
	private byte[]          OrganizationName;
	private byte[]          OrganizationUnitName;
		
	
	
	/**
	 * Instantiates a new ctrkl configuration.
	 */
	public CtRKLConfiguration() {
    	byte Result=0;
		getAPIService();
    	
    	bKeyNameLen             = 0;
    	baKeyName	= new byte[60];
    	KeySet	    = 0;
    	KeyIndex	= 0;
    	Version	    = 0;
    	
    	AppVersion	= new byte[20];
    	ConfigFileVersion =new byte[20];
    	
    	bRKLServerIPLen =0;
    	baRKLServer =new byte[64];
    	bRKLPortLen =0;
    	baRKLPort   =new byte[6]; //用16bit来表示2^16 为最高端口 实际需要5位已经够用
    	bSIGNINGServerIPLen = 0;
    	baSIGNINGServer     = new byte[64];
    	bSIGNINGPortLen     = 0;
    	baSIGNINGPort       = new byte[6]; //用16bit来表示2^16 为最高端口 实际需要5位已经够用
    	
    	InjectKeyVersion =0;
    	InjectKeyMode =0;
    	InjectKeyTotalKeys =0;
    	InjectKeyDeviceGroupLen =0;	
    	InjectKeyDeviceGroup =new byte[256];
    	// This allocates 256 * 256 = 65,536 bytes for each instance.
    	InjectKeyStKeyItem =new byte[256][256];
    	InjectKeyPrivateKeySet =0;
    	InjectKeyPrivateKeyIndex =0;
    	
    	CountryName          = new byte[32];
    	StateName            = new byte[32];
    	LocalityName         = new byte[32];
    	OrganizationName     = new byte[32];
    	OrganizationUnitName = new byte[32]; 
    	// Get_default_info returns 0 without a request, so the constructor talks to the service
    	// only for the binder lookup.
    	Get_default_info(Result);
	}

	// Get information about the currently installed remote
	// key loading controller application


	/**
	 * Get application version.
	 * 
	 * @return the app version
	 */
	public String GetAppVersion() {
    	return get_info_by_id(CONFIG_ID_APP_VERSION);
    }

	/**
	 * Get the configuration files version.
	 * 
	 * @return the config file version
	 */
	public String GetConfigFileVersion() {
    	return get_info_by_id(CONFIG_ID_CONFIG_FILE_VERSION);
    }

	/**
	 * Get the remote key loading server host.
	 * 
	 * @return the Remote key loading server host
	 */
	public String GetRKLServerIP() {
    	return get_info_by_id(CONFIG_ID_RKL_SERVER_IP);
    }
	
	/**
	 * Get the remote key loading server Port.
	 * 
	 * @return the Remote key loading server Port
	 */
	public String GetRKLServerPort() {
    	return get_info_by_id(CONFIG_ID_RKL_SERVER_PORT);
    }

	/**
	 * Get Certification sign server host.
	 * 
	 * @return the Certification sign server host
	 */
	public String GetCertSignServerIP() {
    	return get_info_by_id(CONFIG_ID_CERT_SIGN_SERVER_IP);
    }
	
	/**
	 * Get Certification sign server Port.
	 * 
	 * @return the Certification sign server Port
	 */
	public String GetCertSignServerPort() {
    	return get_info_by_id(CONFIG_ID_CERT_SIGN_SERVER_PORT);
    }

	/**
	 * get the Terminal PKC.
	 * 
	 * @return the terminal PKC, or null if the service reports an error or can't be reached
	 */
    public String GetTerminalPKC() {        
    	int      rtn;
    	int      offset = 0;
    	int      data_len = 0; 

    	
    	byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 baOutBuf	     = new byte[8192];
		byte[] 	 baTmp	     = new byte[8192];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;

        
		
// Get Data from the binder
    	rtn = 0;
    	
    	// init the input buffer
    	InBufLen=0;

    	// 0x77 0x06 is the low two bytes of d_CMD_GET_TERMINAL_PKC, and no data follows.
    	InBuf[InBufLen++] = 0x77;
    	InBuf[InBufLen++] = 0x06;
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x00;

    	if (mService == null)
    		return null;
    	try{
    		rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, baOutBuf, OutBuflen);
    	}
    	catch (RemoteException e) {
    		Log.e(TAG, e.toString());
    		return null;
    	}

        if (baOutBuf[4] != 0x00)
        	 return null;

        offset = 5;
        // Reply layout: byte 4 status, bytes 5-6 a big-endian data length, then the data. E.g.
        // 0x01 0x2C gives 300.
        data_len      = (baOutBuf[offset]&0xff)*256 + (baOutBuf[offset+1]&0xff);
        offset += 2;
        // The length is clamped to 8192 - 7 = 8185, so an oversized length cannot read past the
        // reply buffer.
        data_len = Math.min(data_len, Math.min(baOutBuf.length - offset, baTmp.length));
        System.arraycopy(baOutBuf, offset, baTmp, 0, data_len);
      	String strPKC = new String(baTmp, 0, data_len) ;
		
        return strPKC;
    	}
    

    /**
     * Sends d_CMD_GET_DEFAULT_INFO for one id. Returns the value as text, or null when byte 4 of
     * the reply is nonzero or the service can't be reached.
     */
    private String get_info_by_id(int config_id) {        
    	int      rtn;
    	int      offset = 0;
    	int      data_len = 0; 

    	
    	byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 baOutBuf	     = new byte[2048];
		byte[] 	 baTmp	     = new byte[2048];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;

        
		
// Get Data from the binder
    	rtn = 0;
    	
    	// init the input buffer
    	InBufLen=0;

    	InBuf[InBufLen++] = 0x77;
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x00;
    	// Only the low byte of config_id is sent, e.g. 0x101 goes out as 0x01.
    	InBuf[InBufLen++] = (byte)config_id;
    	if (mService == null)
    		return null;
    	try{
    		rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, baOutBuf, OutBuflen);
    	}
    	catch (RemoteException e) {
    		Log.e(TAG, e.toString());
    		return null;
    	}

        if (baOutBuf[4] != 0x00)
        	 return null;

        offset = 5;
        data_len      = (baOutBuf[offset]&0xff)*256 + (baOutBuf[offset+1]&0xff);
        offset += 2;
        // One slot is kept free for the terminator, so the limit is min(2048 - 7, 2047) = 2041.
        data_len = Math.min(data_len, Math.min(baOutBuf.length - offset, baTmp.length - 1));
        System.arraycopy(baOutBuf, offset, baTmp, 0, data_len);
        baTmp[data_len] = 0x0;
      	String strInfo = new String(baTmp, 0, data_len) ;
		
        return strInfo;
    	}        // of get_info_by_id()
    
	private void getAPIService()
	{
		IBinder binder = null;
		
		Log.i(TAG, "getRemotekeyinjectionService");
		
		try{ 
			Class   c = Class.forName("android.os.ServiceManager");  
			Method  m = c.getMethod("getService", new Class[] {String.class});  

			// getService is a static method, so its receiver can be null.
			Object obj = m.invoke(null, new Object[] {SERVICE_NAME});  			
			binder = (IBinder) obj;
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
	
		if (binder != null) {
			mService = IremotekeyinjectionAPI.Stub.asInterface(binder);
			Log.i(TAG, "Find IremotekeyinjectionAPI binder");
		} else {
			Log.e(TAG, "Service is null.");
		}
	}
	
	
	
	/**
	 * Get "Default" configuration information from the RKL.
	 * <p>
	 * Currently does nothing.
	 * 
	 * @param version : configuration version
	 * @return always 0.
	 **/
	private final int Get_default_info(byte version) {
			return 0;
	}	
	
	
	
	
	
	
	/**
	 * Set information to the RKL. 
	 * <p>
	 * <pre>
	 * Configuration ids include:
	 *           
	 *           CONFIG_ID_RKL_SERVER_IP                     // remote key loading server ip
	 *           CONFIG_ID_RKL_SERVER_PORT                   // remote key loading server port
	 *           CONFIG_ID_CERT_SIGN_SERVER_IP               // certification sign server ip
	 *           CONFIG_ID_CERT_SIGN_SERVER_PORT             // certification sign server port
	 *           
	 * @param ConfigID :configurationID 
	 * @param ConfigData :the value of configuration info
	 *  <br>
	 * for example :
	 *  <p><code>
	 * 	    // set the RKL Server IP
	 *      SetConfigure(CONFIG_ID_RKL_SERVER_IP, "TESTURL");<br>
	 *  </code>
	 *  <p>
	 * 
	 *  @return Error code, value 0 for success, d_RKL_ERROR_INVALID_PARA for a null value,
	 *          0x5600 plus the status code reported by the service, or d_RKL_ERROR_NO_SERVICE.
	 *</pre>
	 *     
	 **/
	

	public final int  SetConfigure(int ConfigID, String ConfigData) {
		// A null value returns before any request is built.
		if(ConfigData == null)
			return d_RKL_ERROR_INVALID_PARA;
		int      rtn;
    	
    	byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 baOutBuf	     = new byte[2048];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;
		
		
        
		rtn = 0;
    	
    	// init the input buffer
    	InBufLen=0;

    	InBuf[InBufLen++] = 0x77;
    	InBuf[InBufLen++] = 0x03;
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x00;
    	
    	// The id goes out big-endian in two bytes, e.g. 3 becomes 0x00 0x03.
    	InBuf[InBufLen++] = (byte)(ConfigID/256);
    	InBuf[InBufLen++] = (byte)(ConfigID%256);
    	
    	byte[] baConfigData      = ConfigData.getBytes();
    	// The value length is a 16-bit big-endian count, e.g. 300 bytes give 0x01 0x2C.
    	InBuf[InBufLen++] = (byte)(baConfigData.length/256);
    	InBuf[InBufLen++] = (byte)(baConfigData.length%256);
    	System.arraycopy(baConfigData, 0, InBuf, InBufLen, baConfigData.length);
    	InBufLen += baConfigData.length;
    	// The header length is patched once the body is built and counts the whole request,
    	// including the 4 header bytes. E.g. a 9-byte value gives 4 + 2 + 2 + 9 = 17.
    	InBuf[2]   = (byte)(InBufLen/256);
    	InBuf[3]   = (byte)(InBufLen%256);

    	
    	if (mService == null)
    		return d_RKL_ERROR_NO_SERVICE;
    	try{
    		rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, baOutBuf, OutBuflen);
    	}
    	catch (RemoteException e) {
    		Log.e(TAG, e.toString());
    		return d_RKL_ERROR_NO_SERVICE;
    	}
    	
    	// A nonzero status byte is returned offset by 0x5600, e.g. 0x03 returns 0x5603.
    	if (baOutBuf[4] != 0x00)
    		return ((baOutBuf[4]&0xFF) + 0x5600);
    	else
        	return 0;
	}
		
    /**
	 * Set information to the RKL. 
	 * <p>
	 * <pre>
	 * Configuration ids include:
	 *           
	 *           CONFIG_ID_RKL_STLS_ENABLE                   // ssl/tls switch
	 *           
	 * @param ConfigID :the id of configuration info
	 * @param ConfigData : value true/false 
	 *  <br>
	 * for example :
	 *  <p><code>
	 *      SetConfigure(CONFIG_ID_RKL_STLS_ENABLE, true);<br>
	 *  </code>
	 *  <p>
	 * 
	 *  @return Error code, value 0 for success, 0x5600 plus the status code reported by the service,
	 *          or d_RKL_ERROR_NO_SERVICE.
	 *</pre>
	 **/

	public final int  SetConfigure(int ConfigID,boolean ConfigData) {
			
    	int      rtn;
    	
    	byte[]   InBuf	     = new byte[1024]; 
    	byte[]   baOutBuf	 = new byte[2048];
    	int[]    OutBuflen   = new int[1];
		int      InBufLen    = 0;
		
		          
		rtn = 0;
    	
    	// init the input buffer
    	InBufLen=0;
    	
    	InBuf[InBufLen++] = 0x77;
    	InBuf[InBufLen++] = 0x03;
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x00;
    	
    	InBuf[InBufLen++]  = (byte)(ConfigID/256);
    	InBuf[InBufLen++]  = (byte)(ConfigID%256);
    	
    	// The boolean is sent as one byte with length 1, so the request is always 9 bytes.
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x01;
    	if(ConfigData == true){
    		InBuf[InBufLen++] = 0x01;
    	} else{
    		InBuf[InBufLen++] = 0x00;
    	}		
    	
    	InBuf[2]   = (byte)(InBufLen/256);
    	InBuf[3]   = (byte)(InBufLen%256);

    	if (mService == null)
    		return d_RKL_ERROR_NO_SERVICE;
    	try{
    		rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, baOutBuf, OutBuflen);
    	}
    	catch (RemoteException e) {
    		Log.e(TAG, e.toString());
    		return d_RKL_ERROR_NO_SERVICE;
    	}
    	
    	if (baOutBuf[4] != 0x00)
    		return ((baOutBuf[4]&0xFF) + 0x5600);
    	else
        	return 0;
	
	}	
	
    /**
	 * Set a 16-bit value to the RKL, e.g. for CONFIG_ID_RKL_STLS_SETPROFILE.
	 *
	 * @return Error code, value 0 for success, 0x5600 plus the status code reported by the service,
	 *         or d_RKL_ERROR_NO_SERVICE.
	 **/
    public final int  SetConfigure(int ConfigID,int ConfigData) {
        int      rtn;
    	
    	byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 baOutBuf	     = new byte[2048];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;
		
		
        
		rtn = 0;
    	
    	// init the input buffer
    	InBufLen=0;

    	InBuf[InBufLen++] = 0x77;
    	InBuf[InBufLen++] = 0x03;
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x00;
    	
    	InBuf[InBufLen++] = (byte)(ConfigID/256);
    	InBuf[InBufLen++] = (byte)(ConfigID%256);
    	
    	// Only the low 16 bits are sent, big-endian, e.g. 0x12345 sends 0x23 0x45. The request is
    	// always 10 bytes.
    	InBuf[InBufLen++] = 0x00;
    	InBuf[InBufLen++] = 0x02;
    	InBuf[InBufLen++] = (byte)((ConfigData>>8)&0xFF);
    	InBuf[InBufLen++] = (byte)(ConfigData&0xFF);
    	
    	InBuf[2]   = (byte)(InBufLen/256);
    	InBuf[3]   = (byte)(InBufLen%256);

    	
    	if (mService == null)
    		return d_RKL_ERROR_NO_SERVICE;
    	try{
    		rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, baOutBuf, OutBuflen);
    	}
    	catch (RemoteException e) {
    		Log.e(TAG, e.toString());
    		return d_RKL_ERROR_NO_SERVICE;
    	}
    	
    	if (baOutBuf[4] != 0x00)
    		return ((baOutBuf[4]&0xFF) + 0x5600);
    	else
        	return 0;
	}
    
    
	/**
	 * Get the RKL configuration Information ..
	 * <pre>
	 *          CONFIG_ID_APP_VERSION
	 *          CONFIG_ID_CONFIG_FILE_VERSION
	 *          CONFIG_ID_RKL_SERVER_IP                     // remote key loading server ip
	 *          CONFIG_ID_RKL_SERVER_PORT                   // remote key loading server port
	 *          CONFIG_ID_CERT_SIGN_SERVER_IP               // certification sign server ip
	 *          CONFIG_ID_CERT_SIGN_SERVER_PORT             // certification sign server port
	 *          ----------------------------------------------
	 *          CONFIG_ID_RKL_STLS_ENABLE             		 // ssl/tls switch
	 *          CONFIG_ID_RKL_STLS_SETPROFILE               // ssl/tls profile set
	 * <b>
	 * @param ConfigID :the id of configuration info
	 * 
	 *  <br>
	 * for example :
	 *  <p><code>
	 * 	    // get the RKL Server IP
	 *      String strIP = GetConfigure(CONFIG_ID_RKL_SERVER_IP);
	 * 	 	Log.i(TAG, "GetConfigure(CONFIG_ID_RKL_SERVER_IP): " + strIP);
	 *  </code>
	 *  <p>
	 * 
	 *  @return the configuration value, or null if the service reports an error or can't be reached.
	 *
	 *</pre>
	 **/
    public String GetConfigure(int ConfigID) {        
    	// Same request as the named getters, for any id; null means the service reported an error or can't be reached.
    	return get_info_by_id(ConfigID);
    }

	/**
	 * Set the Configure file for RKL Library.<br>
	 * <p>
	 * <pre>
	 * the function to set the special Configure file for RKL
	 * Library to configure the rkl information.<b>
	 * @param FullName : setting .cfg files path and files name
	 *                             
	 * @returns Error code, value 0 for success, d_RKL_ERROR_INVALID_PARA for a null name,
	 *          0x5600 plus the status code reported by the service, or d_RKL_ERROR_NO_SERVICE.
	 *</pre>
	 **/
	public final int  SetConfigureFile(String FullName) {
		if(FullName == null)
			return d_RKL_ERROR_INVALID_PARA;
		int      rtn;
    	
    	byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 baOutBuf	     = new byte[2048];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;
		
		
        
		rtn = 0;
    	
		byte[] fullname      = FullName.getBytes();

    	// init the input buffer
    	InBufLen=0;
		InBuf[InBufLen++] = 0x77;
		InBuf[InBufLen++] = 0x07;
		InBuf[InBufLen++] = 0x00;      // for command data length
		InBuf[InBufLen++] = 0x00;
		
		// The name length follows as two big-endian bytes, e.g. a 20-byte path gives 0x00
		// 0x14.
		InBuf[InBufLen++] = (byte)(fullname.length/256);
		InBuf[InBufLen++] = (byte)(fullname.length%256);
		System.arraycopy(fullname, 0, InBuf, InBufLen, fullname.length);
		InBufLen += fullname.length;
    	
    	if (mService == null)
    		return d_RKL_ERROR_NO_SERVICE;
    	try{
    		rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, baOutBuf, OutBuflen);
    	}
    	catch (RemoteException e) {
    		Log.e(TAG, e.toString());
    		return d_RKL_ERROR_NO_SERVICE;
    	}
    	
    	if (baOutBuf[4] != 0x00)
    		return ((baOutBuf[4]&0xFF) + 0x5600);
    	else
        	return 0;
    		
	}
}
