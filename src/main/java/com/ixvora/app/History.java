/*
 * Shows four history lists as fragments in a ViewPager, with one action-bar tab per page. Choosing
 * a tab moves the pager, and swiping the pager selects the matching tab, so the two stay in step.
 * tabTitle[i] labels classPager[i], so the two arrays must keep the same order. A broadcast
 * receiver registered in onCreate and removed in onDestroy closes the screen on logout or
 * version-update actions.
 */
package com.ixvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

public class History extends AppCompatActivity {
    private ViewPager viewPager;
    private ActionBar actionBar;

    private HistoryTagihan historyTagihan;
    private HistoryPengeluaran historyPengeluaran;
    private HistoryPembayaran historyPembayaran;
    private HistoryPelanggan historyPelanggan;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Order matches classPager: index 1 is HistoryPembayaran and index 2 is HistoryPengeluaran.
     */
    private String[] tabTitle = { "TAGIHAN", "PEMBAYARAN", "PENGELUARAN", "PELANGGAN" };
    private Fragment[] classPager;

    private Handler handler;
    private Runnable runnable;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        viewPager = findViewById(R.id.pager);

        // The array length drives the tab loop below, so tabTitle needs at least this many
        // entries.
        classPager = new Fragment[4];
        historyTagihan = new HistoryTagihan();
        historyPengeluaran = new HistoryPengeluaran();
        historyPembayaran = new HistoryPembayaran();
        historyPelanggan = new HistoryPelanggan();
        classPager[0] = historyTagihan;
        classPager[1] = historyPembayaran;
        classPager[2] = historyPengeluaran;
        classPager[3] = historyPelanggan;

        // Pages are served from classPager in array order, which is also the tab order.
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), classPager);
        viewPager.setAdapter(viewPagerAdapter);


        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Tab navigation mode is what makes the tabs added below appear in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab position equals page index because tabs are added in classPager order.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }
        };

        // Tab i is labelled tabTitle[i] and selects page i.
        for (int i = 0; i < classPager.length; i++) {
            actionBar.addTab(actionBar.newTab().setText(tabTitle[i]).setTabListener(tabListener));
        }


        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping keeps the selected tab matching the visible page.
                getSupportActionBar().setSelectedNavigationItem(position);
            }
        });

        registerEventReceiver();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the history screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String aksi = intent.getAction();
            // Both the logout and the version-update actions close this screen.
            if (aksi.equals("com.ixvora.app.LOGOUT")) {
                finish();
            }
            else if (aksi.equals("com.ixvora.app.UPDATE_VERSI")) {
                finish();
            }
        }
    };

    private void registerEventReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixvora.app.UPDATE_VERSI");
        intentFilter.addAction("com.ixvora.app.LOGOUT");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        unregisterReceiver(broadcastReceiver);
    }
}
