/*
 * Shows three guide images as pages in a ConvenientBanner. A tap on the last page tries to log in
 * with saved credentials. Whether that login succeeds or fails, the screen then stores the version
 * code passed in the launching intent, opens MainActivity and closes itself. The back key moves
 * one page back. On the first page, back has to be pressed twice within two seconds to end the
 * process.
 */
package edu.evbetra.wrongbook.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.callback.Callback;
import edu.evbetra.wrongbook.model.output.LoginOutput;
import edu.evbetra.wrongbook.utils.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements OnItemClickListener {

    private ConvenientBanner banner;
    /**
     * Holds drawable ids in page order. The last index is the only page whose tap leaves this
     * screen.
     */
    private List<Integer> guideImages = new ArrayList<>();

    /**
     * Holds the time of the last back press that showed the exit toast. Its starting value of 0
     * makes the first press always show the toast instead of exiting.
     */
    private long lastBackPressTime = 0;

    /**
     * Copies the intent's "versioncode" extra into the "show_guide" preferences under the key
     * lastVersionCode. If the extra is absent, -2 is stored. apply() writes to disk in the
     * background.
     */
    private void saveVersionCode() {
        SharedPreferences preferences = getApplicationContext()
                .getSharedPreferences("show_guide", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int versionCode = getIntent().getIntExtra("versioncode", -2);
        editor.putInt("lastVersionCode", versionCode);
        editor.apply();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        guideImages.clear();
        guideImages.add(R.drawable.p1);
        guideImages.add(R.drawable.p2);
        guideImages.add(R.drawable.p3);

        banner = findViewById(R.id.convenientBanner);
        // The creator builds one GuidePageHolder per page, and the banner passes each page's
        // drawable id to that holder. The two indicator drawables are the unselected and selected
        // dot styles.
        banner.setPages(
                new CBViewHolderCreator() {
                    @Override
                    public Object createHolder() {
                        return createGuidePageHolder();
                    }

                    public GuidePageHolder createGuidePageHolder() {
                        View guideItem = LayoutInflater.from(GuideActivity.this).inflate(R.layout.item_guide, null);
                        return new GuidePageHolder(guideItem);
                    }
                },
                guideImages)
                .setPageIndicator(new int[]{R.drawable.bg_guide_gray, R.drawable.bg_guide_blue})
                .setOnItemClickListener(GuideActivity.this);

    }

    @Override
    public void onItemClick(int position) {
        // Only a tap on the final page does anything. With three images, that is position 2.
        if (position == guideImages.size() - 1) {
            // Both callbacks do the same thing, so a failed login still leads to MainActivity and
            // still records the version code.
            AccountManager.loginWithSavedCredentials(GuideActivity.this,
                    new Callback<LoginOutput>() {
                        @Override
                        public void onResult(LoginOutput output) {
                            saveVersionCode();
                            startActivity(new Intent(GuideActivity.this, MainActivity.class));
                            finish();
                        }
                    }, new Callback<Throwable>() {
                        @Override
                        public void onResult(Throwable error) {
                            saveVersionCode();
                            startActivity(new Intent(GuideActivity.this, MainActivity.class));
                            finish();
                        }
                    });
        }
    }

    /**
     * Wraps one inflated item_guide view. createView has to run before UpdateUI, because
     * createView is where imageView is assigned.
     */
    private class GuidePageHolder implements Holder<Integer> {
        private View itemView;
        private ImageView imageView;

        public GuidePageHolder(View itemView) {
            this.itemView = itemView;
        }

        @Override
        public View createView(Context context) {
            imageView = itemView.findViewById(R.id.guideImage);
            return itemView;
        }

        @Override
        public void UpdateUI(Context context, int position, Integer data) {
            imageView.setImageResource(data);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN half of a back press is handled, so each press counts once.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            int currentItem = banner.getCurrentItem();
            // On any page after the first, back steps to the previous page instead of leaving.
            if (currentItem > 0) {
                banner.setcurrentitem(currentItem - 1);
            } else {
                // Example: a press at time t shows the toast and records t. A second press before
                // t plus 2000 ms calls System.exit(0). A press after that window shows the toast
                // again.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit_application), Toast.LENGTH_SHORT)
                            .show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    System.exit(0);
                }
            }
        }
        // Back is always reported as handled, so the default back behaviour never runs on this
        // screen; other keys (volume and the like) get their default handling.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }
}
