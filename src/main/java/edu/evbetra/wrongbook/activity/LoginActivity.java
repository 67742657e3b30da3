/*
 * Hosts the login and register screens as two tabs of one pager, and offers a dialog for dialing
 * the service number. onCreate builds a title list and a fragment list, hands both to
 * TabPagerAdapter, and links the TabLayout to the pager so each tab shows the fragment at its
 * index. Tapping the service phone text opens the dial dialog.
 */
package edu.evbetra.wrongbook.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import edu.evbetra.library.view.MessageDialog;
import edu.evbetra.wrongbook.R;
import edu.evbetra.wrongbook.account.LoginFragment;
import edu.evbetra.wrongbook.account.RegisterFragment;
import edu.evbetra.wrongbook.adapter.TabPagerAdapter;
import edu.evbetra.wrongbook.base.BaseActivity;
import edu.evbetra.wrongbook.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面
 */

public class LoginActivity extends BaseActivity {

    /**
     * 显示拨打电话框
     */
    private void showCallDialog() {
        // The dialog title is an empty string, so only the message and the two buttons carry
        // meaning.
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getString(R.string.is_call_telephone));
        builder.setNegativeButton(R.string.no, (dlg, which) -> dlg.dismiss());
        builder.setPositiveButton(R.string.yes, (dlg, which) -> {
            // ACTION_DIAL only opens the dialer with the R.string.telephone number filled in. The
            // user still places the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.telephone))));
            dlg.dismiss();
        });
        Dialog dialog = builder.create();
        // With both flags off, the dialog can be closed only through its yes or no button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TabLayout tabLayout = findViewById(R.id.tabs);
        CustomViewPager viewPager = findViewById(R.id.viewPager);
        // Titles and fragments are paired by index, so both lists must keep the same order: login
        // at 0 and register at 1.
        List<String> titles = new ArrayList<>();
        List<Fragment> fragments = new ArrayList<>();
        titles.add(getResources().getString(R.string.login));
        titles.add(getResources().getString(R.string.register));
        fragments.add(new LoginFragment());
        fragments.add(new RegisterFragment());
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), titles, fragments));
        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.tv_service_telephone).setOnClickListener(
                view -> showCallDialog()
        );
    }
}
