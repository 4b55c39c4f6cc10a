// Stand-in for the phone's media store, the content provider of authority "media". Rows are kept
// in memory by id; a row's file is folder/RELATIVE_PATH/DISPLAY_NAME. Register it with
// Robolectric.setupContentProvider(DeviceGallery.class, "media").
package com.evrivel.unreal.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

public class DeviceGallery extends ContentProvider
{
	public final Map<Long, ContentValues> rows = new TreeMap<>();
	public File folder = new File("target/gallery");
	private long lastId;

	public File file(ContentValues row)
	{
		return new File(new File(folder, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
				row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		rows.put(++lastId, new ContentValues(values));
		return ContentUris.withAppendedId(uri, lastId);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null)
		{
			throw new FileNotFoundException("No gallery row: " + uri);
		}
		File file = file(row);
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// The selection and its arguments are ignored and the uri's id alone picks the row,
		// whereas the media provider applies the selection.
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null)
		{
			return 0;
		}
		row.putAll(values);
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		ContentValues row = rows.remove(ContentUris.parseId(uri));
		if (row == null)
		{
			return 0;
		}
		file(row).delete();
		return 1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// This always returns null, so a query here finds no rows, whereas the device's media
		// provider returns a cursor.
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
