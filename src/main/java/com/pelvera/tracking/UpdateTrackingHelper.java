/*
 * Records location fixes and location-provider status changes into an existing SQLite database
 * file, either as local rows, as queued replication entries, or both. The constructor reads table
 * names, an accuracy threshold, two flags and a time-lapse setting from two ini handlers, checks
 * that the file exists, and creates both tracking tables if they are missing. Each insert method
 * formats a date and time, writes a row with ContentValues when local saving is on, and then, when
 * replication is on, builds INSERT text that goes into master_replica_queue with generated row and
 * operation ids. Every database method opens the writable database and closes it in a finally
 * block, and all of them synchronize on the helper instance. The accuracy threshold and time-lapse
 * values are only exposed to callers, and the inserts store any non-null location without checking
 * them.
 */
package com.pelvera.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class UpdateTrackingHelper extends SQLiteOpenHelper
{
    /**
     * Holds the application context rather than the caller's context, so the helper does not keep
     * an Activity alive.
     */
    private Context mContext = null;

    private LicenseInfo mLicenseInfo = null;
    /**
     * Set from the license ini, falling back to the default constants below, and concatenated
     * straight into CREATE and INSERT text.
     */
    private String sLocationTrackingTableName = null;
    private String sLocationTrackingStatusTableName = null;

    /**
     * -1 turns the accuracy filter off in hasMinimumAccuracy; any other value is the largest
     * accepted accuracy radius.
     */
    private float nMinimumAccuracy = -1;
    private boolean bSaveOnLocalDatabase = false;
    private boolean bReplicate = true;

    /**
     * Filled by parseTimeLapse in the constructor; the start and end fields keep whatever was
     * parsed even when the parse as a whole fails.
     */
    private boolean bIsTimeLapseSet = false;
    private Date mTimeLapseStart;
    private Date mTimeLapseEnd;
    /**
     * Raw text found between the first pair of brackets of the time-lapse setting, stored without
     * further parsing.
     */
    private String sEnabledWeekDays;

    private static final String TABLE_DEFAULT_ADM_LOCATION_TRACKING = "adm_location_tracking";
    private static final String TABLE_DEFAULT_ADM_LOCATION_TRACKING_STATUS = "adm_location_tracking_status";
    /**
     * Rows are written to this table but it is not created here, so an insert into it only
     * succeeds if the file already contains it.
     */
    private static final String TABLE_MASTER_REPLICA_QUEUE = "master_replica_queue";

    private static final String KEY_DATABASE_ID ="ID";
    private static final String KEY_DATABASE_PROVIDER = "PROVIDER";
    private static final String KEY_DATABASE_STATUS = "STATUS";
    private static final String KEY_DATABASE_ACCURACY = "ACCURACY";
    private static final String KEY_DATABASE_ALTITUDE = "ALTITUDE";
    private static final String KEY_DATABASE_LATITUDE = "LATITUDE";
    private static final String KEY_DATABASE_LONGITUDE = "LONGITUDE";
    private static final String KEY_DATABASE_BEARING = "BEARING";
    private static final String KEY_DATABASE_SPEED = "SPEED";
    private static final String KEY_DATABASE_DATE = "DATE";
    private static final String KEY_DATABASE_TIME = "TIME";
    private static final String KEY_DATABASE_MID = "MID";
    private static final String KEY_DATABASE_LICENSE = "LICENSE";
    private static final String KEY_DATABASE_PIN = "PIN";

    /**
     * None of the local CREATE statements define ROWID, MID, LICENSE or PIN; these columns appear
     * only in the SQL text that is queued for replication, which this class stores and never
     * executes.
     */
    private static final String KEY_DATABASE_ROWID = "ROWID";

    /**
     * Left empty because the constructor creates the tables itself with CREATE TABLE IF NOT EXISTS
     * on a file that must already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    /**
     * Version 1 is passed to the superclass, so no upgrade path is defined.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        // Turns on write-ahead logging on API 11 and later, which lets readers run while a writer
        // holds the database.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            db.enableWriteAheadLogging();
    }

    //region timelapse
    public boolean isTimeLapseSet()
    {
        return bIsTimeLapseSet;
    }

    public Date getTimeLapseStart()
    {
        return mTimeLapseStart;
    }

    public Date getTimeLapseEnd()
    {
        return mTimeLapseEnd;
    }

    /**
     * Expects three bracketed groups, days then start then end, for example
     * "[1,2,3][08:00:00][18:00:00]", which gives sEnabledWeekDays "1,2,3" and start and end of
     * 08:00:00 and 18:00:00. After each group, the text is cut just past its ']' before the next
     * group is searched. A null string or a bad time lands in the catch and yields false.
     */
    private boolean parseTimeLapse(String sLocationTrackingTimeLapse)
    {
        boolean bResult = false;
        String sAux;
        int nIndexOpenBracket;
        int nIndexCloseBracket;

        sAux = sLocationTrackingTimeLapse;

        try
        {
            // Recupera os dias habilitados...
            nIndexOpenBracket = sAux.indexOf('[');
            nIndexCloseBracket = sAux.indexOf(']');
            // When neither bracket is present, both indexes are -1, the test fails, and the method
            // returns false without parsing.
            if(nIndexOpenBracket < nIndexCloseBracket)
            {
                sEnabledWeekDays = sAux.substring(nIndexOpenBracket + 1, nIndexCloseBracket);

                // With the pattern HH:mm:ss, the parsed Date holds only a time of day on the epoch
                // date, in the default time zone.
                SimpleDateFormat mDateFormatter = new SimpleDateFormat("HH:mm:ss");

                sAux = sAux.substring(nIndexCloseBracket + 1);

                nIndexOpenBracket = sAux.indexOf('[');
                nIndexCloseBracket = sAux.indexOf(']');
                if(nIndexOpenBracket < nIndexCloseBracket)
                {
                    mTimeLapseStart = mDateFormatter.parse(sAux.substring(nIndexOpenBracket + 1, nIndexCloseBracket));

                    sAux = sAux.substring(nIndexCloseBracket + 1);

                    nIndexOpenBracket = sAux.indexOf('[');
                    nIndexCloseBracket = sAux.indexOf(']');
                    if(nIndexOpenBracket < nIndexCloseBracket)
                    {
                        mTimeLapseEnd = mDateFormatter.parse(sAux.substring(nIndexOpenBracket + 1, nIndexCloseBracket));

                        // True only once all three groups have been read.
                        bResult = true;
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return bResult;
    }
    //endregion

    public UpdateTrackingHelper(Context context, File fGestionDatabase, IniFileHandler ifhApp, IniFileHandler ifhLicense) throws FileNotFoundException
    {
        // The absolute path is passed as the database name with version 1; the superclass does not
        // open the file at this point.
        super(context.getApplicationContext(), fGestionDatabase.getAbsolutePath(), null, 1);

        SQLiteDatabase db;

        mContext = context.getApplicationContext();

        // These checks run after super(), so a null context throws before them.
        if(ifhApp == null)
            throw new NullPointerException("ifhApp == null");

        if(ifhLicense == null)
            throw new NullPointerException("ifhLicense == null");

        mLicenseInfo = new LicenseInfo(mContext, ifhLicense.getValue("license"));
        sLocationTrackingTableName = StringUtils.SafeToString(ifhLicense.getValue("LocationTrackingTableName"), TABLE_DEFAULT_ADM_LOCATION_TRACKING);
        sLocationTrackingStatusTableName =  StringUtils.SafeToString(ifhLicense.getValue("LocationTrackingStatusTableName"), TABLE_DEFAULT_ADM_LOCATION_TRACKING_STATUS);
        // A missing or unparsable value falls back to -1, which disables the accuracy filter.
        nMinimumAccuracy = (float)NumberUtils.SafeToDouble(ifhApp.getValue("LocationTrackingMinimumAccuracy"), -1);
        bSaveOnLocalDatabase = NumberUtils.SafeToBool(ifhApp.getValue("LocationTrackingSaveOnLocalDatabase"), false);
        bReplicate = NumberUtils.SafeToBool(ifhApp.getValue("LocationTrackingReplicate"), true);
        bIsTimeLapseSet = parseTimeLapse(StringUtils.SafeToString(ifhApp.getValue("locationtrackingtimelapse")));

        // The file must be checked before getWritableDatabase, because opening a missing path
        // would create a new empty database.
        if(!fGestionDatabase.exists())
            throw new FileNotFoundException(fGestionDatabase.getAbsolutePath() + " does not exist");

        if(fGestionDatabase.isDirectory())
            throw new FileNotFoundException(fGestionDatabase.getAbsolutePath() + " is a directory");

        // On API 16 and later, this asks the helper to open connections in write-ahead logging
        // mode, in addition to the onConfigure call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setWriteAheadLoggingEnabled(true);

        // Uses the same monitor as the synchronized insert methods, so table creation cannot
        // interleave with an insert on this instance.
        synchronized(this)
        {
            db = getWritableDatabase();
            try
            {
                createTrackingTable(db);
                createTrackingStatusTable(db);
            }
            finally
            {
                // The database is closed even if a CREATE fails; each later operation reopens it.
                Utils.closeSQLiteDatabaseSafely(db);
            }
        }

    }

    private synchronized void createTrackingTable(SQLiteDatabase db)
    {
        // IF NOT EXISTS makes repeated construction on the same file harmless; ID autoincrements,
        // and the other columns take their values from a Location.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                sLocationTrackingTableName +
                "(" +
                KEY_DATABASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_DATABASE_PROVIDER + " TEXT, " +
                KEY_DATABASE_ACCURACY + " REAL, " +
                KEY_DATABASE_ALTITUDE + " REAL, " +
                KEY_DATABASE_LATITUDE + " REAL, " +
                KEY_DATABASE_LONGITUDE + " REAL, " +
                KEY_DATABASE_BEARING + " REAL, " +
                KEY_DATABASE_SPEED + " REAL, " +
                KEY_DATABASE_DATE + " TEXT, " +
                KEY_DATABASE_TIME + " TEXT" +
                ")");
    }

    private synchronized void createTrackingStatusTable(SQLiteDatabase db)
    {
        // Holds one row per provider status change; DATE and TIME come from the current clock, not
        // from a fix.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +
                sLocationTrackingStatusTableName +
                "(" +
                KEY_DATABASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_DATABASE_PROVIDER + " TEXT, " +
                KEY_DATABASE_STATUS + " TEXT, " +
                KEY_DATABASE_DATE + " TEXT, " +
                KEY_DATABASE_TIME + " TEXT" +
                ")");
    }

    public synchronized void insertTrackingRow(Location mLocation)
    {
        SimpleDateFormat sdfDate;

        // A null location is only logged; nothing is written and no database is opened.
        if(mLocation == null)
        {
            Utils.DebugLog("XOneGPS", "insertTrackingRow(): Error, mLocation == null");

            return;
        }

        sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

        // Location.getTime() is epoch milliseconds of the fix, so DATE and TIME describe when the
        // fix was taken, formatted as dd/MM/yyyy and HH:mm:ss in the default time zone.
        Date mFixDateTime = new Date(mLocation.getTime());
        String sFixDate = sdfDate.format(mFixDateTime);
        String sFixTime = sdfTime.format(mFixDateTime);

        SQLiteDatabase db = getWritableDatabase();

        try
        {
            String sProvider = mLocation.getProvider();
            float nAccuracy = mLocation.getAccuracy();
            double nAltitude = mLocation.getAltitude();
            double nLatitude = mLocation.getLatitude();
            double nLongitude = mLocation.getLongitude();
            float nBearing = mLocation.getBearing();
            float nSpeed = mLocation.getSpeed();


            // When saving locally, a failed insert returns early, which also skips replication for
            // this fix; the finally block still closes the database.
            if(bSaveOnLocalDatabase)
            {
                ContentValues mValues = new ContentValues();
                mValues.put(KEY_DATABASE_PROVIDER, sProvider);
                mValues.put(KEY_DATABASE_ACCURACY, nAccuracy);
                mValues.put(KEY_DATABASE_ALTITUDE, nAltitude);
                mValues.put(KEY_DATABASE_LATITUDE, nLatitude);
                mValues.put(KEY_DATABASE_LONGITUDE, nLongitude);
                mValues.put(KEY_DATABASE_BEARING, nBearing);
                mValues.put(KEY_DATABASE_SPEED, nSpeed);
                mValues.put(KEY_DATABASE_DATE, sFixDate);
                mValues.put(KEY_DATABASE_TIME, sFixTime);

                long nId = db.insert(sLocationTrackingTableName, null, mValues);
                if(nId == -1)
                {
                    Utils.DebugLog("XOneGPS", "insertTrackingRow(): Error inserting new tracking row, nId == -1");

                    return;
                }
            }

            if(bReplicate)
            {
                // Each replicated row gets a fresh id, and the same id is stored in the queue row
                // and inside the SQL text, linking the two.
                String sNewRowId = generateRowId(mLicenseInfo.getDbId(), mLicenseInfo.getMid());

                StringBuilder sSql = new StringBuilder();
                sSql.append("INSERT INTO ");
                sSql.append(sLocationTrackingTableName);
                sSql.append('(');
                sSql.append(KEY_DATABASE_ROWID);
                sSql.append(',');
                sSql.append(KEY_DATABASE_PROVIDER);
                sSql.append(',');
                sSql.append(KEY_DATABASE_ACCURACY);
                sSql.append(',');
                sSql.append(KEY_DATABASE_ALTITUDE);
                sSql.append(',');
                sSql.append(KEY_DATABASE_LATITUDE);
                sSql.append(',');
                sSql.append(KEY_DATABASE_LONGITUDE);
                sSql.append(',');
                sSql.append(KEY_DATABASE_BEARING);
                sSql.append(',');
                sSql.append(KEY_DATABASE_SPEED);
                sSql.append(',');
                sSql.append(KEY_DATABASE_DATE);
                sSql.append(',');
                sSql.append(KEY_DATABASE_TIME);
                sSql.append(',');
                sSql.append(KEY_DATABASE_MID);
                sSql.append(',');
                sSql.append(KEY_DATABASE_LICENSE);
                sSql.append(',');
                sSql.append(KEY_DATABASE_PIN);
                // Text values are quoted, and the provider has its quotes escaped; numbers are
                // appended as Java renders them, for example latitude 40.4168 becomes ,40.4168,
                // and MID is unquoted.
                sSql.append(") VALUES ('");
                sSql.append(sNewRowId);
                sSql.append("','");
                sSql.append(escapeSqlLiteral(sProvider));
                sSql.append("',");
                sSql.append(nAccuracy);
                sSql.append(',');
                sSql.append(nAltitude);
                sSql.append(',');
                sSql.append(nLatitude);
                sSql.append(',');
                sSql.append(nLongitude);
                sSql.append(',');
                sSql.append(nBearing);
                sSql.append(',');
                sSql.append(nSpeed);
                sSql.append(",'");
                sSql.append(sFixDate);
                sSql.append("','");
                sSql.append(sFixTime);
                sSql.append("',");
                sSql.append(mLicenseInfo.getMid());
                sSql.append(",'");
                sSql.append(mLicenseInfo.getLicenseNumber());
                sSql.append("','");
                sSql.append(mLicenseInfo.getDeviceId());
                sSql.append("')");

                // Passes the already open database, so the queue row is written on the same
                // connection before the finally block closes it.
                insertRowInReplicaQueue(db, sLocationTrackingTableName, sNewRowId, sSql.toString());
            }
        }
        finally
        {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    public synchronized void insertProviderStatusRow(String sProvider, String sStatus)
    {
        SimpleDateFormat sdfDate;

        // TextUtils.isEmpty rejects both null and "", so neither value can reach the SQL text as
        // null.
        if(TextUtils.isEmpty(sProvider))
        {
            Utils.DebugLog("XOneGPS", "insertProviderStatusRow(): Error, sProvider == null");

            return;
        }

        if(TextUtils.isEmpty(sStatus))
        {
            Utils.DebugLog("XOneGPS", "insertProviderStatusRow(): Error, sStatus == null");

            return;
        }

        sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");

        // Status rows take the time at which this method is called, unlike tracking rows, which
        // use the fix time.
        Date mDate = new Date();
        String sDate = sdfDate.format(mDate);
        String sTime = sdfTime.format(mDate);

        SQLiteDatabase db = getWritableDatabase();

        try
        {
            if(bSaveOnLocalDatabase)
            {
                ContentValues mValues = new ContentValues();
                mValues.put(KEY_DATABASE_PROVIDER, sProvider);
                mValues.put(KEY_DATABASE_STATUS, sStatus);
                mValues.put(KEY_DATABASE_DATE, sDate);
                mValues.put(KEY_DATABASE_TIME, sTime);

                // A failed local insert returns before the replication step, as in
                // insertTrackingRow.
                long nId = db.insert(sLocationTrackingStatusTableName, null, mValues);
                if(nId == -1)
                {
                    Utils.DebugLog("XOneGPS", "insertProviderEnabledRow(): Error inserting new tracking row, nId == -1");

                    return;
                }
            }

            if(bReplicate)
            {
                String sNewRowId = generateRowId(mLicenseInfo.getDbId(), mLicenseInfo.getMid());

                // Same column layout as the tracking statement, with STATUS in place of the
                // numeric fields; provider and status are both escaped.
                String sSqlCmd = "INSERT INTO " +
                        sLocationTrackingStatusTableName +
                        "(" +
                        KEY_DATABASE_ROWID + "," +
                        KEY_DATABASE_PROVIDER + "," +
                        KEY_DATABASE_STATUS + "," +
                        KEY_DATABASE_DATE + "," +
                        KEY_DATABASE_TIME + "," +
                        KEY_DATABASE_MID + "," +
                        KEY_DATABASE_LICENSE + "," +
                        KEY_DATABASE_PIN +
                        ") VALUES ('" +
                        sNewRowId + "','" +
                        escapeSqlLiteral(sProvider) + "','" +
                        escapeSqlLiteral(sStatus) + "','" +
                        sDate + "','" +
                        sTime + "'," +
                        mLicenseInfo.getMid() + ",'" +
                        mLicenseInfo.getLicenseNumber() + "','" +
                        mLicenseInfo.getDeviceId() + "'" +
                        ")";

                insertRowInReplicaQueue(db, sLocationTrackingStatusTableName, sNewRowId, sSqlCmd);
            }
        }
        finally
        {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlLiteral(String sValue)
    {
        // A null result concatenated into quotes becomes the text 'null', not SQL NULL.
        if(sValue == null)
            return null;

        return sValue.replace("'", "''");
    }

    /**
     * Uses the caller's open database and does not close it. OPER is always 1, and a failed insert
     * is only logged, so the caller cannot tell the entry was lost.
     */
    private synchronized void insertRowInReplicaQueue(SQLiteDatabase db, String sTableName, String sNewRowId, String sSqlCmd)
    {
        String sRowIdFieldName = KEY_DATABASE_ROWID;
        String sOperIdFieldName = "OPERID";
        String sTimestampFieldName = "TIMESTAMP";
        String sOperFieldName = "OPER";
        String sMidFieldName = KEY_DATABASE_MID;
        String sSqlFieldName = "SQL";
        String sTblFieldName = "TBL";

        // TIMESTAMP holds the queueing time, which differs from the DATE and TIME stored inside
        // the SQL text.
        String sTimestamp = StringUtils.GetCurrentDateString();
        String sOperId = generateOperId(sNewRowId);

        ContentValues mValues = new ContentValues();
        mValues.put(sRowIdFieldName, sNewRowId);
        mValues.put(sOperIdFieldName, sOperId);
        mValues.put(sTimestampFieldName, sTimestamp);
        mValues.put(sOperFieldName, 1);
        mValues.put(sMidFieldName, mLicenseInfo.getMid());
        mValues.put(sSqlFieldName, sSqlCmd);
        mValues.put(sTblFieldName, sTableName);

        long nId = db.insert(TABLE_MASTER_REPLICA_QUEUE, null, mValues);
        if(nId == -1)
        {
            Utils.DebugLog("XOneGPS", "insertRowInReplicaQueue(): Error inserting replica row, nId == -1");
        }
    }

    /**
     * Builds the prefix "dbId-mid-1-", then appends dash-free UUID hex until at least 35
     * characters have been gathered. One UUID gives 32, so a second is always added, making 64.
     * The whole string is then cut to 35 characters and uppercased. For example, dbId 7 and mid 42
     * give "7-42-1-" followed by 28 hex characters.
     */
    private static String generateRowId(int nDbId, int nMid)
    {
        final int nRowIdLength = 35; // Comprimento para o rowid

        StringBuilder sb;
        String sRowId = String.format("%d-%d-1-", nDbId, nMid);
        UUID uuid = UUID.randomUUID();
        String randomUUIDString = uuid.toString();

        sb = new StringBuilder(randomUUIDString.replaceAll("-", ""));
        while(sb.length() < nRowIdLength)
        {
            uuid = UUID.randomUUID();
            randomUUIDString = uuid.toString();

            sb.append(randomUUIDString.replace("-", ""));
        }

        sRowId += sb.toString();
        // The cut applies to prefix plus hex, so larger ids leave fewer random characters.
        sRowId = sRowId.substring(0, nRowIdLength);

        return sRowId.toUpperCase();
    }

    private static String generateOperId(String strRowId)
    {
        Random mRandom = new Random();

        // Two random ints are appended with no separator between them and either may be negative,
        // so a suffix such as 123 and -45 yields "-123-45".
        String strOperId = strRowId + '-' + StringUtils.SafeToString(mRandom.nextInt()) + StringUtils.SafeToString(mRandom.nextInt());

        return strOperId.toUpperCase();
    }

    /**
     * Returns true when the fix's accuracy radius is at or below the threshold. For example, with
     * a threshold of 50, an accuracy of 30 passes and 80 fails. Fixes that report no accuracy are
     * rejected. Unless the filter is off, the location is dereferenced, so null throws.
     */
    public boolean hasMinimumAccuracy(Location mLocation)
    {
        // An exact comparison against the -1 default; any other negative threshold rejects every
        // fix that has an accuracy.
        if(nMinimumAccuracy == -1)
            return true;

        if(!mLocation.hasAccuracy())
            return false;

        float nLocationAccuracy = mLocation.getAccuracy();

        if(nLocationAccuracy > nMinimumAccuracy)
            return false;

        return true;
    }
}
