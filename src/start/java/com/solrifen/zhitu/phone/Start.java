/*
 * Order matters here: the server address goes into the preferences first, then the Lecture is
 * built and PDFActivity is driven to its shown state, and only after the background sends have had
 * time to run are the Backend's logged requests printed. The Backend is stopped last, so its log
 * stays readable until the end.
 */
package com.solrifen.zhitu.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrifen.zhitu.phone.ui.study.PDFActivity;
import com.solrifen.zhitu.phone.ui.study.StudyBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

import backend.Backend;
import unnamed.AppConstants;
import unnamed.Lecture;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: under Robolectric (the app's host here) it starts the backend stand-in,
 * opens PDFActivity on a downloaded lecture for the PDF file named by -Dpdf, and prints what the
 * screen shows and what the server received. Run: mvn -q test -Dtest=Start -Dpdf=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend backend = new Backend(new File("."));
        Context context = RuntimeEnvironment.getApplication();
        // Must come before the activity is built: its request threads read this address when they
        // send, and would otherwise use the default address.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppConstants.SERVER_URL_KEY, backend.url()).commit();
        Lecture lecture = new Lecture();
        lecture.lectureId = "1";
        lecture.courseId = "1";
        lecture.courseSesstionId = "1";
        lecture.itemType = 1;
        // downStatus 3 marks the lecture as downloaded, so filePath is the file the screen is
        // given.
        lecture.downStatus = 3;
        // Fails if -Dpdf is absent, because new File rejects a null path.
        lecture.filePath = new File(System.getProperty("pdf")).getAbsolutePath();
        // lastPos is 1-based, so this opens on the first page.
        lecture.lastPos = 1;
        // setup drives the activity through create, start, postCreate, resume and visible, so it
        // is showing when get returns it.
        Activity activity = Robolectric.buildActivity(PDFActivity.class,
                new Intent(context, PDFActivity.class).putExtra(StudyBaseActivity.EXTRA_LECTURE, lecture)).setup().get();
        ViewGroup layout = activity.findViewById(R.id.pdf_layout);
        // The page label is a TextView child of pdf_layout; any other TextView children are
        // printed too.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof TextView)
                System.out.println("page: " + ((TextView) layout.getChildAt(i)).getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null)
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        // Gives the request threads started while opening time to reach the Backend; idle then
        // runs any work they posted to the main thread.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        for (Map<String, String> request : backend.received)
            System.out.println("server received: " + request);
        backend.stop();
    }
}
