package CTOS.Remotekeyinjection;

import android.binder.aidl.IremotekeyinjectionAPI;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The Class Remote Key Loading .
 * 
 * <p>Remote key load class.
 * 
 * <p><b>More:</b> The {@link CtRKL} handles the key loading status and the key injection.
 * 
 * <p><b>Example:</b>:
 *
 * // Start to re-key
 * CtRKL ctrkl = new CtRKL();
 * 
 * int rtn = ctrkl.Start(null);
 * Log.i(LOG_TAG, "Start: " + rtn);
 * 
 */
public class  CtRKL {
	final static private String TAG = "CtRKL Class";	
	static final String SERVICE_NAME = "android.binder.remotekeyinjection";
	
	/**
	 * Assigned only by getAPIService() in the constructor and left null when the service lookup
	 * fails.
	 */
	private IremotekeyinjectionAPI mService;

	
	// Command codes of the remote key injection service.
	protected static final int d_CMD_GET_DEFAULT_INFO               = 0x00007700;
	protected static final int d_CMD_RKIA_7018_START                = 0x00007701;
	protected static final int d_CMD_RKIA_CURRENT_STATUS            = 0x00007702;  //Get current status for RKL Library
	protected static final int d_CMD_SET_DEFAULT_INFO               = 0x00007703;
	protected static final int d_CMD_RKIA_7019_START                = 0x00007704;
	protected static final int d_CMD_GET_LOADING_RESULT             = 0x00007705;  //get loading result information
	protected static final int d_CMD_GET_TERMINAL_PKC               = 0x00007706;  //get terminal pkc information
	
	private int            LoadedCount;
	/**
	 * Fixed at 40 slots, all created in the constructor so that GetLoadingCount only overwrites
	 * fields and never allocates.
	 */
	private RKLResultData[] LoadingResult = new RKLResultData[40];

	
	private int            uiCurrentStatus;
	private String         strStatusDescription;
	
	/**
	 * Instantiates a new remote keyloading object.
	 *
	 */
	public CtRKL() {
		getAPIService();
    	uiCurrentStatus = 0;
    	strStatusDescription = null;
    	for (int i = 0; i < LoadingResult.length; i++)
		{
			LoadingResult[i] = new RKLResultData();
		}

	}



	/**
	 * Get the Loading result information.(get count for getting loading result)
	 * <p>
	 * <pre>
	 * The is used for get count of loading result information.
	 * call this function for getting count before call "GetLoadingData"
	 * @returns 
	 *      count of result information, 0 if the service reports an error or can't be reached
	 *</pre>	
	 ***/
	public final int GetLoadingCount() {
		
		int      rtn;
		int      offset = 0;
		
		byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 OutBuf	     = new byte[4096];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;
		int 	 i = 0;
		byte[] baTmp = new byte[256];
		

		rtn = 0;
		
		
		// Init the input buffer
		InBufLen=0;

		// Request header is 0x77 0x05, the low two bytes of d_CMD_GET_LOADING_RESULT, then a
		// big-endian data length of 2, then the data bytes.
		InBuf[InBufLen++] = 0x77;
		InBuf[InBufLen++] = 0x05;
		InBuf[InBufLen++] = 0x00;
		InBuf[InBufLen++] = 0x02;
		InBuf[InBufLen++] = 0x00;
		InBuf[InBufLen++] = 0x7F;
		
		if (mService == null)
			return 0;
		try{
			rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, OutBuf, OutBuflen);
			//status
			offset = 4;
			// Byte 4 of the reply is the status. Any nonzero value returns 0 and leaves
			// LoadedCount and LoadingResult as they were.
			if(OutBuf[offset] != 0)
				return 0;
			
			offset++;
			// Big-endian 16-bit count, e.g. bytes 0x00 0x03 give 3.
			LoadedCount = (OutBuf[offset]&0xFF)*256 + (OutBuf[offset+1]&0xFF);
			offset += 2;
			
			// Each record is 132 bytes: a 64-byte key name, a 2-byte key set, a 2-byte key index
			// and a 64-byte owner name. (4096 - 7) / 132 = 30, so at most 30 records are read,
			// which keeps every copy inside OutBuf and inside the 40 slots.
			int maxCount = Math.min(LoadingResult.length, (OutBuf.length - offset) / (64 + 2 + 2 + 64));
			if (LoadedCount > maxCount)
				LoadedCount = maxCount;
			
			for(i = 0; i < LoadedCount; i++){
				System.arraycopy(OutBuf, offset, baTmp, 0, 64);
				LoadingResult[i].KeyName = new String(baTmp, 0, 64).split("\0", 2)[0];
				offset += 64;
				LoadingResult[i].KeySet=(OutBuf[offset]&0xFF)*256 + (OutBuf[offset+1]&0xFF);
				offset += 2;
				LoadingResult[i].KeyIndex=(OutBuf[offset]&0xFF)*256 + (OutBuf[offset+1]&0xFF);
				offset += 2;
				System.arraycopy(OutBuf, offset, baTmp, 0, 64);
				LoadingResult[i].OwnerName = new String(baTmp, 0, 64).split("\0", 2)[0];
				offset += 64;
			}
		}
		catch (RemoteException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace (System.out);
			return 0;
		}

