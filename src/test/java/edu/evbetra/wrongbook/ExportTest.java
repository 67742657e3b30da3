/*
 * Drives the notebook's print action against the server the tests log into: it seeds questions,
 * enters edit mode, checks rows on both tabs, then reads the exported Word file back through the
 * shared stream. The first test expects a chooser wrapping a send intent whose stream names a file
 * in the download directory, and checks that own, system and similar questions appear in that
 * order in the document body. The second test checks that printing with nothing chosen, or with a
 * session the server refuses, keeps edit mode on and starts no activity.
 */
package edu.evbetra.wrongbook;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import edu.evbetra.library.LibraryConstants.PreferenceKeys;
import edu.evbetra.library.update.PreferenceUtils;
import edu.evbetra.wrongbook.activity.WrongBookActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.model.input.AddSimilarQuestionInput;
import edu.evbetra.wrongbook.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static edu.evbetra.wrongbook.NotebookUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Export of the chosen questions as a Word document, shared through the chooser. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Before
    public void loggedOut() {
        // loginInfo is static, so clearing it keeps a login from an earlier test in the same
        // process from leaking in.
        WrongApplication.loginInfo = null;
    }

    static boolean editing(WrongBookActivity book) {
        // Edit mode is read from the visibility of the choice counter.
        return book.findViewById(R.id.choice_count).getVisibility() == View.VISIBLE;
    }

    @Test
    public void chosenQuestionsExportedDownloadedAndShared() throws Exception {
        TestSupport.loggedInAccount();
        // Two own maths questions of type 2, with remarks own0 and own1.
        serverQuestions(text(R.string.mathematics), 2, "own", nowSeconds());
        AddSimilarQuestionInput similar = new AddSimilarQuestionInput();
        similar.questionId = "1002";
        similar.questionType = "1";
        similar.subjectId = 1;
        // Adding question 1002 as a similar question gives the document its third part; retcode 0
        // means the server accepted it.
        assertEquals(0, ApiClient.getService().addSimilarQuestion(similar.toParams()).blockingFirst().retcode);
        WrongBookActivity book = book(maths());
        // The first print click only enters edit mode; the second one, after checking rows,
        // exports.
        book.findViewById(R.id.action_print).performClick();
        assertTrue(editing(book));
        PullToRefreshListView own = list(book, 0);
        waitRows(own, 1);
        row(own, 0).findViewById(R.id.action_check).performClick();
        book.findViewById(R.id.action_system).performClick();
        PullToRefreshListView system = list(book, 1);
        // The similar question added above shows in the system tab, so three rows are awaited and
        // all three are checked.
        waitRows(system, 3);
        for (int i = 0; i < 3; i++) {
            row(system, i).findViewById(R.id.action_check).performClick();
        }
        book.findViewById(R.id.action_print).performClick();

        Intent[] chooser = new Intent[1];
        // The one-element array lets the lambda keep the intent it consumed, since
        // getNextStartedActivity removes it and a second call would return something else.
        TestSupport.idleUntil(() -> (chooser[0] = shadowOf(book).getNextStartedActivity()) != null, 20000);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is rebuilt from the URI's last segment in the download directory, and the
        // equality with FileUtils.toUri shows the shared URI points at that file.
        File file = new File(FileUtils.getDownloadDir(book), shared.getLastPathSegment());
        assertEquals(FileUtils.toUri(book, file), shared);
        assertFalse("edit mode ends", editing(book));

        String doc = document(file);
        // The three indexes give the order of the parts: each text must be found, own before
        // system before similar.
        int ownAt = doc.indexOf("http://cdn.service.example/h-own0"), systemAt = doc.indexOf("2x + 3 = 11"),
                similarAt = doc.indexOf("3(x - 1) = 2x + 5");
        assertTrue("own, system and similar questions in their parts: " + doc, ownAt >= 0 && systemAt > ownAt && similarAt > systemAt);
    }

    /** The body of the Word document. */
    static String document(File file) throws Exception {
        // A Word document is a zip archive; only its word/document.xml entry is read.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("word/document.xml")) {
                    // The \A delimiter makes next() return the whole rest of the entry in one
                    // piece.
                    return new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
                }
            }
        }
        throw new AssertionError("no document.xml");
    }

    @Test
    public void nothingChosenOrServerErrorKeepsEditMode() throws Exception {
        TestSupport.loggedInAccount();
        WrongBookActivity book = book(maths());
        book.findViewById(R.id.action_print).performClick();
        // Two clicks: the first enters edit mode, the second prints with nothing checked and must
        // only show the empty-choice toast.
        book.findViewById(R.id.action_print).performClick();
        assertEquals(text(R.string.error_print_empty), toast());
        assertTrue(editing(book));

        book.findViewById(R.id.action_system).performClick();
        PullToRefreshListView system = list(book, 1);
        waitRows(system, 2);
        row(system, 0).findViewById(R.id.action_check).performClick();
        // Overwriting the stored session id with a value the server does not know makes the export
        // request fail.
        PreferenceUtils.putString(book, PreferenceKeys.sessionIdKey, "stale");
        book.findViewById(R.id.action_print).performClick();
        // Waits until a toast other than the empty-choice one appears, which is the reply to the
        // refused export.
        TestSupport.idleUntil(() -> !text(R.string.error_print_empty).equals(toast()), 15000);
        assertTrue("the server's refusal keeps edit mode", editing(book));
        assertNull(shadowOf(book).getNextStartedActivity());
    }
}
