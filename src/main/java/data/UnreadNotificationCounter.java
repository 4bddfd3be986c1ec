package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * The device's store of received push notifications (SQLite): the push helper inserts them, the
 * drawer badge counts the unread ones, and the notifications screen lists them page by page and
 * marks the opened ones read.
 */
public class UnreadNotificationCounter extends SQLiteOpenHelper {

    /**
     * Rows per page of getNotificationsPage.
     */
    static final int PAGE_SIZE = 20;

    public UnreadNotificationCounter(Context context) {
        super(context, "notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notification (id INTEGER PRIMARY KEY AUTOINCREMENT, titre TEXT, description TEXT, type TEXT, vu TEXT, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues values(NotificationItem item) {
        ContentValues values = new ContentValues();
        values.put("titre", item.getTitre());
        values.put("description", item.getDescription());
        values.put("type", item.getType());
        values.put("vu", item.getVu());
        values.put("date", item.getDate());
        return values;
    }

    /**
     * The item's id is ignored: the store numbers the rows itself.
     */
    public void insertNotification(NotificationItem item) {
        getWritableDatabase().insert("notification", null, values(item));
    }

    public int getUnreadCount() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notification WHERE vu = ?", new String[]{"0"})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Newest first; a page past the end is empty.
     */
    public Vector getNotificationsPage(int page) {
        Vector page_items = new Vector();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, titre, description, type, vu, date FROM notification ORDER BY id DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(PAGE_SIZE), String.valueOf(page * PAGE_SIZE)})) {
            while (cursor.moveToNext()) {
                page_items.add(new NotificationItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)));
            }
        }
        return page_items;
    }

    /**
     * Writes the item's fields, its read mark among them, over the row with its id.
     */
    public void updateNotification(NotificationItem item) {
        getWritableDatabase().update("notification", values(item), "id = ?", new String[]{String.valueOf(item.getId())});
    }
}
