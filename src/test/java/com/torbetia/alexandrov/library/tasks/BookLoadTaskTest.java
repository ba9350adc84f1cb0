/*
 * Runs BookLoadTask over cp1251 text files and checks the listener's event order, the text marks
 * found from headings, and the page layout. Each test writes or names a source and starts the task
 * with a 300 by 400 view and 16 px text. It then waits through the rule until onBookLoadEnd raises
 * m_ended. Every callback is logged in m_events, and the pages handed during layout gather in
 * m_handedPages for comparison with the finished book.
 */
package com.torbetia.alexandrov.library.tasks;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.calronix.app.AppTestRule;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.Page;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.PageMark;
import com.torbetia.alexandrov.library.model.TextMark;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.utils.BookUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookLoadTaskTest {
    private static final String[] WORDS = {"snow", "road", "lantern", "the", "north", "keeper", "a", "travellers", "over"};

    @Rule
    public AppTestRule app = new AppTestRule();

    private BookInfo m_bookInfo;
    private ViewParams m_viewParams;
    private final List<String> m_events = new ArrayList<>();
    private Book m_book;
    /**
     * Raised only by onBookLoadEnd; the waits poll it on success and on error alike.
     */
    private boolean m_ended;
    /**
     * Collects the pages of every onBookLayoutProgress call, in arrival order.
     */
    private final PageArray m_handedPages = new PageArray();

    @Before
    public void setUp() {
        m_bookInfo = new BookInfo();
        m_bookInfo.index = 77;
        m_bookInfo.title = "Night Roads";
        m_bookInfo.authors = "John Smith";
        m_viewParams = new ViewParams();
        m_viewParams.m_width = 300;
        m_viewParams.m_height = 400;
        m_viewParams.m_textPaint = new TextPaint();
        m_viewParams.m_textPaint.setTextSize(16);
    }

    private void load() throws Exception {
        start();
        app.waitFor(() -> m_ended);
    }

    private BookLoadTask start() {
        return (BookLoadTask) new BookLoadTask(m_bookInfo, new BookLoadTask.IBookLoadListener() {
            @Override
            public void onBookLoadBegin() {
                m_events.add("begin");
            }

            @Override
            public void onBookFormatError(String error) {
                m_events.add("error");
            }

            @Override
            public void onBookFormatEnd(BookInfo bookInfo, BookViewParams bookViewParams) {
                m_events.add("format");
            }

            @Override
            public void onBookLayoutProgress(PageArray pages) {
                m_events.add("pages");
                m_handedPages.addAll(pages);
            }

            @Override
            public void onBookLoadEnd(Book book) {
                m_book = book;
                m_ended = true;
            }
        }).execute(m_viewParams);
    }

    private String paragraph(int seed) {
        StringBuilder builder = new StringBuilder();
        // Word count is 30 + seed % 40, so 30 to 69 words, and word cnt is WORDS[(seed * 7 + cnt *
        // cnt) % 9]. For seed 1 that gives 31 words starting travellers, over, lantern.
        for (int cnt = 0; cnt < 30 + seed % 40; cnt++) {
            builder.append(cnt == 0 ? "" : " ").append(WORDS[(seed * 7 + cnt * cnt) % WORDS.length]);
        }
        // Each paragraph ends with a full stop and a blank line, in CRLF like the rest of the
        // source.
        return builder.append(".\r\n\r\n").toString();
    }

    @Test
    public void formatsHeadingsIntoMarksAndLaysOutPages() throws Exception {
        // The text holds the title, an author line, an annotation heading, a prologue, a part
        // heading, six chapters of 25 paragraphs each and a numbered appendix. That is enough for
        // many pages.
        StringBuilder source = new StringBuilder("Night Roads\r\n\r\nJohn Smith\r\nАннотация\r\n\r\n" + paragraph(1)
                + "Пролог\r\n\r\n" + paragraph(2) + paragraph(3) + "Часть первая\r\n\r\n" + paragraph(4));
        for (int chapter = 1; chapter <= 6; chapter++) {
            source.append("Глава ").append(chapter).append("\r\n\r\n");
            for (int cnt = 0; cnt < 25; cnt++) {
                source.append(paragraph(chapter * 100 + cnt));
            }
        }
        source.append("1. Appendix\r\n\r\n").append(paragraph(5));
        m_bookInfo.fileCover = "cover.png";
        m_bookInfo.fileText = "night.txt";
        // The file is written to FileManager's own path in cp1251, so the task finds it through
        // fileText and must decode that charset to match the Cyrillic headings.
        Files.write(FileManager.getInstance().getFile(m_bookInfo.fileText).toPath(), source.toString().getBytes(Charset.forName("cp1251")));

        // The main thread takes the laid out blocks only after the whole layout ran.
        start().get();
        app.waitFor(() -> m_ended);

        // Each mark's line runs from its offset to the next newline, and a ContentMark's title
        // must equal that line. The author and annotation lines become page marks, headings become
        // contents marks, and one page mark sits on an empty line.
        String text = BookUtils.readBookText(m_book);
        List<String> marks = new ArrayList<>();
        for (TextMark mark : m_book.getTextMarks()) {
            String line = text.substring(mark.getOffset(), text.indexOf('\n', mark.getOffset()));
            assertTrue(mark instanceof PageMark || ((ContentMark) mark).getTitle().equals(line));
            marks.add((mark instanceof PageMark ? "page " : "contents ") + line);
        }
        assertEquals("[page John Smith, page Аннотация, contents Пролог, contents Часть первая, page , contents Глава 1,"
                + " contents Глава 2, contents Глава 3, contents Глава 4, contents Глава 5, contents Глава 6, contents 1. Appendix]", marks.toString());

        StringBuilder pages = new StringBuilder();
        for (int cnt = 0; cnt < m_book.getPagesCount(); cnt++) {
            String page = m_book.getPageText(cnt).toString();
            StaticLayout layout = new StaticLayout(page, m_viewParams.m_textPaint, m_viewParams.m_width, Layout.Alignment.ALIGN_NORMAL,
                    m_viewParams.m_lineSpacingMultiplier, m_viewParams.m_lineSpacingExtra, m_viewParams.m_includeFontPadding);
            // StaticLayout adds an empty line after a trailing newline, so that line is skipped.
            // The bottom of the last real line must stay within the 400 px height.
            int lines = page.endsWith("\n") ? layout.getLineCount() - 2 : layout.getLineCount() - 1;
            assertTrue("page " + cnt + " overflows", layout.getLineBottom(lines) <= m_viewParams.m_height);
            pages.append(page);
        }
        // The joined pages must give the whole text back, so nothing is lost or repeated. Each
        // mark must then open the page it is found on.
        assertEquals(text, pages.toString());
        for (TextMark mark : m_book.getTextMarks()) {
            assertTrue(text.startsWith(m_book.getPageText(m_book.getPageNumber(mark.getOffset())).toString(), mark.getOffset()));
        }
        // Only the first four events are fixed: begin, format, then at least two layout blocks.
        assertEquals(Arrays.asList("begin", "format", "pages", "pages"), m_events.subList(0, 4));
        // Each block handed to the screen holds its own pages, the book's first ones in order.
        for (int cnt = 0; cnt < m_handedPages.size(); cnt++) {
            Page page = m_handedPages.get(cnt);
            assertEquals(m_book.getPageText(cnt).toString(), text.substring(page.b, page.e));
        }
    }

    @Test
    public void bookWithoutAuthorsGetsNoAuthorPageBreaks() throws Exception {
        m_bookInfo.authors = "";
        m_bookInfo.fileText = "plain.txt";
        Files.write(FileManager.getInstance().getFile(m_bookInfo.fileText).toPath(),
                ("Night Roads\r\n\r\n" + paragraph(1) + paragraph(2)).getBytes(Charset.forName("cp1251")));

        load();

        // With an empty author and no headings in the text, the task produces no marks at all.
        assertEquals(0, m_book.getTextMarks().size());
    }

    @Test
    public void failedDownloadEndsWithFormatError() throws Exception {
        m_bookInfo.urlCover = new File(app.dataDir, "storage/covers/books1.png").toURI().toString();
        // The text URL names a missing file beside the existing cover, so only the text download
        // fails.
        m_bookInfo.urlText = m_bookInfo.urlCover.replace("covers/books1.png", "books/missing.txt");

        load();

        // The failure skips format and layout, and fileText stays null. No .jpg may be left in
        // FileManager's folder, and onBookLoadEnd still runs, with an empty book.
        assertEquals("[begin, error]", m_events.toString());
        assertNull(m_bookInfo.fileText);
        assertEquals(0, FileManager.getInstance().getDir().listFiles((dir, name) -> name.endsWith(".jpg")).length);
        assertNotNull(m_book);
        assertEquals(0, m_book.getPagesCount());
    }
}
