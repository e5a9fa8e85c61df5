/*
 * Stand-in for android.support.v4.content.FileProvider (Android support library v4), the content
 * provider that the SDK's manifest declares under the authority "<package>.joyplefileprovider"
 * (account.core.Joyple.checkJoypleProvider looks for it before the profile image is picked). It
 * serves files below the roots named in its paths xml (meta-data
 * "android.support.FILE_PROVIDER_PATHS"), by content URIs of the form
 * content://<authority>/<root name>/<path below the root>. Only <cache-path> roots, the kind the
 * SDK's res/xml/joyple_file_paths.xml declares, are read.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * There is no static getUriForFile here, unlike the support library's FileProvider, so callers
 * build content URIs by hand in the form described above.
 */
public class FileProvider extends ContentProvider {

    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";
    private static final String TAG_CACHE_PATH = "cache-path";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_PATH = "path";

    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    private final Map<String, File> mRoots = new HashMap<String, File>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Reads the roots from the paths xml of this provider's authority.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        // Unlike the support library, which throws SecurityException when the provider is exported
        // or lacks grantUriPermissions, this stub accepts either setting.
        String authority = info.authority.split(";")[0];
        ProviderInfo withMetaData = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (withMetaData == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        XmlResourceParser in = withMetaData.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
        if (in == null) {
            throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
        }

        try {
            int type;
            while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && TAG_CACHE_PATH.equals(in.getName())) {
                    // A cache-path without a name is stored under a null key here, while the
                    // support library throws IllegalArgumentException for an empty name.
                    String name = in.getAttributeValue(null, ATTR_NAME);
                    String path = in.getAttributeValue(null, ATTR_PATH);
                    File root = path == null ? context.getCacheDir() : new File(context.getCacheDir(), path);
                    mRoots.put(name, root.getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        } finally {
            in.close();
        }
    }

    /**
     * One row with the file's display name and size.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        if (projection == null) {
            projection = COLUMNS;
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            }
        }

        String[] usedCols = new String[i];
        Object[] usedValues = new Object[i];
        System.arraycopy(cols, 0, usedCols, 0, i);
        System.arraycopy(values, 0, usedValues, 0, i);

        MatrixCursor cursor = new MatrixCursor(usedCols, 1);
        cursor.addRow(usedValues);
        return cursor;
    }

    /**
     * The MIME type for the file's extension, else application/octet-stream.
     */
    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(uri);
        int lastDot = file.getName().lastIndexOf('.');
        if (lastDot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(lastDot + 1));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    /**
     * Deletes the file; returns 1 when it was deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getFileForUri(uri).delete() ? 1 : 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
    }

    private File getFileForUri(Uri uri) {
        String path = uri.getEncodedPath();
        int splitIndex = path == null ? -1 : path.indexOf('/', 1);
        if (splitIndex < 0) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        String tag = Uri.decode(path.substring(1, splitIndex));
        path = Uri.decode(path.substring(splitIndex + 1));

        File root = mRoots.get(tag);
        if (root == null) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }

        File file;
        try {
            file = new File(root, path).getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + uri);
        }
        if (!file.getPath().startsWith(root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
