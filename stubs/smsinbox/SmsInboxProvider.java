// Stand-in for the phone's SMS inbox (content://sms/inbox, authority "sms"): messages go in with
// ContentResolver.insert (address, body, date) and come out, newest first, with the sender's
// address at column 2 and the body at column 13, as the app reads them.
package smsinbox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SmsInboxProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "thread_id", "address", "person", "date", "date_sent",
            "protocol", "read", "status", "type", "reply_path_present", "subject", "service_center", "body"};
    private final List<Object[]> mMessages = new ArrayList<Object[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            cursor.addRow(mMessages.get(i));
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = mMessages.size() + 1;
        Long date = values.getAsLong("date");
        mMessages.add(new Object[] {id, id, values.getAsString("address"), null,
                date != null ? date : System.currentTimeMillis(), null, 0, 0, -1, 1, 0, null, null, values.getAsString("body")});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/sms";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
