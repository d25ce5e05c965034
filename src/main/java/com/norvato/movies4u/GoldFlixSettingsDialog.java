/*
 * Shows a confirmation dialog that asks the user whether to withdraw consent for bandwidth
 * sharing, with one layout for phones and a full-screen, D-pad-friendly layout for TVs. Both
 * layouts build their views in code and wire the same pair of actions: "No" only dismisses the
 * dialog, while "Yes" goes through confirm. confirm asks GoldFlixSharing.tryOptOut to withdraw
 * consent and, only if that succeeds, dismisses the dialog, runs the caller's callback and exits
 * the app through GoldFlixSharing.exitApp.
 */
package com.norvato.movies4u;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Settings dialog for bandwidth sharing.
 *
 * The dialog contains a single destructive action: opting out.
 * If the user declines, the dialog is dismissed and nothing else changes.
 * Accepting it withdraws consent, stops the SDK and closes the app.
 */
public final class GoldFlixSettingsDialog {

    /**
     * Shared palette for both layouts: GOLD is the accent and border, CREAM the primary text,
     * MUTED the secondary text, and DARK the card fill.
     */
    private static final int GOLD = Color.rgb(242, 184, 75);
    private static final int CREAM = Color.rgb(244, 239, 228);
    private static final int MUTED = Color.rgb(218, 212, 200);
    private static final int DARK = Color.rgb(13, 14, 18);

    private GoldFlixSettingsDialog() {}

    /**
     * Entry point for both layouts. onOptedOut may be null and runs only after consent has
     * actually been withdrawn, just before the app exits.
     */
    public static void show(Activity activity, Runnable onOptedOut) {
        // Returns early so no dialog window is attached to an activity that is going away, since
        // Dialog.show would fail there.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // The TV branch returns at once, so none of the phone layout below is built for it.
        if (GoldFlixConsentDialog.isTv(activity)) {
            showTv(activity, onOptedOut);
            return;
        }

        Dialog dialog = new Dialog(activity);
        // Must come before setContentView, because Android rejects window feature requests made
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = GoldFlixConsentDialog.dp(activity, 18);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(GoldFlixConsentDialog.surface(DARK, GOLD, 16, activity));

        TextView title = GoldFlixConsentDialog.text(activity, "Cash Raven Settings", 19, true, GOLD);
        root.addView(title);

        TextView question = GoldFlixConsentDialog.text(activity,
                "Do you want to opt out and withdraw your consent for bandwidth sharing?",
                15, false, CREAM);
        LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionParams.topMargin = GoldFlixConsentDialog.dp(activity, 12);
        root.addView(question, questionParams);

        TextView detail = GoldFlixConsentDialog.text(activity,
                "If you choose Yes, sharing will stop and GoldFlix will exit. The consent screen will appear when you open the app again.",
                12, false, MUTED);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = GoldFlixConsentDialog.dp(activity, 8);
        root.addView(detail, detailParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = GoldFlixConsentDialog.dp(activity, 18);
        root.addView(actions, actionsParams);

        Button no = new Button(activity);
        no.setText("No");
        no.setAllCaps(false);
        no.setTextColor(CREAM);
        no.setBackground(GoldFlixConsentDialog.surface(Color.rgb(37, 38, 44), GOLD, 12, activity));

        Button yes = new Button(activity);
        // The embedded newline, together with setSingleLine(false), splits the label over two
        // lines; the 58 minimum height set below leaves room for both.
        yes.setText("Yes\n(Exit App)");
        yes.setAllCaps(false);
        yes.setTextColor(Color.BLACK);
        yes.setTextSize(14);
        yes.setSingleLine(false);
        yes.setBackground(GoldFlixConsentDialog.surface(GOLD, 0, 12, activity));

        // A width of 0 with weight 1 on both buttons splits the row evenly between them, and -2 is
        // the value of WRAP_CONTENT.
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(
                0, -2, 1f);
        noParams.rightMargin = GoldFlixConsentDialog.dp(activity, 9);
        no.setMinHeight(GoldFlixConsentDialog.dp(activity, 58));
        yes.setMinHeight(GoldFlixConsentDialog.dp(activity, 58));
        actions.addView(no, noParams);
        actions.addView(yes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Declining only closes the dialog and leaves consent and the SDK untouched.
        no.setOnClickListener(v -> dialog.dismiss());
        yes.setOnClickListener(v -> confirm(activity, dialog, onOptedOut));

        dialog.setContentView(root);
        dialog.show();
        // Window attributes are adjusted after show(), and getWindow() is null-checked before use.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the root's own background visible,
            // without the default dialog frame behind it.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            // Width is the smaller of the screen width minus the dp(32) margin and the dp(390)
            // cap, so narrow screens keep a side gap and wide screens stop at the cap.
            attrs.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels
                    - GoldFlixConsentDialog.dp(activity, 32), GoldFlixConsentDialog.dp(activity, 390));
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attrs.dimAmount = 0.75f;
            window.setAttributes(attrs);
        }
        // Focus starts on No, so the control that is focused by default is the one that changes
        // nothing.
        no.requestFocus();
    }

    /**
     * On failure it shows a toast and returns with the dialog still open, so the user can press
     * Yes again. On success the order is dismiss, callback, then exitApp. Dismissing first avoids
     * leaving the dialog window attached while finishAffinity tears down the activities, and the
     * callback runs while the activity is still alive. exitApp stops the SDK before finishing the
     * task.
     */
    private static void confirm(Activity activity, Dialog dialog,
                                Runnable onOptedOut) {
        // tryOptOut returns false if the SDK call throws or the SDK still reports ACCEPTED
        // afterwards. When there is no SDK instance, it clears the local record and returns true.
        if (!GoldFlixSharing.tryOptOut(activity)) {
            Toast.makeText(activity, "Unable to withdraw consent. Please try again.", Toast.LENGTH_LONG).show();
            return;
        }
        dialog.dismiss();
        if (onOptedOut != null) onOptedOut.run();
        GoldFlixSharing.exitApp(activity);
    }

