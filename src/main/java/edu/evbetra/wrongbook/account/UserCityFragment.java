/*
 * Shows the chosen city together with a "change" label. A tap asks the host
 * CityGradeChoiceActivity to restart the choice from the province level. The city name may be set
 * before the views exist, so it is stored and reapplied in onActivityCreated.
 */
package edu.evbetra.wrongbook.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.activity.CityGradeChoiceActivity;
import edu.evbetra.wrongbook.base.BaseFragment;

public class UserCityFragment extends BaseFragment implements View.OnClickListener {
  private String cityName;

  private TextView cityText, choiceText;

  /**
   * A null or empty name blanks both texts, while a name such as "Shanghai" shows it along with
   * the change label; the views are touched only after onCreateView.
   */
  public void setCityName(String cityName) {
    this.cityName = cityName;
    if (cityText != null) {
      if (TextUtils.isEmpty(this.cityName)) {
        cityText.setText("");
        choiceText.setText("");
      } else {
        cityText.setText(this.cityName);
        choiceText.setText(R.string.change);
      }
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Reapplies a name that was set before the views existed; if none was set, both texts stay
    // blank.
    setCityName(cityName);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // The host must be a CityGradeChoiceActivity, because this cast depends on it.
      case R.id.action_city:
        ((CityGradeChoiceActivity) getActivity()).restartFromProvince();
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_city, null);
    cityText = view.findViewById(R.id.city_text);
    choiceText = view.findViewById(R.id.choice_text);
    view.findViewById(R.id.action_city).setOnClickListener(this);
    return view;
  }
}
