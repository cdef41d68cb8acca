package xone.runtime.core;

/**
 * One file of an integrity list: its expected hash and, once checked, whether it matched.
 */
public class XoneFileInfo {

	public String FileName;
	public String FileHash;
	public boolean IsChecked;
	public boolean IsValid;
}
