/*
 * Lets the user pick a grade from a server-provided list shown in a bottom dialog, displays the
 * chosen grade, and submits through the host CityGradeChoiceActivity. The list is fetched in
 * onActivityCreated. Until it arrives, setGrade can only store gradeId and submitHidden, and the
 * fetch callback then calls setGrade again with those stored values so the grade name can be
 * shown. Picking an item updates the texts and reports the choice through onGradeSelected. Submit
 * is refused while the grade text is empty.
 */
package edu.evbetra.wrongbook.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import edu.evbetra.library.update.ToastHelper;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.activity.CityGradeChoiceActivity;
import edu.evbetra.wrongbook.api.ApiClient;
import edu.evbetra.wrongbook.api.ApiSubscriber;
import edu.evbetra.wrongbook.base.BaseFragment;
import edu.evbetra.wrongbook.model.output.GradeOutput;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UserGradeFragment extends BaseFragment implements View.OnClickListener {
  private String gradeId;
  private GradeOutput gradeOutput;
  private boolean submitHidden;

  private TextView gradeText;
  private TextView gradeChoiceText;
  private View submitView;

  private Dialog gradeDialog;

  /**
   * Only a retcode of 0 is stored. Any other result leaves gradeOutput null, so the dialog stays
   * unavailable and no grade name can be shown.
   */
  private void loadGrades() {
    ApiClient.getService()
        .getGradeRange()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ApiSubscriber<GradeOutput>() {
          @Override
          public void onError(Throwable e) {
            ToastHelper.showToast(getActivity(), R.string.error_service);
          }

          @Override
          public void onNext(GradeOutput output) {
            handleResult(output);
          }

          public void handleResult(GradeOutput result) {
            if (result.getRetcode() == 0) {
              gradeOutput = result;
              setGrade(gradeId, submitHidden);
            }
          }
        });
  }

  private void showGradeDialog() {
    // Does nothing until the grade list has loaded.
    if (gradeOutput == null) {
      return;
    }
    // The dialog is built once and reused. Its window is pinned to the bottom, full width, with
    // its height wrapping the content.
    if (gradeDialog == null) {
      gradeDialog = new Dialog(getActivity(), R.style.AnimBottomDialog);
      // 获取window对象,进行参数设置
      gradeDialog.setCanceledOnTouchOutside(true);
      Window window = gradeDialog.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      window.setGravity(Gravity.BOTTOM);
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      window.setAttributes(params);
    }

    // The content view and adapter are rebuilt on each show, so the list always reflects the
    // current gradeOutput.data.
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_bottom_dialog, null);
    ListView listView = view.findViewById(R.id.list_view);
    // ArrayAdapter fills text1 with each GradeData's toString().
    ArrayAdapter<GradeOutput.GradeData> adapter =
        new ArrayAdapter<>(getActivity(), R.layout.item_grade_choice, android.R.id.text1, gradeOutput.data);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the tapped item back from the adapter, then updates the texts before handing the
        // choice to the host activity.
        GradeOutput.GradeData data = (GradeOutput.GradeData) parent.getItemAtPosition(position);
        gradeText.setText(data.name);
        gradeChoiceText.setText(R.string.change);
        gradeDialog.dismiss();

        ((CityGradeChoiceActivity) getActivity()).onGradeSelected(data);
      }
    });
    gradeDialog.setContentView(view);
    gradeDialog.show();
  }

  public void setGrade(String gradeId, boolean submitHidden) {
    this.gradeId = gradeId;
    this.submitHidden = submitHidden;
    if (gradeText != null) {
      // The do/while(false) lets break skip the lookup and still reach the submit-visibility line
      // below. Ids are compared ignoring case and the first match wins. If no id matches, the
      // texts keep their previous contents.
      do {
        if (TextUtils.isEmpty(this.gradeId) || gradeOutput == null) {
          gradeText.setText("");
          gradeChoiceText.setText("");
          break;
        }
        for (GradeOutput.GradeData gradeData : gradeOutput.data) {
          if (gradeData.id.equalsIgnoreCase(this.gradeId)) {
            gradeText.setText(gradeData.name);
            gradeChoiceText.setText(R.string.change);
            break;
          }
        }
      } while (false);
      // Submit visibility is applied in every case once the views exist.
      submitView.setVisibility(this.submitHidden ? View.GONE : View.VISIBLE);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    loadGrades();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.action_grade:
        showGradeDialog();
        break;
      case R.id.action_submit:
        // An empty grade text means no grade has been chosen or matched yet.
        if (TextUtils.isEmpty(gradeText.getText().toString())) {
          ToastHelper.showToast(getActivity(), R.string.error_grade_empty);
          break;
        }
        ((CityGradeChoiceActivity) getActivity()).submitUserInfo();
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_grade, null);
    gradeText = view.findViewById(R.id.grade_text);
    gradeChoiceText = view.findViewById(R.id.choice_text);
    view.findViewById(R.id.action_grade).setOnClickListener(this);
    submitView = view.findViewById(R.id.action_submit);
    submitView.setOnClickListener(this);
    return view;
  }
}
