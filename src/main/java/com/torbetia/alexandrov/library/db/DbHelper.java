/*
 * Defines a base SQLite helper built on ORMLite that creates six tables for book info, view
 * parameters, books, bookmarks, applications and ads, with subclasses supplying the database name,
 * version and file name. Generic protected get, set, delete, getAll and setAll methods look up the
 * DAO for an entity class and run one operation on it. Each of them catches SQLException, prints
 * it and returns null, false or nothing, so callers must expect those values on failure. printDump
 * reads four of the tables back through getAll and writes them to the log.
 */
package com.torbetia.alexandrov.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.Bookmark;
import com.torbetia.alexandrov.library.model.data.Ad;
import com.torbetia.alexandrov.library.model.data.Application;
import com.torbetia.alexandrov.library.model.data.BookInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class DbHelper extends OrmLiteSqliteOpenHelper {

    protected DbHelper(Context context, String databaseName, int databaseVersion) {
        // Null selects the default cursor factory; the version given here decides whether onCreate
        // or onUpgrade runs on open.
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failure on one table is thrown on, so the open helper rolls the whole schema back and
        // the next open creates it again.
        try {
            TableUtils.createTable(connectionSource, BookInfo.class);
            TableUtils.createTable(connectionSource, BookViewParams.class);
            TableUtils.createTable(connectionSource, Book.class);
            TableUtils.createTable(connectionSource, Bookmark.class);
            TableUtils.createTable(connectionSource, Application.class);
            TableUtils.createTable(connectionSource, Ad.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any version change drops every table and recreates it, whatever oldVersion and newVersion
     * are, so all stored books, bookmarks and ads are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Passing true ignores errors for tables that do not exist, so a half-built schema can
            // still be dropped. The first four drops run in the reverse of the creation order.
            TableUtils.dropTable(connectionSource, Bookmark.class, true);
            TableUtils.dropTable(connectionSource, Book.class, true);
            TableUtils.dropTable(connectionSource, BookViewParams.class, true);
            TableUtils.dropTable(connectionSource, BookInfo.class, true);
            TableUtils.dropTable(connectionSource, Application.class, true);
            TableUtils.dropTable(connectionSource, Ad.class, true);

            // A RuntimeException thrown from onCreate is not caught by the SQLException handler
            // below and propagates out of the upgrade.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            // A failed drop is only printed, so onCreate is skipped and the upgrade returns
            // normally with whatever tables remain.
            e.printStackTrace();
        }
    }

    public abstract String getDbFileName();

    /**
     * Getting the DAO and asking whether its table exists makes ORMLite open the database, which
     * runs onCreate or onUpgrade if the stored version differs; the boolean result is discarded.
     */
    public void forceUpgrade() {
        try {
            Dao<BookInfo, ?> dao = this.getDao(BookInfo.class);

            dao.isTableExists();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the row whose id equals the id field of the given object; returns null both when no
     * row matches and when the query fails.
     */
    protected <T> T get(Class<T> cls, T object) {
        T result = null;
        try {
            Dao<T, ?> dao = this.getDao(cls);
            result = dao.queryForSameId(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * createOrUpdate inserts the object when its id is absent or not stored yet, and otherwise
     * updates the existing row.
     */
    protected <T> void set(Class<T> cls, T object) {
        try {
            Dao<T, ?> dao = this.getDao(cls);
            dao.createOrUpdate(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when exactly one row was removed; no match and a failure both leave the
     * count at 0 and give false.
     */
    protected <T> boolean delete(Class<T> cls, T object) {
        int nmb = 0;
        try {
            Dao<T, ?> dao = this.getDao(cls);
            nmb = dao.delete(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return nmb == 1;
    }

    /**
     * Returns null rather than an empty list when the query fails.
     */
    protected <T> List<T> getAll(Class<T> cls) {
        List<T> result = null;
        try {
            Dao<T, ?> dao = this.getDao(cls);

            result = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each map key is a column name and each value must match by equality, with all entries
     * combined by AND; the values are passed as query arguments, not pasted into the SQL.
     */
    protected <T> List<T> getAll(Class<T> cls, Map<String, Object> filter) {
        List<T> result = null;
        try {
            Dao<T, ?> dao = this.getDao(cls);

            result = dao.queryForFieldValuesArgs(filter);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected <T> void setAll(final Class<T> cls, final List<T> all) {
        try {
            final Dao<T, ?> dao = this.getDao(cls);

            // The clear and the inserts are one transaction, so a failing create leaves the table
            // with its old rows.
            TransactionManager.callInTransaction(this.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The table is cleared first, so after a commit it holds exactly the items of
                    // the list, in list order of insertion.
                    TableUtils.clearTable(getConnectionSource(), cls);

                    for (T item : all) {
                        dao.create(item);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs every row of BookInfo, BookViewParams, Book and Bookmark, each as a header such as
     * "BookInfo 0:" followed by its dump lines indented by two spaces; the Application and Ad
     * tables are not printed.
     */
    public static <T extends DbHelper> void printDump(T dbHelper) {
        List<BookInfo> bookInfos = dbHelper.getAll(BookInfo.class);
        for (int cnt = 0; cnt < bookInfos.size(); cnt++) {
            BookInfo bookInfo = bookInfos.get(cnt);
            print(String.format("BookInfo %d:", cnt));
            ArrayList<String> dump = bookInfo.getDump();
            for (String str : dump) {
                print("  " + str);
            }
        }
        List<BookViewParams> bookViewParamsList = dbHelper.getAll(BookViewParams.class);
        for (int cnt = 0; cnt < bookViewParamsList.size(); cnt++) {
            BookViewParams bookViewParams = bookViewParamsList.get(cnt);
            print(String.format("BookViewParams %d:", cnt));
            ArrayList<String> dump = bookViewParams.getDump();
            for (String str : dump) {
                print("  " + str);
            }
        }
        List<Book> books = dbHelper.getAll(Book.class);
        for (int cnt = 0; cnt < books.size(); cnt++) {
            Book book = books.get(cnt);
            print(String.format("Book %d:", cnt));
            ArrayList<String> dump = book.getDump();
            for (String str : dump) {
                print("  " + str);
            }
        }
        List<Bookmark> bookmarks = dbHelper.getAll(Bookmark.class);
        for (int cnt = 0; cnt < bookmarks.size(); cnt++) {
            Bookmark bookmark = bookmarks.get(cnt);
            print(String.format("Bookmark %d:", cnt));
            ArrayList<String> dump = bookmark.getDump();
            for (String str : dump) {
                print("  " + str);
            }
        }
    }

    /**
     * All dump output goes to the info log under the tag "DBH".
     */
    private static void print(String msg) {
        Log.i("DBH", msg);
    }

}
