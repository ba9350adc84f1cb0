/*
 * Stores one library entry as an ORMLite row keyed by a string id derived from the fanfic flag and
 * the index. Each entry holds the published data (title, authors, cycle, addresses) and the user
 * state (downloaded files, reading offset, read flag, text marks). copyParams takes over a fresh
 * published record together with its user state, while copyUserState and reset copy or clear only
 * the user part. equals and hashCode go by the id, so lists and sets treat two instances of the
 * same book as one. The whole object can cross components as a Parcelable.
 */
package com.torbetia.alexandrov.library.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torbetia.alexandrov.library.model.TextMarkArray;

import java.util.ArrayList;

/**
 * A book or fanfic of the library, with what the user did with it: downloaded files, reading
 * position, read flag and the text marks found when its text was formatted.
 */
@DatabaseTable(tableName = "book_info")
public class BookInfo implements Parcelable {

    /**
     * The values stored in flags; toInt gives the number the column holds, which isFanfic compares
     * against.
     */
    public enum Flags {
        none(0),
        Fanfic(1);

        private int m_id;

        Flags(int id) {
            m_id = id;
        }

        public int toInt() {
            return m_id;
        }
    }

    /**
     * Column name of flags, public so that queries can filter fanfics by it.
     */
    public static final String FIELD_FLAGS = "flags";

    /**
     * Built from the fanfic flag and the index when not set, so a book keeps its id across
     * downloads: "book12", "fan7".
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    public String title = "";
    /**
     * Comma separated.
     */
    @DatabaseField
    public String authors = "";
    @DatabaseField
    public String series = "";
    @DatabaseField
    public String cycle = "";
    /**
     * Position of the book within its cycle.
     */
    @DatabaseField
    public long cycleNumber = 0;
    @DatabaseField
    public String description = "";
    @DatabaseField
    public String urlCover = "";
    @DatabaseField
    public String urlText = "";
    /**
     * Null while not downloaded.
     */
    @DatabaseField
    public String fileCover = null;
    @DatabaseField
    public String fileText = null;
    /**
     * Holds a single Flags number, not a bit set: isFanfic tests for equality with Fanfic's value
     * 1.
     */
    @DatabaseField(columnName = FIELD_FLAGS)
    public int flags = Flags.none.toInt();
    @DatabaseField
    public int index = 0;
    /**
     * Version of the database the book first appeared in.
     */
    @DatabaseField
    public int dbVersion = 0;
    @DatabaseField
    public int startOffset = 0;
    /**
     * Private, so it can only be turned on through setRead or copied from another instance; reset
     * leaves it alone.
     */
    @DatabaseField
    private boolean read = false;
    /**
     * Null while the text is not formatted.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public TextMarkArray textMarks = null;

    /**
     * No-argument constructor for ORMLite.
     */
    public BookInfo() {
    }

    public String getId() {
        // The id is fixed the first time it is asked for, and changing flags or index afterwards
        // no longer changes it. For example, a fanfic with index 7 gets fan7.
        if (id == null) {
            id = (isFanfic() ? "fan" : "book") + index;
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isFanfic() {
        return flags == Flags.Fanfic.toInt();
    }

    public boolean isRead() {
        return read;
    }

    public void setRead() {
        read = true;
    }

    /**
     * Forgets the download: files, text marks and reading position. The read flag stays.
     */
    public void reset() {
        // Clears the file names and marks so the book reads as neither downloaded nor formatted,
        // and reading starts again at offset 0.
        fileCover = null;
        fileText = null;
        textMarks = null;
        startOffset = 0;
    }

    /**
     * Copies another instance of the same book into this one.
     */
    public void copyParams(BookInfo bookInfo) {
        // Copies the raw id field, so a null id stays null and getId later derives it from the
        // copied flags and index.
        id = bookInfo.id;
        title = bookInfo.title;
        authors = bookInfo.authors;
        series = bookInfo.series;
        cycle = bookInfo.cycle;
        cycleNumber = bookInfo.cycleNumber;
        description = bookInfo.description;
        urlCover = bookInfo.urlCover;
        urlText = bookInfo.urlText;
        // User state is also taken from the other instance, so no separate copyUserState call is
        // needed after this one.
        copyUserState(bookInfo);
        flags = bookInfo.flags;
        index = bookInfo.index;
        dbVersion = bookInfo.dbVersion;
    }

    /**
     * Copies what the user did with the book: downloaded files, text marks, reading position and
     * read flag.
     */
    public void copyUserState(BookInfo bookInfo) {
        fileCover = bookInfo.fileCover;
        fileText = bookInfo.fileText;
        textMarks = bookInfo.textMarks;
        startOffset = bookInfo.startOffset;
        read = bookInfo.read;
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when their ids match, whatever their other fields; getId may
        // assign the id as a side effect.
        return obj instanceof BookInfo && getId().equals(((BookInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both rely on getId.
        return getId().hashCode();
    }

    public ArrayList<String> getDump() {
        ArrayList<String> dump = new ArrayList<>();
        dump.add("id: " + getId());
        dump.add("title: " + title);
        dump.add("authors: " + authors);
        dump.add("cycle: " + cycle + " #" + cycleNumber + ", series: " + series);
        dump.add("flags: " + flags + ", index: " + index + ", dbVersion: " + dbVersion);
        dump.add("files: " + fileCover + ", " + fileText);
        dump.add("startOffset: " + startOffset + ", read: " + read);
        // Shows only the number of marks, or none when the text has not been formatted.
        dump.add("textMarks: " + (textMarks != null ? textMarks.size() : "none"));
        return dump;
    }

    // <editor-fold defaultstate="collapsed" desc="Parcelable">

    protected BookInfo(Parcel in) {
        // Reads in the same order that writeToParcel writes. fileCover and fileText may arrive as
        // null, since Parcel strings can carry null.
        id = in.readString();
        title = in.readString();
        authors = in.readString();
        series = in.readString();
        cycle = in.readString();
        cycleNumber = in.readLong();
        description = in.readString();
        urlCover = in.readString();
        urlText = in.readString();
        fileCover = in.readString();
        fileText = in.readString();
        flags = in.readInt();
        index = in.readInt();
        dbVersion = in.readInt();
        startOffset = in.readInt();
        read = in.readInt() != 0;
        // The mark list arrives as a Java-serialized object, or null when none was written.
        textMarks = (TextMarkArray) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelFlags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(authors);
        dest.writeString(series);
        dest.writeString(cycle);
        dest.writeLong(cycleNumber);
        dest.writeString(description);
        dest.writeString(urlCover);
        dest.writeString(urlText);
        dest.writeString(fileCover);
        dest.writeString(fileText);
        dest.writeInt(flags);
        dest.writeInt(index);
        dest.writeInt(dbVersion);
        dest.writeInt(startOffset);
        dest.writeInt(read ? 1 : 0);
        // Written last, to match the constructor's last read.
        dest.writeSerializable(textMarks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<BookInfo> CREATOR = new Creator<BookInfo>() {
        @Override
        public BookInfo createFromParcel(Parcel in) {
            return new BookInfo(in);
        }

        @Override
        public BookInfo[] newArray(int size) {
            return new BookInfo[size];
        }
    };

    // </editor-fold>
}
