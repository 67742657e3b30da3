/*
 * Guides the user through picking a location by province, city and district and a grade, then
 * saves them to the server. Three fragments share one container, and showStep shows one at a time
 * while recording the current step, which onBackPressed and onCitySelected read to decide what
 * comes next. The first step depends on the type extra and is chosen only after the user info
 * request ends, whether it succeeds or fails. Location lists come from bundled raw JSON resources,
 * each level keyed by the id picked one level up. submitUserInfo sends whichever grade and full
 * location have been picked.
 */
package edu.evbetra.wrongbook.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.account.CityChoiceFragment;
import edu.evbetra.wrongbook.account.UserCityFragment;
import edu.evbetra.wrongbook.account.UserGradeFragment;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.base.BaseOutput;
import edu.evbetra.wrongbook.model.City;
import edu.evbetra.wrongbook.model.input.GetStudentInfoInput;
import edu.evbetra.wrongbook.model.input.UpdateStudentInfoInput;
import edu.evbetra.wrongbook.model.output.GradeOutput;
import edu.evbetra.wrongbook.model.output.UserInfoOutput;
import edu.evbetra.wrongbook.utils.RawResourceReader;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityGradeChoiceActivity extends BaseActivity {

    public static enum ChoiceType {
        CITY,//城市初选，选择了城市后立即保存
        GRADE,//年级初选
        BOTH//选择区域和年级
    }

    private City selectedProvince;
    private City selectedCity;
    private City selectedDistrict;
    /**
     * Set by onGradeSelected; while null, submitUserInfo sends no grade id.
     */
    private GradeOutput.GradeData gradeData;

    private UserCityFragment locationFragment;
    private CityChoiceFragment cityFragment;
    private UserGradeFragment gradeFragment;

    //step: 1->定位城市, 2->选择省, 3->选择市, 4->选择区, 5->选择年级
    private int step;

    /**
     * The province list is parsed once and reused; city and district lists are cleared and
     * refilled on each visit because they depend on the current selection.
     */
    private ArrayList<City> provinces;
    private ArrayList<City> cities;
    private ArrayList<City> districts;

    /**
     * Null when the request failed or returned a non-zero retcode; the location and grade steps
     * then start blank.
     */
    private UserInfoOutput userInfo;
    /**
     * From the type extra; any value other than CITY or GRADE, including a missing extra, takes
     * the province-first path.
     */
    private ChoiceType choiceType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_gradle_choice);

        addFragments();

        provinces = new ArrayList<>();
        cities = new ArrayList<>();
        districts = new ArrayList<>();
        // The lists must exist before any step is shown, which happens from the user info
        // callback.
        choiceType = (ChoiceType) getIntent().getSerializableExtra("type");
        loadUserInfo();
    }

    private void addFragments() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Fragments restored after a recreation go, so only the three added here remain.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            ft.remove(restored);
        }

        locationFragment = new UserCityFragment();
        // All three are added in one transaction and afterwards only hidden or shown, so each
        // keeps its views between steps.
        ft.add(R.id.frame, locationFragment);

        cityFragment = new CityChoiceFragment();
        ft.add(R.id.frame, cityFragment);

        gradeFragment = new UserGradeFragment();
        ft.add(R.id.frame, gradeFragment);

        ft.commitAllowingStateLoss();
    }


    private void loadUserInfo() {
        showDefaultLoading();
        GetStudentInfoInput input = new GetStudentInfoInput();
        // Both outcomes continue to onUserInfoLoaded; only a zero retcode keeps the data in
        // userInfo.
        ApiClient.getService().getUserInfo(input.toParams())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<UserInfoOutput>() {
                    @Override
                    public void onSuccess(UserInfoOutput data) {
                        dismissLoading();
                        if (data.getRetcode() != 0) {
                            onUserInfoLoaded();
                        } else {
                            userInfo = data;
                            onUserInfoLoaded();
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        onUserInfoLoaded();
                    }
                });
    }



    @Override
    public void onBackPressed() {
        // Back walks the steps in reverse. From the grade step only the province-first path
        // returns to districts; CITY and GRADE finish from step 5 or step 1 instead. On the
        // province-first path at step 1, or before any step is shown, back does nothing.
        if (step == 5 && choiceType != ChoiceType.CITY && choiceType != ChoiceType.GRADE) {
            showStep(4);
        } else if (step == 4) {
            showStep(3);
        } else if (step == 3) {
            showStep(2);
        } else if (step == 2) {
            showStep(1);
        } else if (choiceType == ChoiceType.CITY || choiceType == ChoiceType.GRADE) {
            finish();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }


    private void onUserInfoLoaded() {
        //userInfo有可能为空
        if (choiceType == ChoiceType.CITY) {
            // CITY starts at the located city, GRADE goes straight to the grade list, anything
            // else starts at the province list.
            showStep(1);
        } else if (choiceType == ChoiceType.GRADE) {

            showStep(5);
        } else {
            showStep(2);
        }
    }



    private void showStep(int newStep) {
        // The back arrow is hidden exactly where onBackPressed does nothing: step 1 on the
        // province-first path.
        if (newStep == 1 && choiceType != ChoiceType.CITY && choiceType != ChoiceType.GRADE) {
            findViewById(R.id.action_back).setVisibility(View.GONE);
        } else {
            findViewById(R.id.action_back).setVisibility(View.VISIBLE);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each transaction first hides all three fragments, then the switch shows the one for the
        // new step.
        hideAllFragments(ft);

        switch (newStep) {
            case 1:
                showLocationStep(ft);
                break;
            case 2:
                showProvinceStep(ft);
                break;
            case 3:
                showCityStep(ft);
                break;
            case 4:
                showDistrictStep(ft);
                break;
            case 5:
                showGradeStep(ft);
                break;
        }
        // The user info may arrive after the screen has gone to the background.
        ft.commitAllowingStateLoss();
    }

    private void hideAllFragments(FragmentTransaction ft) {
        ft.hide(locationFragment);
        ft.hide(cityFragment);
        ft.hide(gradeFragment);
    }

    private void showLocationStep(FragmentTransaction ft) {
        step = 1;
        // Blank when no user info was loaded.
        locationFragment.setCityName(userInfo == null ? "" : userInfo.data.loaction);
        ft.show(locationFragment);
        setTitle(R.string.user_city_title);
    }

    private void showProvinceStep(FragmentTransaction ft) {
        step = 2;
        loadProvinces();
        // Provinces, cities and districts all use cityFragment; each step swaps its title and
        // list.
        cityFragment.setTitleAndCities(null, provinces);
        ft.show(cityFragment);
        setTitle(R.string.city_choice_province);
    }

    private void showCityStep(FragmentTransaction ft) {
        step = 3;
        if (selectedProvince == null) {
            showProvinceStep(ft);
        }

        loadCities();
        cityFragment.setTitleAndCities(selectedProvince.getName(), cities);
        ft.show(cityFragment);
        setTitle(R.string.city_choice_city);
    }

    private void showDistrictStep(FragmentTransaction ft) {
        step = 4;
        if (selectedCity == null) {
            showCityStep(ft);
        }

        loadDistricts();
        // The title joins the province and city names with no separator.
        cityFragment.setTitleAndCities(selectedProvince.getName() + selectedCity.getName(), districts);
        ft.show(cityFragment);
        setTitle(R.string.city_choice_area);
    }

    private void showGradeStep(FragmentTransaction ft) {
        step = 5;
        // The second argument flags the GRADE type, the only type in which onGradeSelected submits
        // at once.
        gradeFragment.setGrade(userInfo == null ? "" : userInfo.data.grade_id, choiceType == ChoiceType.GRADE);
        ft.show(gradeFragment);
        setTitle(R.string.user_grade_title);
    }

    private void loadProvinces() {
        // Provinces do not depend on any selection, so they are parsed only on the first visit.
        if (provinces.size() != 0) {
            return;
        }

        String json = RawResourceReader.read(this, R.raw.province);

        try {
            // Each row is an array of id and name; the id must be a JSON integer because opt(0) is
            // cast to Integer, and every level stores it in province_id.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                City city = new City();
                JSONArray row = (JSONArray) array.get(i);
                city.province_id = (Integer) row.opt(0);
                city.setName(row.optString(1));
                provinces.add(city);
            }
        } catch (JSONException e) {
            // A malformed resource is only logged, leaving the list partly filled or empty.
            e.printStackTrace();
        }

    }

    private void loadCities() {
        cities.clear();

        String json = RawResourceReader.read(this, R.raw.city);

        try {
            JSONObject object = new JSONObject(json);
            // The city resource is an object keyed by province id as a string, each value holding
            // a cities array; e.g. province id 11 reads key "11".
            JSONArray array = object.optJSONObject(String.valueOf(selectedProvince.province_id)).optJSONArray("cities");
            for (int i = 0; i < array.length(); i++) {
                City city = new City();
                JSONArray row = (JSONArray) array.get(i);
                city.province_id = (Integer) row.opt(0);
                city.setName(row.optString(1));
                cities.add(city);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadDistricts() {
        districts.clear();

        String json = RawResourceReader.read(this, R.raw.area);

        try {
            JSONObject object = new JSONObject(json);
            // Districts are keyed the same way by the chosen city's id, under a districts array.
            JSONArray array = object.optJSONObject(String.valueOf(selectedCity.province_id)).optJSONArray("districts");
            for (int i = 0; i < array.length(); i++) {
                City city = new City();
                JSONArray row = (JSONArray) array.get(i);
                city.province_id = (Integer) row.opt(0);
                city.setName(row.optString(1));
                districts.add(city);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns to the province list; earlier selections stay until they are picked again.
     */
    public void restartFromProvince() {
        showStep(2);
    }

    /**
     * The picked item is a province at step 2, a city at step 3 and a district at step 4. Only
     * CITY submits after a district; other types go on to grades. Picks at any other step are
     * ignored.
     */
    public void onCitySelected(City city) {
        switch (step) {
            case 2:
                selectedProvince = city;
                showStep(3);
                break;
            case 3:
                selectedCity = city;
                showStep(4);
                break;
            case 4:
                selectedDistrict = city;
                if (choiceType == ChoiceType.CITY) {
                    submitUserInfo();
                } else {
                    showStep(5);
                }
                break;
        }
    }

    public void onGradeSelected(GradeOutput.GradeData gradeData) {
        this.gradeData = gradeData;
        // For GRADE the pick is saved at once; for other types it is only stored until
        // submitUserInfo is called.
        if (choiceType == ChoiceType.GRADE) {
            submitUserInfo();
        }
    }


    public void submitUserInfo() {
        showDefaultLoading();

        UpdateStudentInfoInput input = new UpdateStudentInfoInput();
        // Only picked values are sent: the grade id if a grade exists, and the location only when
        // all three levels are chosen, as province, city and district joined by commas.
        if (gradeData != null) {
            input.gradeId = gradeData.id;
        }
        if (selectedProvince != null && selectedCity != null && selectedDistrict != null) {
            input.location = selectedProvince.getName() + "," + selectedCity.getName() + "," + selectedDistrict.getName();
        }

        ApiClient.getService().saveQuestionRecord(input.toParams())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<BaseOutput>() {
                    @Override
                    public void onSuccess(BaseOutput data) {
                        dismissLoading();
                        // A non-zero retcode shows the server's message, or a generic failure text
                        // when that is empty, and keeps the screen open; success finishes it.
                        if (data.getRetcode() != 0) {
                            ToastHelper.showToast(getApplicationContext(), TextUtils.isEmpty(data.getMsg()) ? getString(R.string.error_modify_fail) : data.getMsg());
                        } else {
                            ToastHelper.showToast(getApplicationContext(), R.string.update_user_info_success);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        // A request error shows a failure toast and keeps the selections, so the
                        // user can submit again.
                        ToastHelper.showToast(getApplicationContext(), R.string.update_user_info_fail);
                    }
                });
    }
}
