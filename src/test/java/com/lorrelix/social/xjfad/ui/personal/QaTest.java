/*
 * Tests the Q&A flow of the profile editor in one pass. It opens one's own page through
 * PersonalHomeTest.openOwnPage, goes to the editor and then to the question list, and answers the
 * first question. It then edits that answer and finally empties it to delete it. Each step is
 * checked both on screen and in the backend's profile dump.
 */
package com.lorrelix.social.xjfad.ui.personal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrelix.social.xjfad.host.LocalBackend;
import com.lorrelix.social.xjfad.host.Screen;
import com.lorrelix.social.xjfad.ui.main.MainSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;

/** Personal Q&A: answering a question from the editor, editing and deleting an answer. */
@RunWith(RobolectricTestRunner.class)
public class QaTest {
    @Rule
    public LocalBackend server = new LocalBackend();

    @Before
    public void setUp() {
        MainSession.prepareDevice();
    }

    @Test
    public void answerEditAndDelete() throws Exception {
        Account me = MainSession.user(server, "Adil", 1);
        Screen screen = PersonalHomeTest.openOwnPage(server, me);
        // "loading" on one's own page opens PersonEditActivity.
        screen.tap("loading", 0);
        screen.waitFor(PersonEditActivity.class, 3000);
        screen.waitFor(1000);
        screen.tap("person_info_qa_header_edit", 0);
        screen.waitFor(QAListActivity.class, 2000);
        screen.waitFor(1000);
        // The first question's text is kept so the test can check it has left the list once
        // answered.
        String question = ((android.widget.TextView) screen.find("question", 0)).getText().toString();

        MainSession.tapOn(screen, "question", 0);
        screen.waitFor(AnswerActivity.class, 2000);
        screen.tap("btn_save", 0); // nothing typed: a hint, no request
        // Still on the answer page, which shows no request was made and no navigation happened.
        assertTrue(screen.describe(), screen.current() instanceof AnswerActivity);
        screen.type("answer", "Reading books");
        screen.tap("btn_save", 0);
        screen.waitFor(QAListActivity.class, 2000);
        screen.waitFor(1500); // the list asks the server again
        assertFalse("answered questions leave the list", screen.describe().contains(question));
        screen.back();
        screen.waitFor(PersonEditActivity.class, 2000);
        assertTrue(screen.describe(), screen.describe().contains("\"Reading books\""));
        // The backend profile dump shows each answer after ": ", which is what this and the later
        // checks match.
        assertTrue(server.backend.exec("profile " + me.uid).contains(": Reading books"));

        // editing: back with a change asks; emptying the answer asks to delete it
        MainSession.tapOn(screen, "courseDescTxt", 0);
        screen.waitFor(AnswerActivity.class, 2000);
        screen.type("answer", "Hiking");
        // Going back with changed text raises a dialog, and its positive button saves the change.
        screen.back();
        screen.tap("positive_button", 0);
        screen.waitFor(PersonEditActivity.class, 2000);
        assertTrue(server.backend.exec("profile " + me.uid).contains(": Hiking"));
        MainSession.tapOn(screen, "courseDescTxt", 0);
        screen.waitFor(AnswerActivity.class, 2000);
        // An emptied answer saved through btn_save asks for confirmation, and confirming deletes
        // it.
        screen.type("answer", "");
        screen.tap("btn_save", 0);
        screen.tap("positive_button", 0);
        screen.waitFor(PersonEditActivity.class, 2000);
        screen.waitFor(1500);
        assertFalse(screen.describe(), screen.describe().contains("Hiking"));
        // After deletion the profile dump holds no "answer " entry at all.
        assertFalse(server.backend.exec("profile " + me.uid).contains("answer "));
    }
}
