/*
 * Loads one book for reading on a background thread and reports each stage to a listener on the
 * main thread. doInBackground first looks for a stored book for the same view parameters.
 * Otherwise it downloads the files if needed, waiting on a nested download task through
 * wait/notify on this task. It then reformats the raw text once into paragraphs while recording
 * page and contents marks, cuts the text into pages for the view size, and saves the book. Stage
 * reports travel as Bundles tagged with a NOTIFY_ID_* value through publishProgress and are turned
 * back into listener calls in onProgressUpdate.
 */
package com.torbetia.alexandrov.library.tasks;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.db.BookDbHelper;
import com.torbetia.alexandrov.library.db.BookInfoDbHelper;
import com.torbetia.alexandrov.library.manager.FileManager;
import com.torbetia.alexandrov.library.model.Book;
import com.torbetia.alexandrov.library.model.BookViewParams;
import com.torbetia.alexandrov.library.model.ContentMark;
import com.torbetia.alexandrov.library.model.Page;
import com.torbetia.alexandrov.library.model.PageArray;
import com.torbetia.alexandrov.library.model.PageMark;
import com.torbetia.alexandrov.library.model.TextMarkArray;
import com.torbetia.alexandrov.library.model.ViewParams;
import com.torbetia.alexandrov.library.model.data.BookInfo;
import com.torbetia.alexandrov.library.model.data.BookInfoArray;
import com.torbetia.alexandrov.library.utils.BookUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class BookLoadTask extends AsyncTask<ViewParams, Bundle, Book> {

    /**
     * Values stored under NOTIFY_DATA_ID so onProgressUpdate can tell the three kinds of progress
     * Bundle apart.
     */
    public static final int NOTIFY_ID_FORMAT_ERROR = 0;
    public static final int NOTIFY_ID_FORMAT_END = 1;
    public static final int NOTIFY_ID_LAYOUT_PROGRESS = 2;
    /**
     * Bundle keys: the id is always present, and each notify method adds only the keys that its
     * kind needs.
     */
    public static final String NOTIFY_DATA_ID = "id";
    public static final String NOTIFY_DATA_ERROR = "error";
    public static final String NOTIFY_DATA_BOOK_INFO = "book_info";
    public static final String NOTIFY_DATA_VIEW_PARAMS = "view_params";
    public static final String NOTIFY_DATA_PAGES = "pages";

    /**
     * The download task receives this same instance and fills in its file names, and format clears
     * a name once it has deleted that file.
     */
    private BookInfo m_bookInfo;
    /**
     * Set from the first execute argument in doInBackground; layout reads the page height, width,
     * paint and spacing from it.
     */
    private ViewParams m_viewParams = null;

    /**
     * Text is laid out in blocks of at least this many characters, each stretched to the end of a
     * paragraph, so each StaticLayout stays bounded and progress can be published per block.
     */
    private static final int LAYOUT_TEXT_BLOCK_LENGTH = 8192;

    private IBookLoadListener m_listener;

    public BookLoadTask(@NonNull BookInfo bookInfo, @NonNull IBookLoadListener listener) {
        super();
        m_bookInfo = bookInfo;
        m_listener = listener;
    }

    /**
     * Every method runs on the main thread. The order is begin, then either a format error or a
     * format end, then zero or more layout-progress calls, then load end; a stored book goes
     * straight from begin to load end.
     */
    public interface IBookLoadListener {
        void onBookLoadBegin();
        void onBookFormatError(String error);
        void onBookFormatEnd(BookInfo bookInfo, BookViewParams bookViewParams);
        void onBookLayoutProgress(PageArray pages);
        void onBookLoadEnd(Book book);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        m_listener.onBookLoadBegin();
    }

    @Override
    protected Book doInBackground(ViewParams... arguments) {
        Book book = null;
        // Only the first argument is read, so execute must be given at least one ViewParams.
        m_viewParams = arguments[0];

        BookViewParams bookViewParams = new BookViewParams(m_viewParams);

        try {

            BookDbHelper bookDBHelper = new BookDbHelper();
            // A stored book matching both the info and the view parameters skips download,
            // formatting and layout; only its text is read back from file.
            book = bookDBHelper.get(m_bookInfo, bookViewParams);
            if (book != null) {
                book.setText(BookUtils.readBookText(book));
                return book;
            }

            book = new Book(m_bookInfo, bookViewParams);

            // download returns only after the nested task ends or is cancelled; its outcome is not
            // checked here.
            if (!BookUtils.isBookDownloaded(book)) {
                download();
            }

            if (!isCancelled()) {

                // Formatting rewrites the text file itself, so it runs once per downloaded book;
                // the book info is stored only after formatting succeeds.
                if (!BookUtils.isBookFormatted(book)) {
                    boolean isBookFormatted = format(book);
                    // On cancel the task returns before anything is stored, and format has not
                    // written the file.
                    if (isCancelled()) {
                        return book;
                    }
                    // format returns false after an IOException, by which point it has already
                    // tried to delete the book's files.
                    if (!isBookFormatted) {
                        notifyFormatError(R.string.error_book_load_format);
                        return book;
                    }
                    BookInfoDbHelper bookInfoDBHelper = new BookInfoDbHelper();
                    bookInfoDBHelper.set(book.getBookInfo());
                }
                // Sent both for a freshly formatted book and for one formatted on an earlier load.
                notifyFormatEnd(book.getBookInfo(), book.getBookViewParams());

                layout(book);
                if (!isCancelled()) {
                    // The book is saved only when layout ran to the end, so a cancelled layout
                    // leaves no partial pages stored.
                    BookUtils.saveBook(book);
                }
            }

        }
        catch (OutOfMemoryError error) {
            error.printStackTrace();
            book = null;
        }
        return book;
    }

    @Override
    protected void onProgressUpdate(Bundle... progres) {
        Bundle data = progres[0];
        int notifyId = data.getInt(NOTIFY_DATA_ID);
        switch (notifyId) {
            case NOTIFY_ID_FORMAT_ERROR: {
                String error = data.getString(NOTIFY_DATA_ERROR);
                m_listener.onBookFormatError(error);
                break;
            }
            case NOTIFY_ID_FORMAT_END: {
                BookInfo bookInfo = data.getParcelable(NOTIFY_DATA_BOOK_INFO);
                BookViewParams bookViewParams = data.getParcelable(NOTIFY_DATA_VIEW_PARAMS);
                m_listener.onBookFormatEnd(bookInfo, bookViewParams);
                break;
            }
            case NOTIFY_ID_LAYOUT_PROGRESS: {
                @SuppressWarnings("unchecked")
                ArrayList<Page> pagesList = (ArrayList<Page>) data.getSerializable(NOTIFY_DATA_PAGES);
                PageArray pages = new PageArray();
                pages.addAll(pagesList);
                m_listener.onBookLayoutProgress(pages);
                break;
            }
        }
    }

    @Override
    protected void onPostExecute(Book book) {
        super.onPostExecute(book);
        // AsyncTask skips onPostExecute after cancel, so the listener hears onBookLoadEnd only
        // from runs that were not cancelled.
        m_listener.onBookLoadEnd(book);
    }

    private void notifyFormatError(int resId){
        Bundle progressBundle = new Bundle();
        progressBundle.putInt(NOTIFY_DATA_ID, NOTIFY_ID_FORMAT_ERROR);
        // The message text is looked up on the background thread, and only the string crosses to
        // the main thread.
        progressBundle.putString(NOTIFY_DATA_ERROR, LibraryApplication.getInstance().getString(resId));
        publishProgress(progressBundle);
    }

    private void notifyFormatEnd(BookInfo bookInfo, BookViewParams bookViewParams) {
        Bundle progressBundle = new Bundle();
        progressBundle.putInt(NOTIFY_DATA_ID, NOTIFY_ID_FORMAT_END);
        progressBundle.putParcelable(NOTIFY_DATA_BOOK_INFO, bookInfo);
        progressBundle.putParcelable(NOTIFY_DATA_VIEW_PARAMS, bookViewParams);
        publishProgress(progressBundle);
    }

    private void notifyLayoutProgress(PageArray pages) {
        Bundle progressBundle = new Bundle();
        progressBundle.putInt(NOTIFY_DATA_ID, NOTIFY_ID_LAYOUT_PROGRESS);
        progressBundle.putSerializable(NOTIFY_DATA_PAGES, pages);
        publishProgress(progressBundle);
    }

    /**
     * Blocks the background thread until the nested download finishes. Its end and cancel
     * callbacks run on the main thread and wake this thread through notifyDownloaded; the
     * download's result message is not used.
     */
    private void download() {
        BookInfoArray bookInfos = new BookInfoArray();
        bookInfos.add(m_bookInfo);
        BooksDownloadTask downloader = new BooksDownloadTask(new BooksDownloadTask.IBooksDownloadListener() {
            @Override
            public void onBooksDownloadBegin() {
            }

            @Override
            public void onBooksDownloadEnd(String result) {
                try {
                    notifyDownloaded();
                }
                catch (InterruptedException error) {
                }
            }

            @Override
            public void onBooksDownloadCancel(int count, String result) {
                try {
                    notifyDownloaded();
                }
                catch (InterruptedException error) {
                }
            }

            @Override
            public void onBookDownloaded(int count, BookInfo bookInfo) {
            }

        });
        // Runs beside this task rather than queued behind it, and is started under this task's
        // monitor, so its end cannot be notified before the wait begins.
        synchronized (this) {
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookInfos);
            try {
                waitDownloaded();
            }
            catch (InterruptedException error) {
            }
        }
    }

    /**
     * Rewrites the book's text file in place, reading and writing it as cp1251, and collects the
     * text marks on the way. Each input line is classified in a fixed order (author, title,
     * chapter, part, annotation, prologue, indented, blank, numbered heading, plain), and the
     * first match decides what is appended. Returns true only when the new text was written.
     */
    private boolean format(Book book) {
        boolean isFormatted = false;
        FileManager fileManager = FileManager.getInstance();
        BookInfo bookInfo = book.getBookInfo();
        String lowerTitle = bookInfo.title.toLowerCase();
        ArrayList<String> authorsNames = combineAuthorsNames(book);

        try {
            FileInputStream fileInputStream = fileManager.openFileInputStream(bookInfo.fileText);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "cp1251"));
            String inputString;
            // Seeded with a line that is neither blank nor indented, so the first line of the file
            // can never count as an author line.
            String prevString = "something";
            boolean skipNext = false;
            StringBuilder stringBuilder = new StringBuilder();
            TextMarkArray textMarks = new TextMarkArray();

            while (!isCancelled()) {
                inputString = bufferedReader.readLine();
                if (inputString == null) {
                    break;
                }

                String lowerLine = inputString.toLowerCase();

                boolean isAuthor = false;
                // An author name counts only on a line that follows a blank or space-indented
                // line.
                if (prevString.equals("") || prevString.startsWith(" ")) {
                    for (String author : authorsNames) {
                        if (lowerLine.startsWith(author)) {
                            isAuthor = true;
                            break;
                        }
                    }
                }
                prevString = inputString;
                // An author line starts a new page. For example, with authors "Ivanov Ivan" a line
                // "Ivan Ivanov Stories" after a blank line gets a PageMark at its offset.
                if (isAuthor) {
                    stringBuilder.append("\n");
                    textMarks.add(new PageMark(stringBuilder.length()));
                    stringBuilder.append(inputString);
                    stringBuilder.append("\n");
                }
                else if (lowerLine.startsWith(lowerTitle)) {
                    stringBuilder.append("\n");
                    stringBuilder.append(inputString);
                    stringBuilder.append("\n");
                }
                else if (isChapter(lowerLine)) {
                    stringBuilder.append("\n");
                    textMarks.add(new ContentMark(inputString, stringBuilder.length()));
                    stringBuilder.append(inputString);
                }
                else if (isPart(lowerLine)) {
                    stringBuilder.append("\n");
                    textMarks.add(new ContentMark(inputString, stringBuilder.length()));
                    stringBuilder.append(inputString);
                    stringBuilder.append("\n");
                    textMarks.add(new PageMark(stringBuilder.length()));
                }
                else if (isAnnotation(lowerLine)) {
                    stringBuilder.append("\n");
                    textMarks.add(new PageMark(stringBuilder.length()));
                    stringBuilder.append(inputString);
                }
                else if (isPrologue(lowerLine)) {
                    stringBuilder.append("\n");
                    textMarks.add(new ContentMark(inputString, stringBuilder.length()));
                    stringBuilder.append(inputString);
                }
                else if (inputString.startsWith("   ")) {
                    stringBuilder.append("\n");
                    stringBuilder.append(inputString);
                    skipNext = true;
                }
                else if (inputString.equals("") || inputString.isEmpty()) {
                    stringBuilder.append("\n    ");
                    skipNext = true;
                }
                else if (inputString.length() > 1 && Character.isDigit(inputString.charAt(0)) && inputString.charAt(1) == '.') {
                    stringBuilder.append("\n");
                    textMarks.add(new ContentMark(inputString, stringBuilder.length()));
                    stringBuilder.append(inputString);
                }
                else {
                    // A plain line right after an indented or blank line joins it; any other plain
                    // line opens its own four-space-indented line.
                    if (skipNext) {
                        stringBuilder.append(inputString);
                    }
                    else {
                        stringBuilder.append("\n    ");
                        stringBuilder.append(inputString);
                    }
                    skipNext = false;
                }

            }
            bufferedReader.close();

            // Nothing is written after a cancel, so the original text stays on disk and the book
            // keeps its previous marks.
            if (!isCancelled()) {
                FileOutputStream fileOutputStream = fileManager.openFileOutputStream(bookInfo.fileText);
                try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "cp1251"))) {
                    bufferedWriter.write(stringBuilder.toString());
                }
                book.setTextMarks(textMarks);
                isFormatted = true;
            }
        }
        catch (IOException error) {
            error.printStackTrace();
            boolean isDeleted = fileManager.deleteFile(bookInfo.fileCover);
            if (isDeleted) {
                bookInfo.fileCover = "";
            }
            isDeleted = fileManager.deleteFile(bookInfo.fileText);
            if (isDeleted) {
                bookInfo.fileText = "";
            }
        }
        return isFormatted;
    }

    /**
     * Cuts the formatted text into pages, each a start and end character offset. A page closes
     * when a line starts exactly at the next text mark offset, or when a line's bottom passes the
     * page bottom. pageBottom is carried from block to block so that pages can cross block
     * borders.
     */
    private void layout(Book book) {
        String text = BookUtils.readBookText(book);
        book.setText(text);
        TextMarkArray textMarks = book.getTextMarks();
        int textMarkCnt = 0;
        PageArray pages = new PageArray();
        int begin = 0;
        int height = m_viewParams.m_height;
        int bottom;
        int linesBottom = 0;
        int pageBottom = height;
        int textLength = text.length();
        // textLength + 1 can never equal a line start, so it stands for having no more marks.
        int nextTextMarkOffset = textMarkCnt < textMarks.size() ? textMarks.get(textMarkCnt).getOffset() : textLength + 1;

        // A three-line sample measures the padding: allLineHeight is a middle line's height, and
        // firstLineGap and lastLineGap are the extra height of the first and last lines over it.
        StaticLayout staticLayout = new StaticLayout("Top\nGap\nBot", m_viewParams.m_textPaint, m_viewParams.m_width, Layout.Alignment.ALIGN_NORMAL,
                m_viewParams.m_lineSpacingMultiplier, m_viewParams.m_lineSpacingExtra, m_viewParams.m_includeFontPadding);
        int allLineHeight = staticLayout.getLineBottom(1) - staticLayout.getLineTop(1);
        int firstLineGap = staticLayout.getLineBottom(0) - allLineHeight;
        int lastLineGap = staticLayout.getLineBottom(2) - staticLayout.getLineTop(2) - allLineHeight;

        int textPos = 0;
        while (textPos < textLength) {
            // Блок продлевается до конца абзаца
            int end = textPos + LAYOUT_TEXT_BLOCK_LENGTH;
            if (end < textLength) {
                while (end < textLength
                        && text.charAt(end) != '\n') {
                    ++end;
                }
                if (end < textLength) {
                    ++end;
                }
            }
            else {
                end = textLength;
            }
            String textBlock = text.substring(textPos, end);

            staticLayout = new StaticLayout(textBlock, m_viewParams.m_textPaint, m_viewParams.m_width, Layout.Alignment.ALIGN_NORMAL,
                    m_viewParams.m_lineSpacingMultiplier, m_viewParams.m_lineSpacingExtra, m_viewParams.m_includeFontPadding);

            // Moves pageBottom into the coordinates of the new layout, which start at 0. For
            // example, with pageBottom 1000 and the last block's counted lines ending at 800, 200
            // plus the firstLineGap added after that block remain for the new block's first lines.
            pageBottom -= linesBottom;
            // Holds only the pages closed in this block. They are published and then appended to
            // the book below; a new list each block, as the published one is read on the main thread.
            pages = new PageArray();
            int linesCount = staticLayout.getLineCount();
            int lastLineCnt = linesCount - 1;
            int preLastLineCnt = lastLineCnt - 1;
            for (int cnt = 0; cnt < linesCount && !isCancelled(); ++cnt) {

                int lineBegin = textPos + staticLayout.getLineStart(cnt);
                int lineEnd = textPos + staticLayout.getLineEnd(cnt);
                // Text ending in a newline gives an empty last line, which is skipped rather than
                // counted.
                if (cnt == lastLineCnt) {
                    String lastLine = text.substring(lineBegin, lineEnd);
                    if (lastLine.isEmpty()) {
                        break;
                    }
                }
                bottom = staticLayout.getLineBottom(cnt);
                linesBottom = bottom;
                // When the block ends in an empty line, lastLineGap is taken off the line before
                // it, and that value is the linesBottom carried into the next block.
                if (cnt == preLastLineCnt) {
                    String lastLine = text.substring(textPos + staticLayout.getLineStart(lastLineCnt), textPos + staticLayout.getLineEnd(lastLineCnt));
                    if (lastLine.isEmpty()) {
                        linesBottom = bottom - lastLineGap;
                    }
                }

                // A mark forces a page break only when a line begins at exactly its offset, and
                // the marks are used up in order, one per break.
                if (lineBegin == nextTextMarkOffset) {
                    pages.add(new Page(begin, lineBegin));
                    begin = lineBegin;
                    // The new page runs a full height from this line's top. firstLineGap is taken
                    // off unless this is the layout's first line, whose bottom already includes
                    // that gap.
                    pageBottom = staticLayout.getLineTop(cnt) + height;
                    if (cnt != 0) {
                        pageBottom -= firstLineGap;
                    }
                    ++textMarkCnt;
                    nextTextMarkOffset = textMarkCnt < textMarks.size() ? textMarks.get(textMarkCnt).getOffset() : textLength + 1;
                }
                else if (linesBottom <= pageBottom) {
                    continue;
                }
                else {
                    // The line does not fit, so the page closes before it and a new page starts
                    // with this line.
                    pages.add(new Page(begin, lineBegin));
                    begin = lineBegin;
                    pageBottom = staticLayout.getLineTop(cnt) + height;
                    if (cnt != 0) {
                        pageBottom -= firstLineGap;
                    }
                    continue;
                }
            }
            pageBottom += firstLineGap;

            if (isCancelled()) {
                break;
            }

            // Only the last block closes the final page, running to the end of the text. Earlier
            // blocks publish their closed pages first, and the last block's pages reach the
            // listener only through the finished book.
            textPos = end;
            if (textPos >= textLength) {
                if (begin < textLength) {
                    pages.add(new Page(begin, textLength));
                }
            }
            else {
                notifyLayoutProgress(pages);
            }
            book.addPages(pages);

        }
    }

    /**
     * Splits the lowercased authors on "," and then on " ". A single token is kept unless it is
     * empty, as an empty name would start every line. Two tokens are kept in both orders, for
     * example "ivanov ivan" and "ivan ivanov". Three or more tokens, including those from a space
     * after a comma, add nothing.
     */
    private ArrayList<String> combineAuthorsNames(Book book) {
        ArrayList<String> authorNames = new ArrayList<>();
        String bookAuthors = book.getBookInfo().authors.toLowerCase();
        String[] authors = bookAuthors.split(",");
        for (String lastFirst : authors) {
            String[] names = lastFirst.split(" ");
            switch (names.length) {
                case 1: {
                    if (!names[0].isEmpty()) {
                        authorNames.add(names[0]);
                    }
                    break;
                }
                case 2: {
                    authorNames.add(names[0] + " " + names[1]);
                    authorNames.add(names[1] + " " + names[0]);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return authorNames;
    }

    /**
     * The four heading tests compare the trimmed, lowercased line against Russian words for
     * prologue, annotation, chapter and part; the chapter and part words must be followed by a
     * space.
     */
    private boolean isPrologue(String string) {
        return string.trim().startsWith("пролог");
    }

    private boolean isAnnotation(String string) {
        return string.trim().startsWith("аннотация");
    }

    private boolean isChapter(String string) {
        return string.trim().startsWith("глава ");
    }

    private boolean isPart(String string) {
        return string.trim().startsWith("часть ");
    }

    /**
     * wait releases this task's monitor, which download holds around it, so notifyDownloaded can
     * enter from the main thread and wake this single waiter.
     */
    private synchronized void waitDownloaded() throws InterruptedException
    {
        wait();
    }

    private synchronized void notifyDownloaded() throws InterruptedException {
        notify();
    }

}