    /**
     * Builds a full-screen translucent dialog: a dark scrim over the screen, a centred card
     * holding a header with logo, titles and a sharing-status badge, a divider, the question, and
     * right-aligned buttons with explicit left/right focus links for D-pad navigation.
     */
    private static void showTv(Activity activity, Runnable onOptedOut) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        // An alpha of 215 out of 255 makes the scrim about 84% opaque black.
        root.setBackgroundColor(Color.argb(215, 0, 0, 0));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(GoldFlixConsentDialog.dp(activity, 34), GoldFlixConsentDialog.dp(activity, 30),
                GoldFlixConsentDialog.dp(activity, 34), GoldFlixConsentDialog.dp(activity, 30));
        card.setBackground(GoldFlixConsentDialog.surface(DARK, GOLD, 24, activity));
        card.setElevation(GoldFlixConsentDialog.dp(activity, 24));

        // Converts the pixel width to density-independent units. For example, 1920 px at density 2
        // gives 960, so min(600, 960 − 96) = 600 is passed to dp. At 640 units, min(600, 544) =
        // 544.
        int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                GoldFlixConsentDialog.dp(activity, Math.min(600, screenWidth - 96)),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, cardParams);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo_mark);
        header.addView(logo, new LinearLayout.LayoutParams(
                GoldFlixConsentDialog.dp(activity, 44), GoldFlixConsentDialog.dp(activity, 44)));

        LinearLayout headings = new LinearLayout(activity);
        headings.setOrientation(LinearLayout.VERTICAL);
        TextView eyebrow = GoldFlixConsentDialog.text(activity, "ACCOUNT SETTINGS", 11, true, GOLD);
        eyebrow.setLetterSpacing(0.14f);
        headings.addView(eyebrow);
        TextView title = GoldFlixConsentDialog.text(activity, "Cash Raven Settings", 26, true, CREAM);
        headings.addView(title);
        LinearLayout.LayoutParams headingsParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        headingsParams.leftMargin = GoldFlixConsentDialog.dp(activity, 16);
        header.addView(headings, headingsParams);

        // Read once while the dialog is being built, so the badge does not change while the dialog
        // is open. accepted() is true if the saved preference or the SDK's consent state says
        // accepted.
        boolean enabled = GoldFlixSharing.accepted(activity);
        TextView status = GoldFlixConsentDialog.text(activity,
                enabled ? "●  Sharing ON" : "●  Sharing OFF", 13, true,
                enabled ? Color.rgb(76, 195, 138) : MUTED);
        status.setPadding(GoldFlixConsentDialog.dp(activity, 14), GoldFlixConsentDialog.dp(activity, 7),
                GoldFlixConsentDialog.dp(activity, 14), GoldFlixConsentDialog.dp(activity, 7));
        status.setBackground(GoldFlixConsentDialog.surface(
                Color.rgb(29, 30, 36), Color.argb(70, 255, 255, 255), 999, activity));
        header.addView(status);
        card.addView(header);

        View divider = new View(activity);
        divider.setBackgroundColor(Color.argb(36, 255, 255, 255));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, GoldFlixConsentDialog.dp(activity, 1));
        dividerParams.topMargin = GoldFlixConsentDialog.dp(activity, 20);
        card.addView(divider, dividerParams);

        TextView question = GoldFlixConsentDialog.text(activity,
                "Do you want to opt out and withdraw your consent for bandwidth sharing?",
                20, true, CREAM);
        LinearLayout.LayoutParams questionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionParams.topMargin = GoldFlixConsentDialog.dp(activity, 20);
        card.addView(question, questionParams);
        TextView body = GoldFlixConsentDialog.text(activity,
                "If you choose Yes, sharing stops and GoldFlix closes. The consent screen appears the next time you open the app.",
                15, false, MUTED);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = GoldFlixConsentDialog.dp(activity, 10);
        card.addView(body, bodyParams);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity pushes both wrap-content buttons to the trailing edge of the row.
        actions.setGravity(Gravity.END);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = GoldFlixConsentDialog.dp(activity, 26);
        card.addView(actions, actionsParams);
        Button no = GoldFlixConsentDialog.tvButton(activity, "No, keep sharing", false);
        Button yes = GoldFlixConsentDialog.tvButton(activity, "Yes, opt out & exit", true);
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noParams.rightMargin = GoldFlixConsentDialog.dp(activity, 14);
        actions.addView(no, noParams);
        actions.addView(yes, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Views created in code have no ID, and setNextFocusRightId/LeftId need IDs. Generating
        // them lets D-pad left and right move between the two buttons.
        no.setId(View.generateViewId());
        yes.setId(View.generateViewId());
        no.setNextFocusRightId(yes.getId());
        yes.setNextFocusLeftId(no.getId());

        // The TV buttons reuse the same decline and confirm paths as the phone layout.
        no.setOnClickListener(v -> dialog.dismiss());
        yes.setOnClickListener(v -> confirm(activity, dialog, onOptedOut));
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Forces the window to fill the screen after show(), so the scrim covers everything
            // behind the centred card.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Initial D-pad focus lands on "No, keep sharing", so pressing select at once keeps the
        // current state.
        no.requestFocus();
    }
}
