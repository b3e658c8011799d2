/*
 * Runs PDFActivity under Robolectric against a local Backend whose received list logs each request
 * as a map of its path and fields. Each test writes a generated PDF with PDFBox into a temporary
 * folder and opens the screen through an ActivityController. It then checks the page label,
 * control bar, dialogs and toasts, the records and progress the server got, or the rows kept in
 * LectureDao when offline. setUp stores the Backend address and user u1 before any screen opens,
 * and tearDown stops the Backend.
 */
package com.solrifen.zhitu.phone.ui.study;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrifen.zhitu.phone.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.vudroid.core.DocumentView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import unnamed.AppConstants;
import unnamed.Lecture;
import unnamed.LectureDao;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Backend backend;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = new Backend(folder.getRoot());
        // Stored before a screen opens so its request threads post to this Backend; user u1 scopes
        // the lecture_cache rows that readCache finds.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppConstants.SERVER_URL_KEY, backend.url()).putString("user_id", "u1").commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private File pdf(String name, int pages) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (PDDocument document = new PDDocument()) {
            // Blank pages are enough, since the tests depend only on the page count.
            for (int i = 0; i < pages; i++)
                document.addPage(new PDPage());
            document.save(file);
        }
        return file;
    }

    private Lecture lecture(String id, int pages, int lastPos) throws Exception {
        Lecture lecture = new Lecture();
        lecture.lectureId = id;
        lecture.courseId = "c1";
        lecture.courseSesstionId = "s1";
        // itemType 2 comes back as the record's it field, as the first test checks; downStatus 3
        // marks the file as already downloaded.
        lecture.itemType = 2;
        lecture.downStatus = 3;
        lecture.filePath = pdf(id + ".pdf", pages).getPath();
        lecture.lastPos = lastPos;
        return lecture;
    }

    private ActivityController<PDFActivity> controller(Lecture lecture) {
        return Robolectric.buildActivity(PDFActivity.class,
                new Intent(context, PDFActivity.class).putExtra(StudyBaseActivity.EXTRA_LECTURE, lecture));
    }

    private PDFActivity open(Lecture lecture) {
        // setup drives the screen through create, start, resume and visible, so it is on screen
        // when returned.
        return controller(lecture).setup().get();
    }

    /**
     * Returns the first child of pdf_layout with the given type, or null; the tests find the
     * document view, page label and progress bar this way.
     */
    private static View child(PDFActivity activity, Class<?> type) {
        ViewGroup layout = activity.findViewById(R.id.pdf_layout);
        for (int i = 0; i < layout.getChildCount(); i++)
            if (type.isInstance(layout.getChildAt(i)))
                return layout.getChildAt(i);
        return null;
    }

    private static String label(PDFActivity activity) {
        return ((TextView) child(activity, TextView.class)).getText().toString();
    }

    /** Waits for the request to path that carries the field, and returns it. */
    private Map<String, String> received(String path, String key, String value) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, because sends run on background threads; the
        // sleep sits in the update so it runs only after a full scan misses. value.equals also
        // keeps a request that lacks the field from matching, since get returns null for it.
        for (int i = 0; i < 100; i++, Thread.sleep(50))
            for (Map<String, String> request : backend.received)
                if (request.get("path").equals(path) && value.equals(request.get(key)))
                    return request;
        throw new AssertionError("not received: " + path + " " + key + "=" + value + " in " + backend.received);
    }

    private int count(String key, String value) {
        int count = 0;
        // Counts matches across every path, so a field name that records and progress share is
        // counted for both.
        for (Map<String, String> request : backend.received)
            count += value.equals(request.get(key)) ? 1 : 0;
        return count;
    }

    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        // A second LectureDao opens the same study.db that the activity wrote.
        try (Cursor cursor = new LectureDao(context).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext())
                values.add(cursor.getString(0));
        }
        return values;
    }

    @Test
    public void downloadedLectureOpensAtLastPosAndSendsTheOpenRecord() throws Exception {
        // Lecture j1 has 3 pages and lastPos 2, so the label reads 2/3.
        PDFActivity activity = open(lecture("j1", 3, 2));
        assertEquals("2/3", label(activity));
        assertTrue(activity.findViewById(R.id.next_btn).isClickable());
        View controlBar = activity.findViewById(R.id.control_bar);
        assertEquals(View.VISIBLE, controlBar.getVisibility());
        // Advancing the main looper by 3 s lets the control bar's delayed hide run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, controlBar.getVisibility());

        // The record with ad 10 is the one sent on opening; its it is the lecture's itemType 2 and
        // its sp is page 2.
        Map<String, String> record = received("/study/record", "ad", "10");
        assertEquals("2", record.get("it"));
        assertEquals("2", record.get("sp"));
        assertEquals("j1", record.get("itemId"));
        // vs names this viewing session; the back-key test checks that the closing record reuses
        // it.
        assertFalse(record.get("vs").isEmpty());
        Map<String, String> progress = received("/study/progress", "lectureId", "j1");
        assertEquals("2", progress.get("lastPos"));
        assertEquals("c1", progress.get("courseId"));

        // An out-of-range lastPos, 0 below and 4 above a 3-page document, falls back to page 1.
        assertEquals("1/3", label(open(lecture("j1a", 3, 0))));
        assertEquals("1/3", label(open(lecture("j1b", 3, 4))));
    }

    @Test
    public void tapOnDocumentTogglesTheControlBar() throws Exception {
        PDFActivity activity = open(lecture("j5", 3, 1));
        View controlBar = activity.findViewById(R.id.control_bar);
        View document = child(activity, DocumentView.class);
        // The first tap hides the shown bar and the second shows it again; the 2 s idle then shows
        // that a shown bar hides itself once more.
        document.performClick();
        assertEquals(View.INVISIBLE, controlBar.getVisibility());
        document.performClick();
        assertEquals(View.VISIBLE, controlBar.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, controlBar.getVisibility());
    }

    @Test
    public void fileThatIsNotPdfShowsTheErrorDialogWhichClosesTheScreen() throws Exception {
        Lecture lecture = lecture("j6", 1, 1);
        // Overwrites the generated PDF with plain text so that opening it fails.
        Files.write(new File(lecture.filePath).toPath(), "not a pdf".getBytes());
        PDFActivity activity = open(lecture);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("对不起", shadowOf(dialog).getTitle().toString());
        assertEquals("文档数据损坏,打开失败!", shadowOf(dialog).getMessage().toString());
        assertEquals("知道了", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything the button click posted to the main thread before isFinishing is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lectureWithStatus3ShowsNoDocument() throws Exception {
        Lecture lecture = lecture("j8", 3, 1);
        // status 3 means no document is shown, so pdf_layout stays empty.
        lecture.status = 3;
        PDFActivity activity = open(lecture);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.pdf_layout)).getChildCount());
    }

    @Test
    public void backKeySendsTheCloseRecordOfTheSameSession() throws Exception {
        PDFActivity activity = open(lecture("j4", 3, 1));
        String session = received("/study/record", "ad", "10").get("vs");
        // true means the screen handled back itself: it finishes and sends the ad 50 record with
        // the opening record's vs.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(session, received("/study/record", "ad", "50").get("vs"));
    }

    @Test
    public void pageButtonsTurnPagesAndQuickPagingSendsOneRecord() throws Exception {
        PDFActivity activity = open(lecture("j3", 4, 1));
        View last = activity.findViewById(R.id.last_btn);
        View next = activity.findViewById(R.id.next_btn);
        // Previous on the first page stays at 1/4.
        last.performClick();
        assertEquals("1/4", label(activity));

        next.performClick();
        assertEquals("2/4", label(activity));
        // Progress for page 2 arrives right after the turn; the record side is checked below.
        received("/study/progress", "lastPos", "2");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        next.performClick();
        next.performClick();
        assertEquals("4/4", label(activity));
        // Next on the last page stays at 4/4.
        next.performClick();
        assertEquals("4/4", label(activity));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only one ad 40 record arrives, for the final page 4; pages 2 and 3, passed through on
        // the way, send none.
        assertEquals("4", received("/study/record", "ad", "40").get("sp"));
        assertEquals(1, count("ad", "40"));
        assertEquals(0, count("sp", "2"));
    }

    @Test
    public void onePageDocumentIsMarkedReadOnOpening() throws Exception {
        // A 1-page document opened at lastPos 0 must be reported at page 1 with isOver 2, the read
        // mark.
        open(lecture("j7", 1, 0));
        Map<String, String> progress = received("/study/progress", "isOver", "2");
        assertEquals("1", progress.get("lastPos"));
        assertEquals("j7", progress.get("lectureId"));
    }

    private Lecture online(String id, File served) {
        Lecture lecture = new Lecture();
        lecture.lectureId = id;
        lecture.itemType = 2;
        // No downStatus or filePath, so the screen has to fetch url; the request the Backend logs
        // carries type f and page 0 in place of {t} and {p}, as checked below.
        lecture.url = backend.url() + served.getName() + "?type={t}&page={p}";
        return lecture;
    }

    private PDFActivity awaitDownload(PDFActivity activity) throws Exception {
        // Joining the download thread and then idling the main looper lets the check see the
        // screen after the download's main-thread follow-up.
        activity.downloadThread.join();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void lectureNotDownloadedIsCachedThenShownAndResumed() throws Exception {
        File served = pdf("served.pdf", 3);
        // The cache path is ROOT_PATH, then files, then itemType 2 as a folder, then the lecture
        // ID with .cache.
        File cache = new File(AppConstants.ROOT_PATH + "files/2/j2.cache");
        assertEquals("1/3", label(awaitDownload(open(online("j2", served)))));
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cache.toPath()));
        assertEquals("f", received("/served.pdf", "page", "0").get("type"));

        // A second open of j2 uses the cached file, so the Backend still logged only one fetch.
        assertEquals("1/3", label(open(online("j2", served))));
        assertEquals(1, count("path", "/served.pdf"));

        File large = pdf("large.pdf", 400);
        // create alone starts the download of a 400-page file; destroy then stops it part way, and
        // cacheStart holds the number of bytes kept so far.
        ActivityController<PDFActivity> stopped = controller(online("j2r", large)).create();
        stopped.destroy();
        stopped.get().downloadThread.join();
        int saved = stopped.get().lecture.cacheStart;
        assertTrue(saved > 0 && saved < large.length());
        assertEquals("1/400", label(awaitDownload(open(online("j2r", large)))));
        // The resumed open asks only for the rest with a Range header starting at the saved
        // offset, and the joined cache then equals the served file.
        assertEquals("/large.pdf", received("/large.pdf", "range", "bytes=" + saved + "-").get("path"));
        assertArrayEquals(Files.readAllBytes(large.toPath()),
                Files.readAllBytes(new File(AppConstants.ROOT_PATH + "files/2/j2r.cache").toPath()));
    }

    @Test
    public void failedCacheDownloadRemovesTheSpinnerAndTellsTheUser() throws Exception {
        // The served name does not exist, so the download fails.
        PDFActivity activity = awaitDownload(open(online("j2e", new File(folder.getRoot(), "missing.pdf"))));
        assertNull(child(activity, ProgressBar.class));
        assertEquals("文档下载失败,请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineRecordsAndProgressAreKeptLocally() throws Exception {
        // With no active network AppManager reports offline, so the screen writes records and
        // progress to LectureDao instead of posting them.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PDFActivity activity = open(lecture("j11", 3, 2));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The open record 10 and the back-key record 50 are kept in that order by the
        // autoincrement id.
        assertEquals(List.of("10", "50"), column("SELECT ad FROM study_record ORDER BY id"));
        assertEquals(List.of("2"), column("SELECT last_pos FROM progress WHERE lecture_id = 'j11'"));
        // A short wait gives any stray request thread time to arrive before the test asserts that
        // nothing was posted.
        Thread.sleep(300);
        assertTrue(backend.received.isEmpty());
    }
}
