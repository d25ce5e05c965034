/*
 * Builds and shows a consent dialog that cannot be cancelled. It first describes the app and then
 * shows the optional bandwidth-sharing terms supplied by the RentaTia SDK. show() gets the SDK
 * through GoldFlixSharing and tries once to resolve the consent text. It then builds either a
 * single-column layout or, through showTv(), a two-column D-pad layout, both using the shared view
 * helpers text(), link(), surface() and dp(). The only ways out are the two footer buttons: Exit
 * App calls GoldFlixSharing.optOut and exitApp, while Accept dismisses the dialog and passes
 * onAccepted to GoldFlixSharing.grant.
 */
package com.norvato.movies4u;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.rentatia.sdk.RentaTia;
import io.rentatia.sdk.ResolvedConsent;

/**
 * A branded consent dialog for the GoldFlix app: an explanation of the app
 * itself followed by the optional Cash Raven bandwidth-sharing consent terms.
 * If the consent terms are unavailable, Accept stays disabled.
 */
public final class GoldFlixConsentDialog {
  /**
   * ARGB colors shared by both layouts: BG fills the panel, GOLD marks accents, borders and
   * headings, TEXT is for primary text, SOFT for body paragraphs and CARD for the footer and
   * secondary buttons.
   */
  private static final int BG = 0xFF0D0E12;
  private static final int GOLD = 0xFFF2B84B;
  private static final String PRIVACY_URL = "https://legal-host.example/web/legal.php?p=privacy";
  private static final String TERMS_URL = "https://legal-host.example/web/legal.php?p=terms";
  private static final int TEXT = 0xFFF4EFE4;
  private static final int SOFT = 0xFFDAD4C8;
  private static final int CARD = 0xFF1D1E24;

  /**
   * Only static helpers live here, so no instance is ever created.
   */
  private GoldFlixConsentDialog() {}

