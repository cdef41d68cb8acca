package xone.interfaces;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens the files of the running application.
 */
public interface IXoneFileLoader {
	public abstract InputStream LoadFile(String FileName, boolean bIsCryptoFile) throws FileNotFoundException;

	public abstract String getIncludeFilePath(Context context, String FileName);

	public abstract String getAbsolutePath(String FileName);
}
