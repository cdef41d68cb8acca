package xone.runtime.core;

/**
 * A named argument for an action or script call (e.g. "ChgField", "CloneSrc", "e").
 */
public class CXoneNameValuePair {

	public String Name;
	public Object Value;

	public CXoneNameValuePair(String Name, Object Value) {
		this.Name = Name;
		this.Value = Value;
	}
}
