/*
 * Shows a list of cities under an optional heading and passes the tapped city to the host
 * CityGradeChoiceActivity. The title and list may arrive through setTitleAndCities before the
 * views exist, so they are kept in fields and replayed in onActivityCreated once the RecyclerView
 * and adapter are built. Each row's text view carries its City as a tag and uses the fragment as
 * its click listener, which is how onClick knows which city was picked. The host must be a
 * CityGradeChoiceActivity, because onClick casts to it.
 */
package edu.evbetra.wrongbook.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.activity.CityGradeChoiceActivity;
import edu.evbetra.wrongbook.base.BaseFragment;
import edu.evbetra.wrongbook.base.BaseRecyclerAdapter;
import edu.evbetra.wrongbook.model.City;

import java.util.List;

public class CityChoiceFragment extends BaseFragment implements View.OnClickListener {
  private String title;
  private List<City> cities;

  private TextView choiceView;
  private RecyclerView cityList;
  private CityAdapter cityAdapter;

  /**
   * The values are stored first so they survive a call made before onCreateView; the views change
   * only once choiceView is bound. For example, an empty title hides the heading, while a title of
   * "Beijing" shows it.
   */
  public void setTitleAndCities(String title, List<City> cities) {
    this.title = title;
    this.cities = cities;

    if (choiceView != null) {
      if (TextUtils.isEmpty(title)) {
        choiceView.setVisibility(View.GONE);
      } else {
        choiceView.setText(title);
        choiceView.setVisibility(View.VISIBLE);
      }

      // Passes the whole stored list to the adapter on every call, not just the changes.
      cityAdapter.replaceAll(cities);
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    cityList.setLayoutManager(new LinearLayoutManager(getActivity()));
    cityAdapter = new CityAdapter(getActivity());
    cityList.setAdapter(cityAdapter);
    // Replays values that were set before the views were ready; while cities is still null the
    // title is not applied either.
    if (cities != null) {
      setTitleAndCities(title, cities);
    }
  }

  @Override
  public void onClick(View v) {
    // Only the row text id is handled, and the City is read from the tag that bindHolder set, so
    // no position lookup is needed.
    switch (v.getId()) {
      case R.id.text:
        City city = (City) v.getTag();
        ((CityGradeChoiceActivity) getActivity()).onCitySelected(city);
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_city_choice, null);
    choiceView = view.findViewById(R.id.choice_city);
    cityList = view.findViewById(R.id.city_recycler);
    return view;
  }

  /**
   * createHolder and bindHolder do the real work, and the RecyclerView overrides below simply
   * delegate to them.
   */
  class CityAdapter extends BaseRecyclerAdapter<City, CityViewHolder> {
    public CityAdapter(Context context) {
      super(context);
    }

    public CityViewHolder createHolder(ViewGroup parent, int viewType) {
      View item = inflater.inflate(R.layout.item_city_choice, null);
      return new CityViewHolder(item);
    }

    public void bindHolder(CityViewHolder holder, int position) {
      City city = getItem(position);
      holder.nameView.setText(city.getName());
      // All rows share the outer fragment as their listener, and the tag is the only thing that
      // tells onClick which city was tapped.
      holder.nameView.setOnClickListener(CityChoiceFragment.this);
      holder.nameView.setTag(city);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
      bindHolder(holder, position);
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }
  }

  /**
   * Caches the row text view with id R.id.text, the same id that onClick switches on.
   */
  class CityViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;

    public CityViewHolder(View itemView) {
      super(itemView);
      nameView = itemView.findViewById(R.id.text);
    }
  }
}
