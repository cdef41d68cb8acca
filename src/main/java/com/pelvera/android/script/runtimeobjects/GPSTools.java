package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.location.Location;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/// <summary>
/// <description>
/// Functions to deal with basic GPS operations
/// </description>
/// <sample>
/// Dim oTools
/// dim nServiceFlags
/// nServiceFlags = 0
/// iTimeToWait = 30000
/// oTools.StartGPS("", iTimeToWait, nServiceFlags)
/// WScript.Sleep( iTimeToWait )
/// oTools.StopGPS()
/// </sample>
@ScriptAllowed
public class GPSTools implements IRuntimeObject
{
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = null;
	private Context context = null;
	
	public GPSTools( Context context, IXoneApp app )
	{
		// The application context is kept because startGPS and stopGPS cast it to IXoneAndroidApp,
		// so the application object must implement that interface or those calls throw
		// ClassCastException.
		this.context = context.getApplicationContext();
		CreateTypeInfoData();
	}

	private void CreateTypeInfoData()
	{
		XoneVBSTypeInfoHolder iTypeInfo = null;

		// Keys are stored lowercased so GetTypeInfo can match a name whatever its casing in the
		// script.
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

		iTypeInfo = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		iTypeInfo.AddParam("nodename", 1, true);
		iTypeInfo.AddParam("interval", 2, true);
		iTypeInfo.AddParam("flags", 2, true);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);

		iTypeInfo = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);

		iTypeInfo = new XoneVBSTypeInfoHolder("DistanceBetweenCoordinates", RuntimeTypeInfoType.RTTI_FUNCTION);
		iTypeInfo.AddParam("sourcelatitude", 5, false);
		iTypeInfo.AddParam("sourcelongitude", 5, false);
	    iTypeInfo.AddParam("destinationlatitude", 5, false);
		iTypeInfo.AddParam("destinationlongitude", 5, false);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);
	}

	public String getName()
	{
		return GPSTools.class.getSimpleName();
	}

	public String getDefaultMethod()
	{
		return null;
	}

	public IRuntimeScope getScope()
	{
		return null;
	}

	public Object Invoke( String FunctionName, int FunctionType, Object[] FunctionParams ) throws Exception 
	{ 
		// Lowercasing with Locale.US keeps the comparisons below stable under locales with special
		// casing rules, such as Turkish dotted and dotless i. Names that match no branch return
		// null.
		String methodName = FunctionName.toLowerCase(Locale.US);

		if( methodName.equals("distancebetweencoordinates") == true )
		{
			return Float.valueOf(DistanceBetweenCoordinates(FunctionParams));
		} 
		else if( methodName.equals("startgps") == true )
		{
			return Boolean.valueOf(startGPS(FunctionParams));
		} 
		else if( methodName.equals("stopgps") == true )
		{
			return Boolean.valueOf(stopGPS());
		} 

		return null;
	}

	public IRuntimeTypeInfo GetTypeInfo( String ElementName )
	{
		// Lowered to match the lowercase keys built in CreateTypeInfoData. Unknown names give
		// null.
		String typeElement = ElementName.toLowerCase();

		if( m_lstTypeInfoList.containsKey(typeElement) == true )
		{
			return m_lstTypeInfoList.get(typeElement);
		}
		return null;
	}

	public Object GetPropertyManager( String PropertyName, Object[] PropertyParams ) throws XoneScriptException
	{ 
		return null; 
	}

	/// <summary>
	/// Calculates the distance between two points specified by latitude and longitude
	/// </summary>
	/// <param name="nStartLatitude">(decimal)Latitude of the start point</param>
	/// <param name="nStartLongitude">(decimal)Longitude of the start point</param>
	/// <param name="nEndLatitude">(decimal)Latitude of the end point</param>
	/// <param name="nEndLongitude">(decimal)Longitude of the end point</param>
	/// <returns>(float)Distance in metres</returns>
	/// <Sample>
	/// intDistance = g_oTools.DistanceBetweenCoordinates( -33.546744, -70.670503, -33.511174, -70.581817 )
	/// WScript.Echo( intDistance )
	/// </Sample>
	@ScriptAllowed
	public static float DistanceBetweenCoordinates(Object[] FunctionParams) throws Exception { 

		String FunctionName = "DistanceBetweenCoordinates";
	    Utils.CheckNullParameters(FunctionName, FunctionParams);
	    Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 4);

		double nStartLatitude = NumberUtils.SafeToDouble( FunctionParams[0] );
		double nStartLongitude = NumberUtils.SafeToDouble( FunctionParams[1] );
		double nEndLatitude = NumberUtils.SafeToDouble( FunctionParams[2] );
		double nEndLongitude = NumberUtils.SafeToDouble( FunctionParams[3] );
		// Location.distanceBetween writes the distance in metres to index 0. It adds the initial
		// bearing at 1 and the final bearing at 2 when the array is long enough, so only index 0
		// is read here.
		float[] nResults = new float[10];

		Location.distanceBetween(nStartLatitude, nStartLongitude, nEndLatitude, nEndLongitude, nResults);

		return nResults[0];
	}

	/// <summary>
	/// Starts the GPS service.
	/// </summary>
	/// <param name="nodeName">Node name passed to the application (empty by default)</param>
	/// <param name="nInterval">Interval in milliseconds (30000 by default)</param>
	/// <param name="nFlags">Service flags (0 by default)</param>
	/// <returns>(bool)Result returned by the application when starting the GPS service</returns>
	/// <Sample>
	/// oTools.StartGPS("", 30000, 0)
	/// </Sample>
	@ScriptAllowed
	public boolean startGPS(Object... FunctionParams ) throws Exception { 
	
		String FunctionName = "StartGPS";
		boolean bResult;
		String nodeName;
    	long nInterval = 30000;
    	int nFlags = 0;
    	
        // A null or empty argument list falls back to node "", interval 30000 ms and flags 0, the
        // same defaults the fields start with.
        if ( FunctionParams != null && FunctionParams.length != 0)
        {
            Utils.CheckNullParameters(FunctionName, FunctionParams);
            Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
            nodeName = StringUtils.SafeToString(FunctionParams[0]);

            // Interval and flags are only overwritten when the call supplies them, so a shorter
            // argument list keeps the defaults for the rest.
            if ( FunctionParams.length > 1 )
            {
            	nInterval = NumberUtils.SafeToLong(FunctionParams[1]);
            }
            if ( FunctionParams.length > 2 )
            {
            	nFlags = NumberUtils.SafeToInt(FunctionParams[2]);
            }      
    		// The boolean reported by the application is passed straight back to the script.
    		bResult = ((IXoneAndroidApp)this.context).StartGPS(nodeName, nInterval, nFlags);
        } else  bResult = ((IXoneAndroidApp)this.context).StartGPS("", 30000, 0);
        return bResult;
	}
	
	/// <summary>
	/// Stops the GPS service
	/// </summary>
	/// <returns>(bool)Result returned by the application when stopping the GPS service</returns>
	/// <Sample>
	/// oTools.StopGPS()
	/// </Sample>

	@ScriptAllowed
	public boolean stopGPS(Object... FunctionParams ) { 
		// Any arguments are ignored; the result comes from the application as is.
		return ((IXoneAndroidApp)this.context).StopGPS();
	}

}
