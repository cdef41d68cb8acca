package com.pelvera.db.impl.contacts;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelvera.db.DataApps;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.XoneApplication;

/** A collection on a "contacts" connection lists the phone's contacts that match its condition. */
@RunWith(RobolectricTestRunner.class)
public class ContactsConnectionTest
{
	/** The phone's contacts provider: its contacts (_id, display_name). */
	public static class Provider extends ContentProvider
	{
		private SQLiteDatabase m_db;

		@Override
		public boolean onCreate()
		{
			m_db = SQLiteDatabase.create(null);
			m_db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
			m_db.execSQL("INSERT INTO contacts VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Eva')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			return m_db.query("contacts", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Test
	public void listsTheContactsFilteredByACondition() throws Exception
	{
		Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
		XoneApplication app = DataApps.load("contacts", "", "SELECT id, name FROM contacts", "idfieldname=\"id\"",
				"<prop name=\"name\" type=\"T50\"/>");
		assertEquals(Arrays.asList("Bob", "Eva"), DataApps.list(app.GetCollection("Clients"), "id>1", "name"));
	}

	@Test
	public void aConditionOnANameHoldingAFieldNameFindsIt() throws Exception
	{
		Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY).m_db
				.execSQL("INSERT INTO contacts VALUES (4, 'David')");
		XoneApplication app = DataApps.load("contacts", "", "SELECT id, name FROM contacts", "idfieldname=\"id\"",
				"<prop name=\"name\" type=\"T50\"/>");
		assertEquals(Arrays.asList("David"), DataApps.list(app.GetCollection("Clients"), "name='David'", "name"));
	}
}
