/*
 * Stores parsed news bundles in SQLite as one news row per item plus one message row per locale,
 * and reads them back through a joined view named single. Every public database method
 * synchronizes on one class-wide lock. Write methods notify the content URI that registerObserver
 * listens on, except that saveItems stays silent when nothing changed. saveItems runs saveItem for
 * each bundle, each in its own transaction, and then prunes news older than a year. Read methods
 * return counts or open cursors over the view, and the caller must close those cursors.
 */
package app.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.Iterator;

/**
 * SQLite storage for news items and their localized messages.
 */
public class NewsDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Static, so every helper instance in the process serializes its database calls on the same
     * monitor.
     */
    private static final Object LOCK = new Object();
    /**
     * Kept for the content resolver and for the package name used to build the news URI.
     */
    @NonNull
    private Context context;

    public NewsDatabaseHelper(@NonNull Context context)
    {
        // Database file news_base at schema version 3; onUpgrade handles stored versions 1 and 2.
        super(context, "news_base", null, 3);

        this.context = context;
    }

    @NonNull
    private static Uri buildContentUri(@NonNull Context context)
    {
        return Uri.parse("content://" + context.getPackageName() + "/news");
    }

    private void notifyContentChanged()
    {
        context.getContentResolver().notifyChange(buildContentUri(context), null);
    }

    public static void registerObserver(@NonNull Context context, @NonNull ContentObserver observer)
    {
        // notifyForDescendants is false, so the observer only hears about changes to this exact
        // URI, which is the one notifyContentChanged uses.
        context.getContentResolver().registerContentObserver(buildContentUri(context), false, observer);
    }

    private boolean exists(@NonNull SQLiteDatabase db, int version)
    {
        String columns[] = new String[]{"id"};
        String selection = "id=?";
        String arguments[] = new String[]{Integer.toString(version)};
        // The bundle version serves as the news id; the result is true when at least one news row
        // carries it.
        Cursor cursor = db.query("news", columns, selection, arguments, null, null, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    private boolean saveItem(@NonNull SQLiteDatabase db, @NonNull NewsBundle bundle)
    {
        boolean success = false;
        db.beginTransaction();

        try
        {
            ContentValues values = new ContentValues();
            values.put("id", bundle.getVersion());
            values.put("date", bundle.getDate().getTime());

            // Existing items are updated instead of reinserted, because the values hold only id
            // and date and the update therefore leaves the stored is_read and is_notified flags as
            // they were.
            if (exists(db, bundle.getVersion()))
            {
                if (db.update("news", values, "id=?", new String[]{Integer.toString(bundle.getVersion())}) > 0)
                {
                    success = true;
                }
            }
            else
            {
                // insert returns -1 on failure, which leaves success false.
                if (db.insert("news", null, values) != -1)
                {
                    success = true;
                }
            }

            // Message inserts are not checked; UNIQUE (id, locale) ON CONFLICT REPLACE makes a
            // repeated locale overwrite its earlier row instead of adding a second one.
            Iterator keys = bundle.getKeys().iterator();

            while (keys.hasNext())
            {
                String locale = (String) keys.next();
                NewsBundle.LocalizedEntry entry = bundle.getEntry(locale);
                values.clear();
                values.put("language", entry.getLanguage());
                values.put("locale", entry.getLocale());
                values.put("title", entry.getTitle());
                values.put("body", entry.getBody());
                values.put("id", bundle.getVersion());
                db.insert("message", null, values);
            }

            // Reached only if nothing threw, so an exception part-way rolls back the news row and
            // any messages already written; success reports only the news row write.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return success;
    }

    private int deleteOldNews()
    {
        int count = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        try
        {
            // news older than one year
            long time = System.currentTimeMillis() - 365L * 24L * 60L * 60L * 1000L;
            // The long literals keep the product, 31,536,000,000 ms, from overflowing int, whose
            // maximum is about 2.1 billion. Deleted news rows take their messages with them
            // through ON DELETE CASCADE, which onOpen enables on writable connections.
            count = db.delete("news", "date < ?", new String[]{String.valueOf(time)});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        return count;
    }


    public boolean saveItems(@NonNull Collection<NewsBundle> items)
    {
        synchronized (LOCK)
        {
            SQLiteDatabase db = getWritableDatabase();
            int count = 0;

            NewsBundle newsBundle;

            for (Iterator iterator = items.iterator(); iterator.hasNext(); )
            {
                newsBundle = (NewsBundle) iterator.next();
                if (saveItem(db, newsBundle))
                {
                    count++;
                }
            }
            boolean newsAdded = false;
            // count mixes saved bundles with pruned news rows, and only whether it is above zero
            // matters. Example: two bundles saved and none expired gives 2, true and a
            // notification; an empty collection with nothing expired gives 0, false and no
            // notification.
            count += deleteOldNews();

            if (count > 0)
            {
                newsAdded = true;
            }

            if (newsAdded)
            {
                notifyContentChanged();
            }

            return newsAdded;
        }
    }

    public int markAllRead()
    {
        synchronized (LOCK)
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_read", Integer.valueOf(1));
            // A null where clause updates every news row; the result is the number of rows
            // touched, and the notification goes out even when that is 0.
            int result = db.update("news", values, null, null);
            notifyContentChanged();
            return result;
        }
    }

    public int updateStatus(@NonNull NewsRecord record)
    {
        synchronized (LOCK)
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            // Flags are only ever set. An unset one keeps its stored value, so markNotified working
            // from a row read before a concurrent markRead does not make the item unread again.
            if (record.isRead())
            {
                values.put("is_read", 1);
            }
            // Unlike is_read, is_notified is always written, so a record with it false clears the
            // stored flag.
            values.put("is_notified", record.isNotified() == true ? 1 : 0);
            // Returns the number of rows updated, 0 when no news row has this id.
            int result = db.update("news", values, "id=?", new String[]{String.valueOf(record.getId())});
            notifyContentChanged();
            return result;
        }
    }

    private int countNews(@NonNull SQLiteDatabase db)
    {
        int count = 0;
        // Counts the news table itself, so items without any message are included, unlike the
        // queries on the view.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM news", null);

        if (cursor.moveToFirst())
        {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    public int countAllNews()
    {
        synchronized (LOCK)
        {
            SQLiteDatabase db = getReadableDatabase();
            return countNews(db);
        }
    }

    @NonNull
    public Cursor getNewsById(int id)
    {
        synchronized (LOCK)
        {
            SQLiteDatabase db = getReadableDatabase();
            String orderBy = "date DESC, id DESC";
            // The view has one row per message, so an id with several locales yields several rows.
            return db.query("single", null, "id=?", new String[]{Integer.toString(id)}, null, null, orderBy);
        }
    }

    @NonNull
    public Cursor getAllNews()
    {
        synchronized (LOCK)
        {
            SQLiteDatabase db = getReadableDatabase();
            // Newest date first, with the higher id first among equal dates.
            String query = "SELECT * FROM  single ORDER BY date DESC, id DESC";
            return db.rawQuery(query, new String[0]);
        }
    }

    public int countUnreadNews()
    {
        synchronized (LOCK)
        {
            SQLiteDatabase db = getReadableDatabase();
            // DISTINCT id collapses the per-locale rows of the view to one per news item; items
            // with no message rows drop out of the inner join and are not counted.
            String query = "SELECT DISTINCT id FROM  single WHERE  is_read=?";
            Cursor cursor = db.rawQuery(query, new String[]{"0"});
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db)
    {
        super.onOpen(db);
        // Existing tables and the view are dropped first, so creation starts from an empty schema.
        db.execSQL("DROP TABLE IF EXISTS news;");
        db.execSQL("DROP TABLE IF EXISTS message;");
        db.execSQL("DROP VIEW IF EXISTS single;");
        // UNIQUE (id) ON CONFLICT REPLACE makes a second insert with the same id replace the old
        // row; is_read and is_notified start at 0.
        db.execSQL("CREATE TABLE news (_id INTEGER PRIMARY KEY, id INTEGER, date INTEGER, is_read INTEGER DEFAULT 0, INTEGER, is_notified INTEGER DEFAULT 0," +
                "UNIQUE (id) ON CONFLICT REPLACE);");
        // Messages point at their news row by id and are deleted or re-keyed along with it, and
        // each news id holds at most one message per locale.
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY, body TEXT, language TEXT, locale TEXT, title TEXT, id INTEGER, FOREIGN KEY(id) " +
                " REFERENCES news(id) ON DELETE CASCADE ON UPDATE CASCADE" +
                "," + "UNIQUE (id, locale) ON CONFLICT REPLACE);");
        // Pairs each message with its news row's id, date and flags; every read method except
        // countAllNews queries this view.
        db.execSQL("CREATE VIEW IF NOT EXISTS single AS " +
                " SELECT message._id, news.id, news.date, news.is_read, news.is_notified, message.title, message.body, message.locale " +
                " FROM news INNER JOIN message ON news.id=message.id;");
    }

    @Override
    public void onOpen(@NonNull SQLiteDatabase db)
    {
        super.onOpen(db);

        if (!db.isReadOnly())
        {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.beginTransaction();

        // Case 1 falls through into case 2: a version 1 database gains is_notified and then gets
        // the rebuilt view, while version 2 only gets the rebuilt view. Any other stored version
        // throws.
        switch (oldVersion)
        {
            case 1:
                db.execSQL("ALTER TABLE news ADD COLUMN is_notified INTEGER DEFAULT 0;");
            case 2:
                break;
            default:
                throw new IllegalStateException("Unimplemented case occurred while upgrading news table(s); old version: " + oldVersion +
                        "; new version: " + newVersion);
        }

        // The view is dropped and recreated so that its column list includes is_notified.
        db.execSQL("DROP VIEW IF EXISTS single;");
        db.execSQL("CREATE VIEW IF NOT EXISTS single AS " +
                " SELECT message._id, news.id, news.date, news.is_read, news.is_notified, message.title, message.body, message.locale " +
                " FROM news INNER JOIN message ON news.id=message.id;");
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