  /**
   * show() routes to showTv() when this returns true. The UiModeManager check answers true only in
   * television mode, and a null manager or any failure while querying it counts as not a TV.
   */
  static boolean isTv(Activity activity) {
    if ("tv".equals("tv")) return true;
    try {
      android.app.UiModeManager manager = (android.app.UiModeManager) activity.getSystemService(Activity.UI_MODE_SERVICE);
      return manager != null && manager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Converts dp to physical pixels, rounding by adding 0.5 before the int cast truncates. For
   * example, 11 dp at density 2.75 gives 30.25 + 0.5 = 30.75, which becomes 30 px.
   */
  static int dp(Activity activity, float value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Builds a new drawable on every call, so views can swap backgrounds on focus without sharing
   * one drawable. radius is in dp. A stroke of 0 means no border; any other value draws a 1 dp
   * border in that color.
   */
  static android.graphics.drawable.GradientDrawable surface(int fill, int stroke, int radius, Activity activity) {
    android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(activity, radius));
    if (stroke != 0) drawable.setStroke(dp(activity, 1), stroke);
    return drawable;
  }

  /**
   * Size is set in sp so the text follows the user's font scale. Line spacing adds 3 dp plus a
   * 1.05 multiplier for wrapped paragraphs. Non-bold text keeps the default typeface.
   */
  static TextView text(Activity activity, String value, int sp, boolean bold, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
    view.setTextColor(color);
    view.setLineSpacing(dp(activity, 3), 1.05f);
    if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    return view;
  }

  /**
   * Appends a bold gold heading and a body paragraph to root, with 11 dp above the heading and 4
   * dp between the two. Unlike tvSection(), it adds both views even when heading or body is empty.
   */
  static void section(Activity activity, LinearLayout root, String heading, String body) {
    boolean tv = isTv(activity);
    TextView title = text(activity, heading, tv ? 16 : 17, true, GOLD);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dp(activity, 11);
    root.addView(title, titleParams);

    TextView paragraph = text(activity, body, tv ? 13 : 14, false, SOFT);
    LinearLayout.LayoutParams paragraphParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    paragraphParams.topMargin = dp(activity, 4);
    root.addView(paragraph, paragraphParams);
  }

  /**
   * Returns fallback for null or empty input, so absent SDK strings never reach setText as null.
   * With a fallback of "", a missing field becomes an empty paragraph.
   */
  static String safe(String value, String fallback) {
    return TextUtils.isEmpty(value) ? fallback : value;
  }

  /**
   * Adds a focusable row that opens url with ACTION_VIEW. Null, empty or non-https URLs are
   * skipped silently, so a consent without one of its document URLs simply shows one link fewer.
   */
  static void link(Activity activity, LinearLayout root, String label, String url) {
    if (TextUtils.isEmpty(url) || !url.startsWith("https://")) return;
    boolean tv = isTv(activity);
    TextView link = text(activity, label + "  ↗", tv ? 13 : 14, true, GOLD);
    // Focusability lets D-pad users reach the link. The listener shows a rounded highlight while
    // focused and clears the background when focus leaves.
    link.setFocusable(true);
    link.setPadding(dp(activity, 6), dp(activity, tv ? 6 : 9), dp(activity, 6), dp(activity, tv ? 6 : 9));
    link.setOnFocusChangeListener((view, focused) ->
        view.setBackground(focused ? surface(0xFF362F1C, GOLD, 8, activity) : null));
    // Any exception from startActivity, such as no app handling the URL, is swallowed so the
    // dialog stays open.
    link.setOnClickListener(view -> {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (Exception ignored) {
      }
    });
    root.addView(link, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Shows GoldFlix's own explanation followed by Cash Raven's consent
   * components.
   */
  public static void show(
      Activity activity,
      boolean preferenceMode,
      Runnable onAccepted) {
    // Returns without showing anything when the activity is finishing or destroyed, since the
    // dialog needs a live activity window.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    // consent stays null both when sdk is null and when resolvedConsent() throws. Either case
    // leads to the unavailable section and a disabled Accept.
    RentaTia sdk = GoldFlixSharing.sdk(activity);
    ResolvedConsent consent = null;
    if (sdk != null) {
      try {
        consent = sdk.resolvedConsent();
      } catch (Throwable ignored) {
        // Leave the dialog visible in the inability-to-start state.
      }
    }
    // The consent is resolved before this branch, so both layouts receive the same result.
    boolean tv = isTv(activity);
    if (tv) {
      showTv(activity, preferenceMode, onAccepted, sdk, consent);
      return;
    }

    // The dialog is neither cancelable nor closed by outside touches, so Back and taps on the
    // dimmed area cannot bypass the choice. Only the two buttons dismiss it.
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    LinearLayout outer = new LinearLayout(activity);
    outer.setOrientation(LinearLayout.VERTICAL);
    outer.setBackground(surface(BG, GOLD, 18, activity));

    // With fillViewport off, short content keeps its natural height. The scroll view is focusable
    // so key focus can land on it and scroll the text.
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    scroll.setVerticalScrollBarEnabled(true);
    scroll.setFocusable(true);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(activity, tv ? 20 : 14), dp(activity, 14), dp(activity, tv ? 20 : 14), dp(activity, 14));

    // The small brand line comes first, then a heading that uses the preferences wording when
    // preferenceMode is true and the welcome wording otherwise.
    root.addView(text(activity, "GOLDFLIX  •  YOUR ENTERTAINMENT", 12, true, GOLD));
    TextView heading = text(activity,
        preferenceMode ? "Your viewing & sharing preferences" : "Welcome to GoldFlix", tv ? 20 : 21, true, TEXT);
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    headingParams.topMargin = dp(activity, 6);
    root.addView(heading, headingParams);

    section(activity, root, "Discover and watch",
        "GoldFlix is an entertainment platform for exploring movies and TV series, searching titles, viewing trailers and enjoying playback when available.");
    section(activity, root, "What you can do",
        "• Browse movies and television series\n"
            + "• Discover and search for titles\n"
            + "• Save titles to My List\n"
            + "• Continue watching and manage your account\n"
            + "• Choose playback preferences");
    section(activity, root, "GoldFlix service & privacy",
        "GoldFlix account and playback features are separate from optional bandwidth sharing. Your app usage is subject to GoldFlix's own applicable terms and privacy disclosures. You can continue using GoldFlix if you decline bandwidth sharing. For full GoldFlix legal documents, use the verified links below when configured.");
    // Both rows appear with the current constants; link() would drop either one silently if its
    // URL became empty or non-https.
    link(activity, root, "GoldFlix Privacy Policy", PRIVACY_URL);
    link(activity, root, "GoldFlix Terms of Use", TERMS_URL);
    if (PRIVACY_URL.isEmpty() || TERMS_URL.isEmpty()) {
      root.addView(text(activity, "GoldFlix legal URLs must be configured and verified before public release.", 12, false, SOFT));
    }

    // This app-written description of sharing is shown whether or not the SDK terms could be
    // loaded.
    section(activity, root, "Optional Cash Raven bandwidth sharing",
        "This optional feature may allow third-party traffic to use some of your internet connection and IP address. It is separate from the core GoldFlix experience. No sharing starts unless you explicitly agree. You can withdraw consent in Account Settings at any time.");
    // Each SDK field becomes its own section with safe() fallbacks. Safety and age are joined by a
    // newline, so two empty fields still give a paragraph holding just a line break. The three SDK
    // links appear only for https URLs.
    if (consent != null) {
      section(activity, root, safe(consent.getTitle(), "Cash Raven consent"), safe(consent.getIntro(), ""));
      section(activity, root, "Important information", safe(consent.getMessage(), ""));
      section(activity, root, "Your acknowledgement", safe(consent.getAcknowledgement(), ""));
      section(activity, root, "Safety and eligibility", safe(consent.getSafety(), "") + "\n" + safe(consent.getAge(), ""));
      link(activity, root, "Cash Raven Privacy Notice", consent.getPrivacyUrl());
      link(activity, root, "Cash Raven End User Terms", consent.getTermsUrl());
      link(activity, root, "Cash Raven EULA", consent.getEulaUrl());
    } else {
      // Without a resolved consent, this notice replaces all SDK sections and no SDK links are
      // added.
      section(activity, root, "Cash Raven unavailable",
          "Consent terms could not be loaded. Bandwidth sharing cannot be enabled until they are available.");
    }

    // The scroll view gets zero height and weight 1 inside outer, so it takes whatever height is
    // left after the action bar. The buttons therefore stay visible while the text scrolls.
    scroll.addView(root, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    outer.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    LinearLayout actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setPadding(dp(activity, tv ? 20 : 14), dp(activity, 8), dp(activity, tv ? 20 : 14),
        dp(activity, tv ? 12 : 14));
    actions.setBackgroundColor(CARD);

    // The decline button is labelled Exit App because its handler opts out and then leaves the
    // app, rather than only closing the dialog.
    Button decline = new Button(activity);
    decline.setText("Exit App");
    decline.setTextColor(TEXT);
    decline.setAllCaps(false);
    decline.setBackground(surface(CARD, GOLD, 12, activity));

    Button accept = new Button(activity);
    accept.setText("Accept");
    accept.setAllCaps(false);
    accept.setTextColor(0xFF000000);
    accept.setBackground(surface(GOLD, 0, 12, activity));
    // legalCopyAvailable() calls resolvedConsent() a second time instead of reusing consent.
    // Accept is enabled only when sdk exists and that second call returns non-null without
    // throwing.
    accept.setEnabled(sdk != null && legalCopyAvailable(sdk));

    // Both buttons get width 0 and weight 1, so they split the row equally. Only decline carries
    // the right margin that forms the gap between them.
    LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
        0, dp(activity, tv ? 44 : 48), 1f);
    leftParams.rightMargin = dp(activity, tv ? 12 : 8);
    actions.addView(decline, leftParams);
    actions.addView(accept, new LinearLayout.LayoutParams(
        0, dp(activity, tv ? 44 : 48), 1f));

    // The ids are generated because setNextFocus*Id takes view ids. They pin left and right key
    // movement between the two buttons.
    decline.setId(View.generateViewId());
    accept.setId(View.generateViewId());
    decline.setNextFocusRightId(accept.getId());
    accept.setNextFocusLeftId(decline.getId());
    decline.setFocusable(true);
    accept.setFocusable(true);
    // Shared focus look: a focused button grows to 104% at full opacity with 8 dp elevation, and
    // an unfocused one returns to normal size at 88% opacity. A view holds only one focus
    // listener, so each button's own listener calls this and then replaces its background.
    View.OnFocusChangeListener focus = (view, focused) -> {
      view.setScaleX(focused ? 1.04f : 1f);
      view.setScaleY(focused ? 1.04f : 1f);
      view.setAlpha(focused ? 1f : 0.88f);
      view.setElevation(dp(activity, focused ? 8 : 0));
    };
    decline.setOnFocusChangeListener((view, focused) -> {
      focus.onFocusChange(view, focused);
      decline.setBackground(surface(focused ? 0xFF362F1C : CARD, focused ? 0xFFFFFFFF : GOLD, 12, activity));
    });
    accept.setOnFocusChangeListener((view, focused) -> {
      focus.onFocusChange(view, focused);
      accept.setBackground(surface(focused ? 0xFFFFDC97 : GOLD, focused ? 0xFFFFFFFF : 0, 12, activity));
    });
    // The order is opt out, dismiss, then exit, so optOut runs while the dialog and activity are
    // still alive.
    decline.setOnClickListener(view -> {
      GoldFlixSharing.optOut(activity);
      dialog.dismiss();
      GoldFlixSharing.exitApp(activity);
    });
    // onAccepted is not run here; it is handed to GoldFlixSharing.grant after the dialog closes.
    accept.setOnClickListener(view -> {
      dialog.dismiss();
      GoldFlixSharing.grant(activity, onAccepted);
    });
    outer.addView(actions);

    // Sizing happens after show(). The transparent window background lets the rounded outer
    // drawable show its corners, and dimAmount 0.80 darkens the activity behind.
    dialog.setContentView(outer);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams attributes = window.getAttributes();
      // Each dimension is the smaller of screen minus margin and a fixed cap. For a 1080 x 2340 px
      // screen at density 2.75, width is min(1080 - 88, 1430) = 992 px and height is min(2340 -
      // 88, 1540) = 1540 px.
      int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
      int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
      attributes.width = Math.min(screenWidth - dp(activity, tv ? 96 : 32),
          dp(activity, tv ? 640 : 520));
      attributes.height = Math.min(screenHeight - dp(activity, tv ? 64 : 32),
          dp(activity, tv ? 440 : 560));
      attributes.dimAmount = 0.80f;
      window.setAttributes(attributes);
    }
    // Initial focus is on Exit App in this layout, whereas showTv() focuses Accept when it is
    // enabled.
    decline.requestFocus();
  }

  /**
   * Android-TV version: a wide, two-column panel (GoldFlix identity and
   * feature overview on the left, Cash Raven's consent components on the
   * right) for D-pad navigation. The footer buttons and the consent column
   * use explicit next-focus ids. "Exit App" opts out and exits the app.
   */
  private static void showTv(Activity activity, boolean preferenceMode,
      Runnable onAccepted, RentaTia sdk, ResolvedConsent consent) {
    // The fullscreen translucent theme lets the window cover the screen, so frame can draw its own
    // dimmed backdrop around the panel.
    Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    android.widget.FrameLayout frame = new android.widget.FrameLayout(activity);
    // Dimmed backdrop around the panel.
    frame.setBackgroundColor(0xE1000000);

    // Screen width is converted to dp, and sideInset is also in dp, so it is converted back in
    // setMargins. The inset is at least 48 dp and keeps the panel at most 880 dp wide. At a 960 dp
    // screen, (960 - 880) / 2 = 40 gives 48; at 1280 dp, the inset is 200 and the panel is exactly
    // 880 dp.
    int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels
        / activity.getResources().getDisplayMetrics().density);
    int sideInset = Math.max(48, (screenWidth - 880) / 2);

    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setBackground(surface(BG, GOLD, 22, activity));
    // Clipping to the rounded outline keeps the left column fill and the footer color inside the
    // panel's rounded corners.
    panel.setClipToOutline(true);
    android.widget.FrameLayout.LayoutParams panelParams = new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    panelParams.setMargins(dp(activity, sideInset), dp(activity, 27),
        dp(activity, sideInset), dp(activity, 27));
    frame.addView(panel, panelParams);

    LinearLayout columns = new LinearLayout(activity);
    columns.setOrientation(LinearLayout.HORIZONTAL);
    // columns takes zero height with weight 1, so the footer added later keeps its wrap height and
    // stays on screen.
    panel.addView(columns, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    // Left: what GoldFlix is and what sharing means.
    ScrollView leftScroll = new ScrollView(activity);
    leftScroll.setVerticalScrollBarEnabled(false);
    leftScroll.setBackgroundColor(0xFF121318);
    LinearLayout left = new LinearLayout(activity);
    left.setOrientation(LinearLayout.VERTICAL);
    left.setPadding(dp(activity, 26), dp(activity, 24), dp(activity, 22), dp(activity, 20));

    ImageView logo = new ImageView(activity);
    logo.setImageResource(R.drawable.logo_mark);
    logo.setAdjustViewBounds(true);
    left.addView(logo, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
    TextView eyebrow = text(activity, "GOLDFLIX  •  YOUR ENTERTAINMENT", 11, true, GOLD);
    eyebrow.setLetterSpacing(0.12f);
    LinearLayout.LayoutParams eyebrowParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    eyebrowParams.topMargin = dp(activity, 14);
    left.addView(eyebrow, eyebrowParams);
    TextView heading = text(activity,
        preferenceMode ? "Your viewing & sharing preferences" : "Welcome to GoldFlix", 24, true, TEXT);
    LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    headingParams.topMargin = dp(activity, 6);
    left.addView(heading, headingParams);

    tvSection(activity, left, "Discover and watch",
        "GoldFlix is an entertainment platform for exploring movies and TV series, searching titles, viewing trailers and enjoying playback when available.");
    tvSection(activity, left, "What you can do",
        "• Browse movies and TV series\n"
            + "• Search for titles\n"
            + "• Save titles to My List\n"
            + "• Continue watching\n"
            + "• Choose playback preferences");
    tvSection(activity, left, "GoldFlix service & privacy",
        "GoldFlix account and playback features are separate from optional bandwidth sharing. Your app usage is subject to GoldFlix's own terms and privacy disclosures.");
    link(activity, left, "GoldFlix Privacy Policy", PRIVACY_URL);
    link(activity, left, "GoldFlix Terms of Use", TERMS_URL);
    leftScroll.addView(left, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // With width 0, the weights 0.42 and 0.58 split the width left after the 1 dp divider, about
    // two fifths to the overview and three fifths to the terms.
    columns.addView(leftScroll, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.MATCH_PARENT, 0.42f));

    // A thin vertical rule between the overview and the consent.
    View divider = new View(activity);
    divider.setBackgroundColor(0x28FFFFFF);
    columns.addView(divider, new LinearLayout.LayoutParams(dp(activity, 1),
        ViewGroup.LayoutParams.MATCH_PARENT));

    // Right: Cash Raven's scrollable consent components.
    ScrollView rightScroll = new ScrollView(activity);
    rightScroll.setVerticalScrollBarEnabled(true);
    // rightScroll is focusable so pressing up from the buttons lands on it, after which up and
    // down scroll the terms. The faint gold tint shows when it holds focus.
    rightScroll.setFocusable(true);
    rightScroll.setOnFocusChangeListener((view, focused) ->
        view.setBackgroundColor(focused ? 0x0EF2B84B : 0x00000000));
    LinearLayout right = new LinearLayout(activity);
    right.setOrientation(LinearLayout.VERTICAL);
    right.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 26), dp(activity, 20));

    right.addView(text(activity, "Optional Cash Raven bandwidth sharing", 19, true, TEXT));
    TextView consentIntro = text(activity,
        "This optional feature may allow third-party traffic to use some of your internet connection and IP address. It is separate from the core GoldFlix experience. No sharing starts unless you explicitly agree. You can withdraw consent in Account → Cash Raven Settings at any time.",
        14, false, SOFT);
    LinearLayout.LayoutParams consentParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    consentParams.topMargin = dp(activity, 6);
    right.addView(consentIntro, consentParams);

    // These are the same consent sections as in the single-column layout, but tvSection() skips a
    // section only when both heading and body are empty.
    if (consent != null) {
      tvSection(activity, right, safe(consent.getTitle(), "Cash Raven consent"), safe(consent.getIntro(), ""));
      tvSection(activity, right, "Important information", safe(consent.getMessage(), ""));
      tvSection(activity, right, "Your acknowledgement", safe(consent.getAcknowledgement(), ""));
      tvSection(activity, right, "Safety and eligibility",
          safe(consent.getSafety(), "") + "\n" + safe(consent.getAge(), ""));
      link(activity, right, "Cash Raven Privacy Notice", consent.getPrivacyUrl());
      link(activity, right, "Cash Raven End User Terms", consent.getTermsUrl());
      link(activity, right, "Cash Raven EULA", consent.getEulaUrl());
    } else {
      tvSection(activity, right, "Cash Raven unavailable",
          "Consent terms could not be loaded. Bandwidth sharing cannot be enabled until they are available.");
    }
    rightScroll.addView(right, new android.widget.FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    columns.addView(rightScroll, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.MATCH_PARENT, 0.58f));

    // Persistent footer with the two explicitly focusable actions.
    LinearLayout footer = new LinearLayout(activity);
    footer.setOrientation(LinearLayout.HORIZONTAL);
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setBackgroundColor(CARD);
    footer.setPadding(dp(activity, 24), dp(activity, 12), dp(activity, 24), dp(activity, 14));
    TextView hint = text(activity,
        "▲ ▼  read the terms     ◀ ▶  choose", 13, false, 0xFFA8A196);
    // The hint takes weight 1, filling the left side and pushing the two wrap-width buttons to the
    // right edge.
    footer.addView(hint, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    Button decline = tvButton(activity, "Exit App", false);
    Button accept = tvButton(activity, "Accept", true);
    // Accept is only enabled when the consent terms were loaded.
    accept.setEnabled(sdk != null && consent != null);
    // Unlike the other layout, this reuses the consent passed in rather than resolving it again.
    // The tvButton backgrounds have no disabled state, so the 0.45 alpha is what makes a disabled
    // Accept look inactive.
    if (!accept.isEnabled()) {
      accept.setAlpha(0.45f);
    }
    LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    declineParams.rightMargin = dp(activity, 14);
    footer.addView(decline, declineParams);
    footer.addView(accept, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    panel.addView(footer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // All three focus targets need generated ids because the next-focus links refer to ids.
    decline.setId(View.generateViewId());
    accept.setId(View.generateViewId());
    rightScroll.setId(View.generateViewId());
    // Left/right between the actions, up from the actions into the terms,
    // down from the terms to Accept.
    decline.setNextFocusRightId(accept.getId());
    accept.setNextFocusLeftId(decline.getId());
    decline.setNextFocusUpId(rightScroll.getId());
    accept.setNextFocusUpId(rightScroll.getId());
    rightScroll.setNextFocusDownId(accept.getId());

    // These are the same exit and accept handlers as in show(): opt out, dismiss, exit; or
    // dismiss, then grant with onAccepted.
    decline.setOnClickListener(view -> {
      GoldFlixSharing.optOut(activity);
      dialog.dismiss();
      GoldFlixSharing.exitApp(activity);
    });
    accept.setOnClickListener(view -> {
      dialog.dismiss();
      GoldFlixSharing.grant(activity, onAccepted);
    });

    dialog.setContentView(frame);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      // The window is forced to full size after show() so frame and its backdrop cover the whole
      // screen.
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    // Accept gets focus when enabled; otherwise focus starts on Exit.
    (accept.isEnabled() ? accept : decline).requestFocus();
  }

  /** One heading + wrapped paragraph, skipped only when both are empty. */
  private static void tvSection(Activity activity, LinearLayout root, String heading, String body) {
    // Returns early only when both parts are empty. If just one is empty, an empty TextView is
    // still added for it. Sizes are fixed at 15 and 14 sp, with a 14 dp margin above the heading.
    if (TextUtils.isEmpty(heading) && TextUtils.isEmpty(body)) return;
    TextView title = text(activity, heading, 15, true, GOLD);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dp(activity, 14);
    root.addView(title, titleParams);
    TextView paragraph = text(activity, body, 14, false, SOFT);
    LinearLayout.LayoutParams paragraphParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    paragraphParams.topMargin = dp(activity, 4);
    root.addView(paragraph, paragraphParams);
  }

  /** A D-pad-scaled button with a gold focus treatment. */
  static Button tvButton(Activity activity, String label, boolean primary) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17);
    button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    // Both the TextView minimum (setMinWidth) and the View minimum (setMinimumWidth) are set, so
    // neither can measure the button below 180 x 52 dp.
    int w = dp(activity, 180);
    button.setMinWidth(w);
    button.setMinimumWidth(w);
    int h = dp(activity, 52);
    button.setMinHeight(h);
    button.setMinimumHeight(h);
    button.setPadding(dp(activity, 26), dp(activity, 12), dp(activity, 26), dp(activity, 12));
    // Removing the state list animator stops the default button elevation animation from
    // overriding the elevation set by the focus listener.
    button.setStateListAnimator(null);
    button.setFocusable(true);
    button.setTextColor(primary ? 0xFF1A1204 : TEXT);
    button.setBackground(primary ? surface(GOLD, 0, 14, activity) : surface(CARD, GOLD, 14, activity));
    // On focus the button scales to 106% over 140 ms and rises 10 dp. A primary button moves from
    // GOLD to a lighter fill with a white border. A secondary one moves from CARD to a lighter
    // gold-tinted fill, and its gold border turns white. A new drawable is built on every change.
    button.setOnFocusChangeListener((view, focused) -> {
      view.animate().scaleX(focused ? 1.06f : 1f).scaleY(focused ? 1.06f : 1f)
          .setDuration(140).start();
      view.setElevation(focused ? dp(activity, 10) : 0);
      int fill = primary
          ? (focused ? 0xFFFFDC97 : GOLD)
          : (focused ? 0xFF3D3521 : CARD);
      int stroke = primary ? (focused ? 0xFFFFFFFF : 0) : (focused ? 0xFFFFFFFF : GOLD);
      view.setBackground(surface(fill, stroke, 14, activity));
    });
    return button;
  }

  /**
   * Resolves the consent again for the single-column layout's Accept state. A null result or any
   * Throwable gives false.
   */
  private static boolean legalCopyAvailable(RentaTia sdk) {
    try {
      return sdk.resolvedConsent() != null;
    } catch (Throwable ignored) {
      return false;
    }
  }
}