		return LoadedCount;
	}
	
	/**
	 * Get the Loading result information.(get loading result information)
	 * <p>
	 * <pre>
	 * call this function for getting the loading result information.
	 * @param para;
	 *     LoadingResult[index].KeySet index key set
	 *     LoadingResult[index].KeyIndex index key index
	 *     LoadingResult[index].KeyName key name  
	 *     LoadingResult[index].OwnerName owner name 
	 *</pre>	
	 *@param para :Parameter get loading result information, the object call this function must initial.for example:
	 * <p><code>
	 *     // LoadingDataPara is a 5 array for loading result information.
	 *     private RKLResultData[] LoadingDataPara = new RKLResultData[5];
	 *     for (int i = 0; i < 5; i++) 
	 *     {
	 *         LoadingDataPara[i] = new RKLResultData()
	 *     }
	 *</code>	
	 *@return 
	 *      always 0
	 ***/
	public final int GetLoadingData(RKLResultData[] para) {
		
		// Runs a fresh query on every call and copies min(count, para.length) entries. Every
		// element of para must already be constructed.
		int count = GetLoadingCount();
		
		for(int i = 0; i < count && i < para.length; i++){
			para[i].KeySet = LoadingResult[i].KeySet;
			para[i].KeyIndex = LoadingResult[i].KeyIndex;
			para[i].KeyName = LoadingResult[i].KeyName;
			para[i].OwnerName = LoadingResult[i].OwnerName;
		}
		
		// The copied count is not returned; call GetLoadingCount to get it.
		return 0;
	}

	/**
	 * Re-key. 
	 * <p>
	 * <pre>
	 * Start the RKLAPI interface.
	 * After this function returns successfully, the caller must call the GetStatus()
	 * function to find out the status of the re-keying
	 * @param ReKeyID optional id sent with the request, may be null.
	 * @returns 
	 *      0 if the re-key process is started successfully,
	 *      otherwise 0x5600 plus the status code reported by the service,
	 *      or d_RKL_ERROR_NO_SERVICE if the service can't be reached.
	 *</pre>	
	 **/
	public final int Start(String ReKeyID) {
		
		int      rtn;
		
		byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 OutBuf	     = new byte[2048];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;
		
		rtn = 0;
		
		// Init the input buffer
		InBufLen=0;
		// 0x77 0x01 is the low two bytes of d_CMD_RKIA_7018_START.
		InBuf[InBufLen++] = 0x77;
		InBuf[InBufLen++] = 0x01;
		if(ReKeyID == null)
		{
			InBuf[InBufLen++] = 0;      // for command data length
			InBuf[InBufLen++] = 0;
		}
		else
		{
			byte[] baID      = ReKeyID.getBytes();
			
			// The data length includes the one-byte ID length prefix, e.g. a 4-byte ID sends
			// 0x00 0x05 and then 0x04.
			InBuf[InBufLen++] = (byte)((baID.length+1)/256);      // for command data length
			InBuf[InBufLen++] = (byte)((baID.length+1)%256);
			InBuf[InBufLen++] = (byte)(baID.length);
			System.arraycopy(baID, 0, InBuf, InBufLen, baID.length);
			InBufLen += baID.length;
		}
		
		
		
		if (mService == null)
			return CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE;
		try{
			rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, OutBuf, OutBuflen);
		}
		catch (RemoteException e) {
					Log.e(TAG, e.toString());
					return CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE;
		}
		// A nonzero status is offset by 0x5600 so it cannot be confused with success, e.g. status
		// 0x03 returns 0x5603.
		if (OutBuf[4] != 0x00)
			return ((OutBuf[4]&0xFF) + 0x5600);
		else		
			return (OutBuf[4]&0x000000FF);
	}
	

	/**
	 * Obtain the status of the remote key loading process.
	 * <p>
	 * <pre>
	 * This will return the current status of the remote key loading process.
	 * @return the current status code, or d_RKL_ERROR_NO_SERVICE if the service can't be reached.
	 *</pre>	
	 **/

	public final int GetStatus() {
		
		int      rtn;
		int      offset = 0;
		
		byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 OutBuf	     = new byte[4096];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;
		int 	 tmp_len     = 0;
		byte[] batmp = new byte[256];
		rtn = 0;
		
		// Init the input buffer
		InBufLen=0;
		// GetStatus and GetStatusDescription send the same d_CMD_RKIA_CURRENT_STATUS request.
		InBuf[InBufLen++] = 0x77;
		InBuf[InBufLen++] = 0x02;
		InBuf[InBufLen++] = 0x00;      // for command data length
		InBuf[InBufLen++] = 0x00;
		
		if (mService == null)
			return CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE;
		try{
			rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, OutBuf, OutBuflen);
		}
		catch (RemoteException e) {
					Log.e(TAG, e.toString());
					return CtRKLConfiguration.d_RKL_ERROR_NO_SERVICE;
		}
		offset = 5;
		// Reply layout: byte 4 status, bytes 5..8 a big-endian 32-bit status code, byte 9 the
		// description length, then the text. E.g. 00 00 01 02 gives 258.
		uiCurrentStatus = (OutBuf[offset]&0xFF)*256*256*256 + (OutBuf[offset+1]&0xFF)*256*256 + (OutBuf[offset+2]&0xFF)*256+ ( OutBuf[offset+3]&0xFF);
	
		offset += 4;
		// The length is one unsigned byte, so it is at most 255, and batmp[255] still fits the
		// terminator.
		tmp_len = OutBuf[offset++] & 0xFF;
		System.arraycopy(OutBuf, offset, batmp, 0, tmp_len);
		offset += tmp_len;
		batmp[tmp_len] = 0;

		return uiCurrentStatus;
	}


	/**
	 * Obtain the status description of the remote key loading process.
	 * <p>
	 * <pre>
	 * This will return the current status of the remote key loading process.
	 * @return the current Error Message, or null if the service can't be reached
	 *</pre>	
	 * @see #GetStatus
	 **/

	public final String GetStatusDescription() {
		
		int      rtn;
		int      offset = 0;
		
		byte[] 	 InBuf	     = new byte[1024]; 
		byte[] 	 OutBuf	     = new byte[4096];
		int[] 	 OutBuflen   = new int[1];
		int 	 InBufLen    = 0;
		int 	 tmp_len     = 0;
		byte[] batmp = new byte[256];
		rtn = 0;
		
		// Init the input buffer
		InBufLen=0;
		InBuf[InBufLen++] = 0x77;
		InBuf[InBufLen++] = 0x02;
		InBuf[InBufLen++] = 0x00;      // for command data length
		InBuf[InBufLen++] = 0x00;
		
		if (mService == null)
			return null;
		try{
			rtn = mService.rkiad_command_dispatch(InBuf, InBufLen, OutBuf, OutBuflen);
		}
		catch (RemoteException e) {
					Log.e(TAG, e.toString());
					return null;
		}
		offset = 5;
		// This also refreshes uiCurrentStatus, the same as GetStatus does.
		uiCurrentStatus = (OutBuf[offset]&0xFF)*256*256*256 + (OutBuf[offset+1]&0xFF)*256*256 + (OutBuf[offset+2]&0xFF)*256 
			+ ( OutBuf[offset+3]&0xFF);
		
		offset += 4;
		tmp_len = OutBuf[offset++] & 0xFF;
		System.arraycopy(OutBuf, offset, batmp, 0, tmp_len);
		offset += tmp_len;
		batmp[tmp_len] = 0;

		// Only tmp_len bytes are decoded; the terminator is not part of the String.
		strStatusDescription = new String(batmp, 0, tmp_len) ;
		
		return strStatusDescription;
	}


	
	
	/**
	 * ServiceManager is reached by reflection. Any failure is logged and leaves mService unset.
	 */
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
}
