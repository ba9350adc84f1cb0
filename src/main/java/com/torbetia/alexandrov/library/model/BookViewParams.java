/*
 * Records the page size, font and line spacing that a book layout was computed with, stored as an
 * ORMLite row, so a stored layout can be checked against the current view before it is reused. The
 * copying constructor turns a ViewParams into an instance. isEqual compares every field exactly,
 * so any change of size, font or spacing makes the layout unusable. Instances also travel between
 * components as a Parcelable, and the Parcel constructor must read fields in the same order that
 * writeToParcel writes them.
 */
package com.torbetia.alexandrov.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * The view parameters a stored book layout was made for.
 */
@DatabaseTable(tableName = "book_view_params")
public class BookViewParams implements Parcelable {
    /**
     * ORMLite generates this on insert. It takes no part in isEqual, so two rows with different
     * ids but the same parameters compare equal.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    public int m_pageWidth;
    @DatabaseField
    public int m_pageHeight;
    @DatabaseField
    public String m_fontName = "";
    @DatabaseField
    public float m_fontSize;
    @DatabaseField
    public float m_lineSpacingMultiplier;
    @DatabaseField
    public float m_lineSpacingExtra;
    @DatabaseField
    public boolean m_includeFontPadding;

    /**
     * No-argument constructor that ORMLite needs to build the rows it reads.
     */
    public BookViewParams() {
    }

    public BookViewParams(ViewParams viewParams) {
        m_pageWidth = viewParams.m_width;
        m_pageHeight = viewParams.m_height;
        m_fontName = viewParams.m_fontName;
        // The size comes from the paint rather than from a field of ViewParams, so it is whatever
        // the paint was last set to.
        m_fontSize = viewParams.m_textPaint.getTextSize();
        m_lineSpacingMultiplier = viewParams.m_lineSpacingMultiplier;
        m_lineSpacingExtra = viewParams.m_lineSpacingExtra;
        m_includeFontPadding = viewParams.m_includeFontPadding;
    }

    /**
     * True when a layout made for these parameters fits the given view.
     */
    public boolean isEqual(ViewParams viewParams) {
        // Wraps the view in a temporary instance so both overloads share one comparison.
        return isEqual(new BookViewParams(viewParams));
    }

    public boolean isEqual(BookViewParams params) {
        // Floats are compared with ==, so a font size of 16.0 and one of 16.001 count as
        // different. m_fontName of this instance must not be null, or equals throws.
        return m_pageWidth == params.m_pageWidth
                && m_pageHeight == params.m_pageHeight
                && m_fontName.equals(params.m_fontName)
                && m_fontSize == params.m_fontSize
                && m_lineSpacingMultiplier == params.m_lineSpacingMultiplier
                && m_lineSpacingExtra == params.m_lineSpacingExtra
                && m_includeFontPadding == params.m_includeFontPadding;
    }

    /**
     * Lines for debug output, one per group of fields.
     */
    public ArrayList<String> getDump() {
        ArrayList<String> dump = new ArrayList<>();
        dump.add("id: " + id);
        dump.add("page: " + m_pageWidth + "x" + m_pageHeight);
        dump.add("font: " + m_fontName + " " + m_fontSize);
        dump.add("spacing: " + m_lineSpacingMultiplier + " + " + m_lineSpacingExtra + ", padding: " + m_includeFontPadding);
        return dump;
    }

    // <editor-fold defaultstate="collapsed" desc="Parcelable">

    protected BookViewParams(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; reordering one side
        // alone shifts every later value.
        id = in.readInt();
        m_pageWidth = in.readInt();
        m_pageHeight = in.readInt();
        m_fontName = in.readString();
        m_fontSize = in.readFloat();
        m_lineSpacingMultiplier = in.readFloat();
        m_lineSpacingExtra = in.readFloat();
        // The boolean travels as an int, 1 for true and 0 for false.
        m_includeFontPadding = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(m_pageWidth);
        dest.writeInt(m_pageHeight);
        dest.writeString(m_fontName);
        dest.writeFloat(m_fontSize);
        dest.writeFloat(m_lineSpacingMultiplier);
        dest.writeFloat(m_lineSpacingExtra);
        dest.writeInt(m_includeFontPadding ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<BookViewParams> CREATOR = new Creator<BookViewParams>() {
        @Override
        public BookViewParams createFromParcel(Parcel in) {
            return new BookViewParams(in);
        }

        @Override
        public BookViewParams[] newArray(int size) {
            return new BookViewParams[size];
        }
    };

    // </editor-fold>
}
