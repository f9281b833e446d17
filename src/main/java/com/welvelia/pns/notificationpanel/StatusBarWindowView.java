package com.welvelia.pns.notificationpanel;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelia.pns.NLService;
import com.welvelia.pns.R;
import com.welvelia.pns.stack.NotificationEntry;
import com.welvelia.pns.stack.ScrimView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The root of the panel's window: keeps the notifications, one row each, and opens the panel on a pull down.
public class StatusBarWindowView extends FrameLayout {
    public static StatusBarWindowView instance;
    public static boolean dimBehind;
    public static boolean usePublicModeOnLockscreen;
    public static boolean keepStatusBar;
    private final Map<String, NotificationEntry> entries = new LinkedHashMap<>();
    private RankingMap rankingMap;
    private NLService.CancelCallback noMan;
    private NotificationPanelView panel;
    private View clearAll;
    private boolean loaded;
    private boolean publicMode;
    private float downY;

    public StatusBarWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        dimBehind = prefs.getBoolean("dim_behind", false);
        usePublicModeOnLockscreen = prefs.getBoolean("use_public_mode_on_lockscreen", false);
        keepStatusBar = prefs.getBoolean("keep_status_bar", false);
        instance = this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        panel = findViewById(R.id.notification_panel);
        clearAll = findViewById(R.id.clear_all);
        clearAll.setOnClickListener(v -> clearAll());
        updateRows();
    }

    public NotificationPanelView getNotificationPanel() {
        return panel;
    }

    public void setNoMan(NLService.CancelCallback noMan) {
        this.noMan = noMan;
    }

    public void setScrimControllerWithNavbar(ScrimView scrim) {
        panel.scrim = scrim;
    }

    public boolean hasLoadedNotifications() {
        return loaded;
    }

    // Replaces all rows with the active notifications.
    public void loadNotifications(StatusBarNotification[] notifications, RankingMap rankingMap) {
        entries.clear();
        if (notifications != null) {
            for (StatusBarNotification sbn : notifications) {
                entries.put(sbn.getKey(), new NotificationEntry(sbn));
            }
            loaded = true;
        }
        updateRanking(rankingMap);
    }

    public void addNotification(StatusBarNotification sbn, RankingMap rankingMap) {
        putEntry(new NotificationEntry(sbn));
        updateRanking(rankingMap);
    }

    public void addEntry(NotificationEntry entry) {
        putEntry(entry);
        updateRows();
    }

    // A repost moves its key to the end of the arrival order.
    private void putEntry(NotificationEntry entry) {
        entries.remove(entry.getKey());
        entries.put(entry.getKey(), entry);
    }

    public void removeNotification(String key, RankingMap rankingMap) {
        entries.remove(key);
        updateRanking(rankingMap);
    }

    public void updateRanking(RankingMap rankingMap) {
        if (rankingMap != null) {
            this.rankingMap = rankingMap;
        }
        updateRows();
    }

    public void setLockscreenPublicMode(boolean locked) {
        publicMode = locked && usePublicModeOnLockscreen;
        updateRows();
    }

    private void dismiss(String key) {
        entries.remove(key);
        updateRows();
        if (noMan != null) {
            noMan.cancel(key);
        }
    }

    private void clearAll() {
        entries.values().removeIf(entry -> entry.sbn.isClearable());
        updateRows();
        if (noMan != null) {
            noMan.cancelAll();
        }
    }

    // Entries by their rank; those the ranking doesn't know keep their order at the end.
    private List<NotificationEntry> sortedEntries() {
        List<NotificationEntry> sorted = new ArrayList<>(entries.values());
        if (rankingMap != null) {
            Ranking ranking = new Ranking();
            Map<String, Integer> ranks = new LinkedHashMap<>();
            for (NotificationEntry entry : sorted) {
                ranks.put(entry.getKey(), rankingMap.getRanking(entry.getKey(), ranking) ? ranking.getRank() : Integer.MAX_VALUE);
            }
            sorted.sort((a, b) -> Integer.compare(ranks.get(a.getKey()), ranks.get(b.getKey())));
        }
        return sorted;
    }

    private void updateRows() {
        if (panel == null) {
            return;
        }
        panel.notificationStack.removeAllViews();
        boolean clearable = false;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (NotificationEntry entry : sortedEntries()) {
            Notification notification = entry.sbn.getNotification();
            boolean hidden = false;
            if (publicMode && notification.visibility == Notification.VISIBILITY_SECRET) {
                continue;
            }
            if (publicMode && notification.visibility == Notification.VISIBILITY_PRIVATE) {
                if (notification.publicVersion != null) {
                    notification = notification.publicVersion;
                } else {
                    hidden = true;
                }
            }
            View row = inflater.inflate(R.layout.notification_row, panel.notificationStack, false);
            Bundle extras = notification.extras;
            ((TextView) row.findViewById(R.id.app_name)).setText(appName(entry.sbn.getPackageName()));
            ((TextView) row.findViewById(R.id.title)).setText(hidden ? null : extras.getCharSequence(Notification.EXTRA_TITLE));
            ((TextView) row.findViewById(R.id.text)).setText(hidden ? getContext().getString(R.string.contents_hidden)
                    : extras.getCharSequence(Notification.EXTRA_TEXT));
            PendingIntent contentIntent = notification.contentIntent;
            row.setOnClickListener(v -> {
                if (contentIntent != null) {
                    try {
                        contentIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
                panel.collapse(false, 1f);
            });
            View dismiss = row.findViewById(R.id.dismiss);
            if (entry.sbn.isClearable()) {
                clearable = true;
                dismiss.setOnClickListener(v -> dismiss(entry.getKey()));
            } else {
                dismiss.setVisibility(View.GONE);
            }
            panel.notificationStack.addView(row);
        }
        clearAll.setVisibility(clearable ? View.VISIBLE : View.GONE);
    }

    private CharSequence appName(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    // A pull down on the collapsed strip opens the panel.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getRawY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !panel.isExpanded()
                && event.getRawY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            panel.startExpanding();
        }
        return true;
    }

    // Back closes the open panel.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && panel.isExpanded()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                panel.collapse(false, 1f);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
