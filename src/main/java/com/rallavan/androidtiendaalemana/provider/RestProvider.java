package com.rallavan.androidtiendaalemana.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.rallavan.util.Constants;
import com.rallavan.util.download.StoreRestDownloadManager;
import com.rallavan.util.http.cache.CachedResponseData;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

/**
 * Read-only provider over the store's XML feeds, authority
 * com.rallavan.androidtiendaalemana.provider.rest. The store URL comes in the "url" query parameter;
 * its body is taken from the REST cache, or fetched when not cached. The selection is the XPath of
 * the row elements (e.g. "/books/book"); each projected column is "_id" (the row index) or "/child"
 * (the text of that child element of the row). Book rows (those with "/repositoryId") also get a
 * "status" column, the library status of that book. The cursor's extras hold the url's "page".
 */
public class RestProvider extends ContentProvider {

	private static final String TAG = RestProvider.class.getName();

	private static final String STATUS = "status";
	private static final String REPOSITORY_ID = "/repositoryId";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final String url = uri.getQueryParameter("url");
		try {
			final StoreRestDownloadManager dm = StoreRestDownloadManager.getInstance(getContext());
			final CachedResponseData cached = dm.isCached(url);
			final InputSource source = cached != null ? new InputSource(new ByteArrayInputStream(cached.getResponseBody()))
					: new InputSource(new StringReader(dm.getSync(url, null, 1, true, false).getResponseBodyAsString()));

			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
			final XPath xpath = XPathFactory.newInstance().newXPath();
			final NodeList rows = (NodeList) xpath.evaluate(selection, document, XPathConstants.NODESET);

			// Book rows also carry the library status that PriceBinder reads.
			String[] columns = projection;
			final boolean withStatus = Arrays.asList(projection).contains(REPOSITORY_ID) && !Arrays.asList(projection).contains(STATUS);
			if (withStatus) {
				columns = Arrays.copyOf(projection, projection.length + 1);
				columns[projection.length] = STATUS;
			}

			// "/child" paths are evaluated relative to the row element.
			final XPathExpression[] paths = new XPathExpression[columns.length];
			for (int c = 0; c < columns.length; c++) {
				if (columns[c].startsWith("/")) paths[c] = xpath.compile(columns[c].substring(1));
			}
			final int repositoryIdColumn = Arrays.asList(columns).indexOf(REPOSITORY_ID);
			final int statusColumn = Arrays.asList(columns).indexOf(STATUS);

			final Bundle extras = new Bundle();
			final String page = Uri.parse(url).getQueryParameter(Constants.PAGE_PARAMETER);
			extras.putInt(Constants.PAGE_PARAMETER, page == null ? 0 : Integer.parseInt(page));

			// AbstractCursor.setExtras needs API 23, so the extras are returned by an override.
			final MatrixCursor cursor = new MatrixCursor(columns, rows.getLength()) {
				@Override
				public Bundle getExtras() {
					return extras;
				}
			};

			for (int i = 0; i < rows.getLength(); i++) {
				final Node row = rows.item(i);
				final Object[] values = new Object[columns.length];
				for (int c = 0; c < columns.length; c++) {
					if (BaseColumns._ID.equals(columns[c])) values[c] = (long) i;
					else if (paths[c] != null) values[c] = paths[c].evaluate(row);
				}
				if (statusColumn > -1 && repositoryIdColumn > -1) {
					values[statusColumn] = LibraryManager.getStoreBookStatusForRepositoryIdAsString(getContext().getContentResolver(), (String) values[repositoryIdColumn]);
				}
				cursor.addRow(values);
			}

			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
		catch (Exception e) {
			if (Constants.DO_LOGGING) {
				Log.e(TAG, "Failure reading " + url, e);
			}
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.rallavan.rest";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The REST provider is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The REST provider is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The REST provider is read-only");
	}
}
