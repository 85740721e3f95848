package CTOS.Remotekeyinjection;

/**
 * The Class RKLResultData.
 * 
 * 
 */
public class RKLResultData
{
	/**
	 * Filled per record by CtRKL.GetLoadingCount; KeySet and KeyIndex hold unsigned 16-bit values.
	 */
	public int				KeySet;				// key set of the loaded key
	
	public int				KeyIndex;			// key index of the loaded key
	
	public String			KeyName;
	
	public String			OwnerName;
}
