package xone.utils;

import com.pelvera.db.commons.ResultSet;

/**
 * Result set readers for the core classes; the same readers the replicator uses.
 */
public class DataUtils {

	private DataUtils() {
	}

	public static long RsReadLong(ResultSet DataSource, String FieldName) {
		return com.pelvera.replicator.utils.DataUtils.RsReadLong(DataSource, FieldName);
	}

	public static String RsReadString(ResultSet DataSource, String FieldName) {
		return com.pelvera.replicator.utils.DataUtils.RsReadString(DataSource, FieldName);
	}
}
