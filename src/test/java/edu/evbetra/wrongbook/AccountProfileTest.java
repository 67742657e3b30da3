/*
 * Tests CityGradeChoiceActivity's step-by-step choice of province, city, district and grade, and
 * UserActivity's rows, logout and the main screen afterwards. Helpers find a list row by its text
 * in city_recycler, wait until a step's title and row both show, and pick a grade from the dialog
 * that the grade row opens. Saved choices are checked through the service's getUserInfo, read with
 * blockingFirst, and on the user screen after it resumes. Each test starts logged out after
 * StandIn.ensureRunning, with toasts reset.
 */
package edu.evbetra.wrongbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import edu.evbetra.wrongbook.activity.CityGradeChoiceActivity;
import edu.evbetra.wrongbook.activity.CityGradeChoiceActivity.ChoiceType;
import edu.evbetra.wrongbook.activity.MainActivity;
import edu.evbetra.wrongbook.activity.ModifyPasswordActivity;
import edu.evbetra.wrongbook.activity.UserActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.db.WrongUris;
import edu.evbetra.wrongbook.model.input.GetStudentInfoInput;
import edu.evbetra.wrongbook.model.output.UserInfoOutput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static edu.evbetra.wrongbook.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location and grade choice, and the user screen with its rows and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

    @Before
    public void loggedOut() throws Exception {
        StandIn.ensureRunning();
        WrongApplication.loginInfo = null;
        noToast();
    }

    private static String title(Activity a) {
        return text(a.getWindow().getDecorView(), android.R.id.title);
    }

    /** Idles until the choice screen shows the title and a list row with the name, which it returns. */
    private static View shown(Activity choice, int title, String name) throws InterruptedException {
        // Requiring the title as well ties the found row to the expected step.
        TestSupport.idleUntil(() -> title(choice).equals(choice.getString(title)) && row(choice, name) != null, 15000);
        return row(choice, name);
    }

    private static void choose(Activity choice, int title, String name) throws InterruptedException {
        shown(choice, title, name).performClick();
    }

    /**
     * Scans only the children the RecyclerView has laid out, so a name scrolled off screen gives
     * null.
     */
    private static View row(Activity choice, String name) {
        RecyclerView list = choice.findViewById(R.id.city_recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.text);
            if (row.getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private static void back(Activity a) {
        a.onBackPressed();
    }

    private static void chooseGrade(Activity choice, String name) throws InterruptedException {
        TestSupport.idleUntil(() -> title(choice).equals(choice.getString(R.string.user_grade_title)), 15000);
        View gradeRow = choice.findViewById(R.id.action_grade);
        // Clicks the grade row again on each poll until a showing dialog with the grade list is
        // up.
        TestSupport.idleUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.list_view) != null) {
                return true;
            }
            gradeRow.performClick();
            return false;
        }, 15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView grades = dialog.findViewById(R.id.list_view);
        // Clicking the matching item must close the dialog and show the grade in grade_text.
        shadowOf(grades).performItemClick(shadowOf(grades).findIndexOfItemContainingText(name));
        assertFalse(dialog.isShowing());
        assertEquals(name, text(choice.getWindow().getDecorView(), R.id.grade_text));
    }

    private static UserInfoOutput.UserInfo profile() {
        return ApiClient.getService().getUserInfo(new GetStudentInfoInput().toParams()).blockingFirst().data;
    }

    @Test
    public void choosesProvinceCityDistrictThenGradeStepsBackAndSaves() throws Exception {
        TestSupport.loggedInAccount();
        // Sent to the background before the student's info and the grades arrive: the first step is shown all the same.
        ActivityController<CityGradeChoiceActivity> controller = TestSupport.holdingReplies(2, () ->
                Robolectric.buildActivity(CityGradeChoiceActivity.class).setup().pause().saveInstanceState(new Bundle()).stop());
        Activity choice = controller.get();
        assertEquals(choice.getString(R.string.city_choice_province), title(choice));
        controller.restart().resume();
        choose(choice, R.string.city_choice_province, "河北省");
        shown(choice, R.string.city_choice_city, "石家庄市");
        // Back from the city step returns to the provinces, so a different province can be chosen.
        back(choice);
        choose(choice, R.string.city_choice_province, "北京市");
        choose(choice, R.string.city_choice_city, "市辖区");
        choose(choice, R.string.city_choice_area, "朝阳区");
        chooseGrade(choice, "Grade 7");
        // Back from the grade step returns to the district list, and back again to the city list,
        // where a second district is picked.
        back(choice);
        shown(choice, R.string.city_choice_area, "朝阳区");
        back(choice);
        choose(choice, R.string.city_choice_city, "市辖区");
        choose(choice, R.string.city_choice_area, "海淀区");
        chooseGrade(choice, "Grade 7");
        click(choice.getWindow().getDecorView(), R.id.action_submit);
        TestSupport.idleUntil(choice::isFinishing, 15000);
        assertEquals(choice.getString(R.string.update_user_info_success), toast());
        // Only the last choices are saved: province, city and district joined with commas, and
        // grade id 7 for Grade 7.
        assertEquals("北京市,市辖区,海淀区", profile().loaction);
        assertEquals("7", profile().grade_id);
    }

    @Test
    public void userScreenShowsStudentOpensRowsAndLogsOut() throws Exception {
        TestSupport.loggedInAccount();
        // Inserts one local question so the main screen's wrong count reads 1 after logout.
        ContentValues local = new ContentValues();
        local.put("subject_id", 1);
        local.put("question_type_id", 1);
        local.put("status", 1);
        local.put("question_image", "[]");
        local.put("time", System.currentTimeMillis());
        WrongApplication.appContext.getContentResolver().insert(WrongUris.QuestionColumns.CONTENT_URI, local);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // Consumes the guide started on first run, so started() below sees the user screen.
        shadowOf(main).getNextStartedActivity();   // the first-run main guide
        click(main.getWindow().getDecorView(), R.id.action_user);
        Intent userIntent = started(main, UserActivity.class);
        // Built from the started intent so the user screen gets the same extras.
        ActivityController<UserActivity> userController = Robolectric.buildActivity(UserActivity.class, userIntent).setup();
        UserActivity user = userController.get();
        View screen = user.getWindow().getDecorView();
        assertEquals(WrongApplication.loginInfo.realname, text(screen, R.id.user_name));

        click(screen, R.id.action_location);
        Activity city = open(started(user, CityGradeChoiceActivity.class));
        // The location row opens the choice in CITY mode, which shows a city row to click before
        // the provinces.
        assertEquals(ChoiceType.CITY, city.getIntent().getSerializableExtra("type"));
        TestSupport.idleUntil(() -> title(city).equals(city.getString(R.string.user_city_title)), 15000);
        click(city.getWindow().getDecorView(), R.id.action_city);
        choose(city, R.string.city_choice_province, "天津市");
        choose(city, R.string.city_choice_city, "市辖区");
        choose(city, R.string.city_choice_area, "河西区");
        // Choosing the district ends the city-mode screen without any submit.
        TestSupport.idleUntil(city::isFinishing, 15000);

        click(screen, R.id.action_grade);
        Activity grade = open(started(user, CityGradeChoiceActivity.class));
        assertEquals(ChoiceType.GRADE, grade.getIntent().getSerializableExtra("type"));
        // In grade mode the submit button is hidden; picking a grade alone closes the screen.
        assertEquals(View.GONE, grade.findViewById(R.id.action_submit).getVisibility());
        chooseGrade(grade, "Grade 8");
        TestSupport.idleUntil(grade::isFinishing, 15000);

        // Pause and resume make the user screen show the new grade, which appears only after a
        // wait.
        userController.pause().resume();
        TestSupport.idleUntil(() -> text(screen, R.id.user_grade).equals("Grade 8"), 15000);
        assertEquals("天津市,市辖区,河西区", text(screen, R.id.user_location));

        click(screen, R.id.action_modify_password);
        started(user, ModifyPasswordActivity.class);
        click(screen, R.id.action_logout);
        TestSupport.idleUntil(user::isFinishing, 15000);
        assertFalse(WrongApplication.isLoggedIn());
        mainController.pause().resume();
        // After logout the main screen offers login again, and the local question still counts.
        assertEquals(main.getString(R.string.to_login), text(main.getWindow().getDecorView(), R.id.action_user));
        assertEquals(main.getString(R.string.wrong_count, 1), text(main.getWindow().getDecorView(), R.id.wrong_count));
    }
}
