/*
 * Drives a TV home screen whose content area changes with the selected side-rail tab. Each tab
 * selection calls load, which cancels tracked requests, bumps a generation counter and fetches
 * home, spotlight, library or catalog data; finish then fills the row adapter, picks hero items
 * and moves focus. The hero panel shows either the rotating pick or the card last focused in the
 * rows, while handler tasks rotate the pick every nine seconds and refresh the clock every thirty.
 * A global focus listener opens or closes the rail and switches between the full hero and a
 * compact browsing layout, which placeRows turns into a list height and vertical shift. Responses
 * whose captured generation no longer matches gen are dropped, so only the latest load or search
 * writes to the screen.
 */
package com.norvato.movies4u;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** TV home screen: side rail, hero and content rows, built for D-pad navigation. */
public class TvActivity extends Activity implements TvUi.CardEvents {
    /**
     * Fractions of the root height kept above the rows. The list height is height * (1 - frac)
     * using BROWSE or SEARCH, and the full hero adds a downward shift of height * (HERO - BROWSE).
     * For example, a 1080 px root gives a 626 px list, shifted about 292 px while the full hero
     * shows.
     */
    private static final float ROWS_HERO = .69f, ROWS_BROWSE = .42f, ROWS_SEARCH = .20f;
    /**
     * Tab indices that index RAIL, ICONS and LABELS in parallel; screen holds one of them, so
     * RAIL[screen] is the current tab's rail view.
     */
    private static final int SEARCH = 0, HOME = 1, SPOTLIGHT = 2, MOVIES = 3, SERIES = 4, LIBRARY = 5, ACCOUNT = 6;
    private static final int[] RAIL = {R.id.rail_search, R.id.rail_home, R.id.rail_spotlight, R.id.rail_movies, R.id.rail_series, R.id.rail_library, R.id.rail_account};
    private static final int[] ICONS = {R.drawable.ic_search, R.drawable.ic_home, R.drawable.ic_spotlight, R.drawable.ic_film, R.drawable.ic_episodes, R.drawable.ic_bookmark, R.drawable.ic_user};
    private static final String[] LABELS = {"Search", "Home", "Spotlight", "Movies", "TV Series", "My List", "Account"};

    private Api api;
    private View root; private RecyclerView list; private LinearLayout rail, dots, actions;
    private View railShade, tint, hero; private ValueAnimator railAnim;
    private ImageView backdrop; private TextView eyebrow, title, desc, clock;
    private LinearLayout metaRow; private Button play, save; private EditText search; private TvUi.Rows rows;
    private final List<JSONObject> heroItems = new ArrayList<>(); private String heroEyebrow = "";
    /**
     * Every load or search increments gen, and each callback compares its captured copy to drop
     * stale responses. heroIndex points into heroItems, current is the item shown in the hero, and
     * lastContent is the last focused view outside the rail.
     */
    private int heroIndex = 0, screen = HOME, gen = 0; private JSONObject current; private View lastContent;
    /**
     * browsing is true while focus is in the rows, which makes the hero compact. focusAfterLoad
     * makes finish move focus into content even while the rail is open.
     */
    private boolean browsing = false, railOpen = false, focusAfterLoad = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Recent requests, kept so load and onDestroy can cancel them.
     */
    private final List<Api.Call> calls = new ArrayList<>();
    private JSONObject pendingInfo;
    /**
     * Debounce target: focused() re-posts this 160 ms after each card focus, so fast scrolling
     * renders only the card where focus settles.
     */
    private final Runnable infoUpdate = () -> { if (pendingInfo != null) show(pendingInfo, false); };
    /**
     * Advances the carousel with wraparound (with 6 items, index 5 goes to 0), but only while the
     * full hero is visible, the rail is closed and more than one pick exists. It reschedules
     * itself unconditionally until onDestroy removes all callbacks.
     */
    private final Runnable rotate = new Runnable() { public void run() {
        if (!browsing && !railOpen && heroItems.size() > 1 && hero.getVisibility() == View.VISIBLE) {
            heroIndex = (heroIndex + 1) % heroItems.size(); show(heroItems.get(heroIndex), true); }
        handler.postDelayed(this, 9000); } };
    /**
     * Formats the current time in the device locale and repeats every 30 s; the first run is
     * posted from onCreate.
     */
    private final Runnable tick = new Runnable() { public void run() {
        clock.setText(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date()));
        handler.postDelayed(this, 30000); } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The Api instance is taken from the application object, so it is shared with other
        // screens.
        api = ((MovieApp) getApplication()).api;

        setContentView(R.layout.activity_tv);
        root = findViewById(R.id.tv_root); list = findViewById(R.id.tv_rows);
        rail = findViewById(R.id.tv_rail); railShade = findViewById(R.id.tv_rail_shade);
        backdrop = findViewById(R.id.tv_backdrop); tint = findViewById(R.id.tv_tint); hero = findViewById(R.id.tv_hero);
        eyebrow = findViewById(R.id.tv_eyebrow); title = findViewById(R.id.tv_title); metaRow = findViewById(R.id.tv_meta_row);
        desc = findViewById(R.id.tv_desc); dots = findViewById(R.id.tv_dots); actions = findViewById(R.id.tv_actions);
        clock = findViewById(R.id.tv_clock); play = findViewById(R.id.tv_play); save = findViewById(R.id.tv_save);
        search = findViewById(R.id.tv_search);
        rows = new TvUi.Rows(this); list.setLayoutManager(new TvUi.SnapTop(this)); list.setAdapter(rows);
        list.setItemAnimator(null); list.setItemViewCacheSize(8);
        for (int id : new int[]{R.id.tv_play, R.id.tv_save, R.id.tv_details}) TvUi.focusEffect(findViewById(id), 1.05f);

        play.setOnClickListener(v -> { if (current != null) playTitle(current); });
        save.setOnClickListener(v -> toggleSave());
        findViewById(R.id.tv_details).setOnClickListener(v -> { if (current != null) openDetail(current); });
        setupRail();

        // Deferred to the decor view's queue, so the launch hook runs after onCreate has returned.
        getWindow().getDecorView().post(() -> GoldFlixSharing.onAppLaunch(this));

        search.setOnEditorActionListener((v, id, ev) -> {
            // Accepts both the IME search action and a raw Enter key; ev is null when the action
            // did not come from a key event, hence the null check.
            if (id == EditorInfo.IME_ACTION_SEARCH || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { runSearch(); return true; }
            return false;
        });
        // The single place where rail state, lastContent and browsing mode are derived from focus.
        // Focus inside the rail widens it, and focus anywhere else narrows it and is remembered
        // for D-pad right. Focus in the rows enters browsing, focus on the hero buttons leaves it,
        // and focus elsewhere, such as the search field, leaves browsing unchanged.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((old, f) -> {
            boolean inRail = within(rail, f);
            if (inRail != railOpen) setRail(inRail);
            if (!inRail && f != null) lastContent = f;
            if (within(list, f)) setBrowsing(true); else if (within(actions, f)) setBrowsing(false);
        });
        // placeRows depends only on the root height, so width-only layout changes are ignored.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) placeRows(false);
        });
        handler.post(tick);
        // The first rotation comes 9 s after creation; later ones are scheduled by rotate itself.
        handler.postDelayed(rotate, 9000);
        // Starts the first load; screen already defaults to HOME.
        select(HOME);
    }

    /**
     * Walks the parent chain from v upward and is true when v itself is the ancestor. A null v
     * returns false, and the walk stops at the first parent that is not a View.
     */
    private static boolean within(View ancestor, View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) if (c == ancestor) return true;
        return false;
    }

    /**
     * Fills each rail entry from the parallel arrays by index. Every tab except Account clears
     * lastContent and sets focusAfterLoad, so the finished load pulls focus into the new content.
     */
    private void setupRail() {
        for (int i = 0; i < RAIL.length; i++) {
            View item = findViewById(RAIL[i]);
            ((ImageView) item.findViewById(R.id.rail_icon)).setImageResource(ICONS[i]);
            ((TextView) item.findViewById(R.id.rail_label)).setText(LABELS[i]);
            item.setContentDescription(LABELS[i]);
            final int tab = i;
            item.setOnClickListener(v -> {
                // Account opens its own activity and never becomes screen.
                if (tab == ACCOUNT) startActivity(new Intent(this, TvAccountActivity.class));
                else { focusAfterLoad = true; lastContent = null; select(tab); if (tab == SEARCH) search.requestFocus(); }
            });
        }
    }

    /**
     * Animates the rail between 80 and 260 dp wide and fades the shade and labels. Cancelling the
     * previous animator lets a reverse toggle start from the current width instead of jumping.
     * Labels fade in over 240 ms and out over 100 ms, and every duration is 0 when motion is off.
     */
    private void setRail(boolean open) {
        railOpen = open;
        if (railAnim != null) railAnim.cancel();
        final ViewGroup.LayoutParams params = rail.getLayoutParams();
        final int target = Ui.dp(this, open ? 260 : 80);
        railAnim = ValueAnimator.ofInt(params.width, target).setDuration(Ui.motion() ? 200 : 0);
        railAnim.setInterpolator(new DecelerateInterpolator());
        // The same params object is written each frame and set again so the rail re-lays out at
        // the new width.
        railAnim.addUpdateListener(a -> { params.width = (int) a.getAnimatedValue(); rail.setLayoutParams(params); });
        railAnim.start();
        railShade.animate().alpha(open ? 1 : 0).setDuration(Ui.motion() ? 200 : 0).start();
        for (int id : RAIL) findViewById(id).findViewById(R.id.rail_label).animate()
                .alpha(open ? 1 : 0).setDuration(Ui.motion() ? (open ? 240 : 100) : 0).start();
    }

    /**
     * screen must be set before applyHeroMode, because placeRows reads it. browsing is reset so
     * each tab starts with the full hero before load runs.
     */
    private void select(int tab) {
        screen = tab;
        for (int i = 0; i < RAIL.length; i++) {
            findViewById(RAIL[i]).setSelected(i == tab);
            findViewById(RAIL[i]).findViewById(R.id.rail_marker).setVisibility(i == tab ? View.VISIBLE : View.INVISIBLE);
        }
        search.setVisibility(tab == SEARCH ? View.VISIBLE : View.GONE);
        hero.setVisibility(tab == SEARCH ? View.GONE : View.VISIBLE);
        browsing = false; applyHeroMode(); load();
    }

    /**
     * Picks the focus target: the search field on the search tab, the play button when hero picks
     * exist, otherwise the first row.
     */
    private void focusContent() {
        if (screen == SEARCH) { search.requestFocus(); return; }
        if (hero.getVisibility() == View.VISIBLE && !heroItems.isEmpty()) play.requestFocus();
        else { list.scrollToPosition(0); list.requestFocus(); }
    }

    /**
     * The early return avoids re-laying out on every focus move within the rows. Leaving browsing
     * restores the carousel pick, because the hero was showing the focused card.
     */
    private void setBrowsing(boolean mode) {
        if (browsing == mode) return;
        browsing = mode; applyHeroMode();
        // Math.min keeps heroIndex inside heroItems if the list has shrunk.
        if (!mode && !heroItems.isEmpty()) show(heroItems.get(Math.min(heroIndex, heroItems.size() - 1)), true);
    }

    /**
     * Compact means a smaller title, two description lines and hidden buttons and dots. Dots also
     * need at least two picks. In compact mode the eyebrow shows the current item's type;
     * otherwise it shows the section eyebrow.
     */
    private void applyHeroMode() {
        boolean compact = browsing || heroItems.isEmpty();
        title.setTextSize(compact ? 34 : 50);
        desc.setMaxLines(compact ? 2 : 3);
        actions.setVisibility(compact ? View.GONE : View.VISIBLE);
        dots.setVisibility(compact || heroItems.size() < 2 ? View.GONE : View.VISIBLE);
        if (compact && current != null) eyebrow.setText(Ui.isSeries(current) ? "SERIES" : "MOVIE");
        else eyebrow.setText(heroEyebrow);
        placeRows(true);
    }

    /**
     * The list height is fixed per screen, so toggling the hero only changes translationY and the
     * rows are not re-measured.
     */
    private void placeRows(boolean animate) {
        final int height = root.getHeight();
        // Before the first layout the height is 0, so the call retries on the next frame without
        // animation.
        if (height <= 0) { root.post(() -> placeRows(false)); return; }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        float frac = screen == SEARCH ? ROWS_SEARCH : ROWS_BROWSE;
        int listHeight = (int) (height * (1f - frac));
        if (params.height != listHeight) { params.height = listHeight; list.setLayoutParams(params); }
        // With the full hero showing, the rows are pushed further down instead of being resized
        float shift = screen == SEARCH || browsing || heroItems.isEmpty() ? 0 : height * (ROWS_HERO - ROWS_BROWSE);
        if (animate && Ui.motion()) list.animate().translationY(shift).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
        else list.setTranslationY(shift);
    }

    /**
     * Creates one 6 dp dot per hero pick with a 6 dp end margin; paintDots then marks the active
     * one.
     */
    private void buildDots() {
        dots.removeAllViews();
        for (int i = 0; i < heroItems.size(); i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(this, 6), Ui.dp(this, 6));
            params.setMarginEnd(Ui.dp(this, 6)); dots.addView(dot, params);
        }
        paintDots();
    }

    /**
     * The dot at heroIndex gets the "on" drawable and widens to 22 dp; all others are 6 dp. show
     * calls this whenever a hero pick is displayed.
     */
    private void paintDots() {
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            dot.setBackgroundResource(i == heroIndex ? R.drawable.tv_dot_on : R.drawable.tv_dot);
            ViewGroup.LayoutParams params = dot.getLayoutParams();
            params.width = Ui.dp(this, i == heroIndex ? 22 : 6);
            dot.setLayoutParams(params);
        }
    }

    /* ── Data ── */
    private Api.Call track(Api.Call call) { calls.add(call); if (calls.size() > 30) calls.remove(0); return call; }

    /**
     * Cancels outstanding requests and starts a new generation before branching. The search tab
     * loads nothing. My List without sign-in shows a sign-in prompt. Movies and TV Series go
     * through loadCatalog, and every other tab makes one request whose rows are built per tab and
     * passed to finish.
     */
    private void load() {
        for (Api.Call call : calls) call.cancel(); calls.clear();
        // gen is incremented before any new request, so callbacks from earlier requests fail the g
        // != gen check.
        final int g = ++gen; heroItems.clear();

        // Rows stay empty until runSearch supplies results.
        if (screen == SEARCH) { rows.set(new ArrayList<>()); Ui.state(root, Ui.STATE_HIDDEN, null, null, null, null); placeRows(false); return; }
        // The hero is hidden and the method returns before the loading state is shown.
        if (screen == LIBRARY && !api.signedIn()) {
            rows.set(new ArrayList<>()); hero.setVisibility(View.GONE);
            Ui.state(root, Ui.STATE_EMPTY, "Sign in to see My List", "Your list, history and progress sync with the phone app and website.",
                    "Sign in", () -> startActivity(new Intent(this, TvAccountActivity.class))); return;
        }
        hero.setVisibility(View.VISIBLE);
        Ui.state(root, Ui.STATE_LOADING, null, null, null, null);

        if (screen == MOVIES || screen == SERIES) { loadCatalog(g, screen == MOVIES ? "movie" : "series"); return; }
        String endpoint = screen == SPOTLIGHT ? "spotlight" : screen == LIBRARY ? "library" : "home";
        // The tab is captured for the callback rather than read from screen when the response
        // arrives.
        final int tab = screen;
        track(api.call(endpoint, Api.params(), false, (data, err) -> {
            // Drops responses from an older generation or for a destroyed activity.
            if (g != gen || isDestroyed()) return;
            // Try again reruns load, refetching whatever tab is current.
            if (err != null) { Ui.state(root, Ui.STATE_ERROR, "Can’t reach GoldFlix", err, "Try again", this::load); return; }
            Ui.state(root, Ui.STATE_HIDDEN, null, null, null, null);
            List<TvUi.Row> sections = new ArrayList<>();
            if (tab == HOME) {
                // The film of the day leads the picks, then featured items fill up to 6 in total,
                // skipping ids already present.
                JSONObject day = data.optJSONObject("fotd");
                if (day != null) heroItems.add(day);
                addAll(heroItems, data.optJSONArray("featured"), 6);
                heroEyebrow = day != null ? "FILM OF THE DAY" : "FEATURED";
                add(sections, "Today’s pick", data.optJSONArray("picks"), TvUi.POSTER);
                add(sections, "Trending now", data.optJSONArray("trending"), TvUi.WIDE);
                add(sections, "Latest movies", data.optJSONArray("movies"), TvUi.POSTER);
                add(sections, "Recommended movies", data.optJSONArray("rec_movies"), TvUi.POSTER);
                add(sections, "Recommended shows", data.optJSONArray("rec_shows"), TvUi.POSTER);
                add(sections, "Continue watching", data.optJSONArray("continue"), TvUi.WIDE);
                // When the top-10 source is marked "activity", the rank row is titled Top 10 this
                // week and a separate Top rated poster row is added at the end. Otherwise the rank
                // row is titled Top rated, and the extra row appears only when top10 is absent.
                boolean live = "activity".equals(data.optString("top10_source"));
                add(sections, live ? "Top 10 this week" : "Top rated", data.optJSONArray("top10"), TvUi.RANK);
                JSONObject because = data.optJSONObject("because");
                if (because != null) add(sections, "Because you watched " + because.optString("seed_title"), because.optJSONArray("items"), TvUi.WIDE);
                add(sections, "TV series", data.optJSONArray("series"), TvUi.POSTER);
                if (live || data.optJSONArray("top10") == null) add(sections, "Top rated", data.optJSONArray("top"), TvUi.POSTER);
            } else if (tab == SPOTLIGHT) {
                // The first 6 spotlight items become hero picks, and all of them are split into
                // rows of 8. For example, 19 items give rows of 8, 8 and 3, the first titled
                // Today's spotlight and the rest More picks.
                JSONArray picks = data.optJSONArray("items");
                addAll(heroItems, picks, 6); heroEyebrow = "IN THE SPOTLIGHT";
                if (picks != null) {
                    int page = 1;
                    for (int i = 0; i < picks.length(); i += 8) {
                        JSONArray chunk = new JSONArray();
                        for (int j = i; j < Math.min(picks.length(), i + 8); j++) chunk.put(picks.optJSONObject(j));
                        add(sections, page == 1 ? "Today’s spotlight" : "More picks", chunk, TvUi.WIDE);
                        page++;
                    }
                }
            } else {
                // Splits history into finished and in-progress. An entry counts as watched when
                // its duration is known and its position is within 30 s of the end: with a
                // duration of 3600, a position of 3575 is watched and 3500 continues. A duration
                // of 0 always counts as in progress.
                JSONArray history = data.optJSONArray("history"), playing = new JSONArray(), watched = new JSONArray();
                if (history != null) for (int i = 0; i < history.length(); i++) {
                    JSONObject item = history.optJSONObject(i);
                    int duration = item.optInt("duration_seconds"), position = item.optInt("position_seconds");
                    (duration > 0 && position >= duration - 30 ? watched : playing).put(item);
                }
                JSONArray watchlist = data.optJSONArray("watchlist");
                // Up to 5 watchlist items become hero picks.
                addAll(heroItems, watchlist, 5); heroEyebrow = "MY LIST";
                add(sections, "Continue watching", playing, TvUi.WIDE);
                add(sections, "My List", watchlist, TvUi.POSTER);
                add(sections, "Watched", watched, TvUi.POSTER);
                // The empty state appears when all three rows are empty; finish still runs
                // afterwards.
                if (sections.isEmpty()) { hero.setVisibility(View.GONE); Ui.state(root, Ui.STATE_EMPTY, "Your list is empty", "Add titles with My List and they’ll appear here.", null, null); }
            }
            finish(sections);
        }));
    }

    /**
     * Fetches filters first to learn the genres, then requests one catalog page per section: three
     * fixed sorts plus up to 8 genre rows. Each section is {heading, sort, genre}. A failed
     * filters call just yields no genre rows. results is index-aligned with sections, and the
     * response that completes the batch assembles everything.
     */
    private void loadCatalog(final int g, String type) {
        track(api.call("filters", Api.params(), false, (filters, unused) -> {
            if (g != gen || isDestroyed()) return;
            final List<String[]> sections = new ArrayList<>();
            sections.add(new String[]{"New on GoldFlix", "latest", ""});
            sections.add(new String[]{"Top rated", "rating", ""});
            sections.add(new String[]{"Newest releases", "year", ""});
            JSONArray genres = filters == null ? null : filters.optJSONArray("genres");
            if (genres != null) for (int i = 0; i < genres.length() && i < 8; i++) sections.add(new String[]{genres.optString(i), "rating", genres.optString(i)});

            final JSONArray[] results = new JSONArray[sections.size()];
            // A one-element array lets the lambdas decrement the shared count.
            final int[] pending = {sections.size()};
            for (int i = 0; i < sections.size(); i++) {
                final String[] section = sections.get(i);
                final int index = i;
                track(api.call("catalog", Api.params("type", type, "sort", section[1], "genre", section[2], "page", "1"), false, (data, err) -> {
                    if (g != gen || isDestroyed()) return;
                    results[index] = data == null ? null : data.optJSONArray("items");
                    // Earlier responses only store their items; only the response that brings the
                    // count to zero continues.
                    if (--pending[0] > 0) return;
                    // The error state is shown only when the first section has no items and the
                    // response completing the batch carried an error. Otherwise whatever sections
                    // did return are shown.
                    if (results[0] == null && err != null) { Ui.state(root, Ui.STATE_ERROR, "Can’t reach GoldFlix", err, "Try again", this::load); return; }
                    Ui.state(root, Ui.STATE_HIDDEN, null, null, null, null);
                    List<TvUi.Row> out = new ArrayList<>();
                    // Hero picks come from the Top rated section (index 1), falling back to the
                    // New section (index 0), up to 6.
                    addAll(heroItems, results[1] != null ? results[1] : results[0], 6);
                    heroEyebrow = "MOVIE".equals(type.toUpperCase(Locale.ROOT)) ? "MOVIES" : "TV SERIES";
                    // The first section renders as a wide row and the rest as poster rows; empty
                    // sections are skipped by add.
                    for (int j = 0; j < sections.size(); j++) add(out, sections.get(j)[0], results[j], j == 0 ? TvUi.WIDE : TvUi.POSTER);
                    finish(out);
                }));
            }
        }));
    }

    /**
     * Installs the rows and resets the carousel. The hero shows the first pick or, without picks,
     * the first item of the first row. Focus then moves unless the search field holds it.
     */
    private void finish(List<TvUi.Row> sections) {
        rows.set(sections); list.scrollToPosition(0);
        // browsing is forced false before applyHeroMode, so new content opens with the full hero.
        heroIndex = 0; buildDots(); browsing = false;
        if (!heroItems.isEmpty()) show(heroItems.get(0), true);
        else if (!sections.isEmpty() && sections.get(0).items.length() > 0) show(sections.get(0).items.optJSONObject(0), true);
        applyHeroMode();
        // Focus moves when a rail tap requested it or the rail is closed, delayed 120 ms after the
        // rows are set. Clearing focusAfterLoad means later reloads, such as onRestart, leave
        // focus in an open rail.
        if (focusAfterLoad || !railOpen) if (!search.hasFocus()) handler.postDelayed(this::focusContent, 120);
        focusAfterLoad = false;
    }

    /**
     * Null or empty arrays add no row, so no heading appears without items.
     */
    private static void add(List<TvUi.Row> out, String heading, JSONArray items, int kind) {
        if (items != null && items.length() > 0) out.add(new TvUi.Row(heading, items, kind));
    }
    /**
     * Appends until out holds cap items in total, counting entries already there. It skips
     * non-object entries and ids already present. Example: out holds id 7, cap 6, and items are 7,
     * 8, 9, ... — 7 is skipped and five more are added. A missing id reads as 0, so two id-less
     * items count as duplicates.
     */
    private static void addAll(List<JSONObject> out, JSONArray items, int cap) {
        if (items == null) return;
        for (int i = 0; i < items.length() && out.size() < cap; i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            boolean dup = false; for (JSONObject existing : out) if (existing.optInt("id") == item.optInt("id")) dup = true;
            if (!dup) out.add(item);
        }
    }

    /**
     * A blank query does nothing. A new generation voids older callbacks. Results are split into
     * Movies and TV series rows; the hero is not touched, since it is hidden on the search tab.
     * Try again reruns with the field's current text.
     */
    private void runSearch() {
        final String query = search.getText().toString().trim();
        if (query.isEmpty()) return;
        Ui.hideKeyboard(search);
        final int g = ++gen;
        Ui.state(root, Ui.STATE_LOADING, null, null, null, null);
        track(api.call("catalog", Api.params("q", query, "page", "1"), false, (data, err) -> {
            if (g != gen || isDestroyed()) return;
            if (err != null) { Ui.state(root, Ui.STATE_ERROR, "Search failed", err, "Try again", this::runSearch); return; }
            Ui.state(root, Ui.STATE_HIDDEN, null, null, null, null);
            JSONArray items = data.optJSONArray("items");
            List<TvUi.Row> sections = new ArrayList<>();
            JSONArray movies = new JSONArray(), tv = new JSONArray();
            if (items != null) for (int i = 0; i < items.length(); i++) (Ui.isSeries(items.optJSONObject(i)) ? tv : movies).put(items.optJSONObject(i));
            add(sections, "Movies", movies, TvUi.POSTER); add(sections, "TV series", tv, TvUi.POSTER);
            // Rows are replaced before the empty check, so earlier results never linger under the
            // no-results message.
            rows.set(sections); placeRows(false);
            if (sections.isEmpty()) { Ui.state(root, Ui.STATE_EMPTY, "No results for “" + query + "”", "Try a different title, actor or genre.", null, null); return; }
            // Posted so the new rows exist before focus moves into them.
            list.post(() -> { list.scrollToPosition(0); list.requestFocus(); });
        }));
    }

    /* ── Focus + backdrop ── */
    @Override public void focused(JSONObject item, int index) { pendingInfo = item; handler.removeCallbacks(infoUpdate); handler.postDelayed(infoUpdate, 160); }

    /**
     * The flag is true for carousel, finish and setBrowsing calls; then heroIndex follows the item
     * if it is one of the hero picks. Text, pills, play label and save state refresh on every
     * call. Artwork, tint and animation run only when the id differs from current.
     */
    private void show(JSONObject d, boolean fromRail) {
        boolean changed = current == null || current.optInt("id") != d.optInt("id");
        current = d;
        if (fromRail) { int i = heroItems.indexOf(d); if (i >= 0) heroIndex = i; paintDots(); }
        title.setText(d.optString("title")); TvUi.metaPills(metaRow, d); desc.setText(Ui.str(d, "description"));
        if (browsing || heroItems.isEmpty()) eyebrow.setText(Ui.isSeries(d) ? "SERIES" : "MOVIE");
        // Resume appears only past the first second of saved progress.
        play.setText(d.optInt("position_seconds") > 1 ? "Resume" : "Play");
        bindSave(d.optBoolean("saved"));
        if (!changed) return;
        String largeArt = Ui.str(d, "backdrop"); String smallArt = Ui.str(d, "poster");
        // Without a backdrop the poster becomes the large art and no second image is queued.
        if (largeArt.isEmpty()) { largeArt = smallArt; smallArt = ""; }
        // A gradient derived from the title is set as the backdrop background under the image.
        int[] colors = Ui.titlePalette(d.optString("title"));
        backdrop.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors));
        // Builds a radial glow from the image's ambient colour, centred low on the left with a
        // radius of 70% of the screen width. The colour's alpha is replaced with 0x44 (about 27%)
        // and fades to transparent; for example, 0xFF336699 becomes 0x44336699. An ambient result
        // of 0 clears the tint.
        Images.Loaded tone = bmp -> {
            int argb = Ui.ambient(bmp); if (argb == 0) { tint.setBackground(null); return; }
            GradientDrawable radial = new GradientDrawable(); radial.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            radial.setGradientCenter(.15f, .9f); radial.setGradientRadius(getResources().getDisplayMetrics().widthPixels * .7f);
            radial.setColors(new int[]{(argb & 0x00ffffff) | 0x44000000, 0}); tint.setBackground(radial);
        };
        final int width = getResources().getDisplayMetrics().widthPixels;
        String poster = smallArt;
        // A load of the poster is passed as the final callback only when a separate poster
        // remains.
        Images.load(backdrop, largeArt, width, null, tone, smallArt.isEmpty() ? null : () -> Images.load(backdrop, poster, width, null, tone));
        // With motion on, the backdrop gets a Ken Burns move and the hero fades from 35% to full
        // over 260 ms.
        if (Ui.motion()) { Ui.kenBurns(backdrop); hero.setAlpha(0.35f); hero.animate().alpha(1).setDuration(260).start(); }
    }

    private void bindSave(boolean saved) {
        save.setText(saved ? "In My List" : "My List");
        save.setCompoundDrawablesRelativeWithIntrinsicBounds(saved ? R.drawable.ic_check : R.drawable.ic_plus, 0, 0, 0);
    }

    /**
     * An optimistic toggle that flips saved in the item and on the button at once, then reverts
     * both if the request fails. Signed-out users are sent to the account screen instead. target
     * is captured so the revert hits the same object even if the hero has moved on, and the button
     * is re-bound only if that item is still current.
     */
    private void toggleSave() {
        if (current == null) return;
        if (!api.signedIn()) { startActivity(new Intent(this, TvAccountActivity.class)); return; }
        final JSONObject target = current;
        final boolean next = !target.optBoolean("saved");
        try { target.put("saved", next); } catch (Exception ignored) {}
        bindSave(next);
        track(api.call("watchlist", Api.params("id", "" + target.optInt("id"), "saved", next ? "1" : "0"), true, (d, err) -> {
            if (isDestroyed()) return;
            if (err == null) { Ui.message(this, next ? "Added to My List" : "Removed from My List"); return; }
            try { target.put("saved", !next); } catch (Exception ignored) {}
            if (target == current) bindSave(!next);
            Ui.message(this, err);
        }));
    }

    /**
     * Resume plays directly only when there is saved progress; otherwise the detail screen opens.
     * show uses > 1 for its Resume label, while this uses > 0.
     */
    @Override public void clicked(JSONObject item, boolean resume) {
        if (resume && item.optInt("position_seconds") > 0) playTitle(item);
        else openDetail(item);
    }
    /**
     * optInt yields 0 for a missing episode_id, so movies pass episode 0.
     */
    private void playTitle(JSONObject item) { startActivity(new Intent(this, PlayerActivity.class).putExtra("id", item.optInt("id")).putExtra("episode", item.optInt("episode_id"))); }
    private void openDetail(JSONObject item) {
        startActivity(new Intent(this, TvDetailActivity.class).putExtra("id", item.optInt("id")));
        // The rising enter transition is applied only when motion is enabled.
        if (Ui.motion()) overridePendingTransition(R.anim.enter_rise, R.anim.hold);
    }

    /**
     * Only key-down events are redirected. Down from the hero buttons jumps to the top of the
     * rows, and Up from the first row goes to the search field or play. Right from the rail
     * returns to the last content view, and Menu focuses the current tab in the rail. Everything
     * else uses default focus search.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(ev);
        View focused = getCurrentFocus();
        int key = ev.getKeyCode();
        // Scroll first, then post the focus request, so the first row is laid out before it takes
        // focus.
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && within(actions, focused) && rows.getItemCount() > 0) { list.scrollToPosition(0); list.post(() -> list.requestFocus()); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_UP && within(list, focused)) {
            View row = list.findContainingItemView(focused);
            // Only the first adapter row hands focus upward. With no hero picks outside search,
            // the key falls through to default handling.
            if (row != null && list.getChildAdapterPosition(row) == 0) {
                if (screen == SEARCH) { search.requestFocus(); return true; }
                if (!heroItems.isEmpty()) { play.requestFocus(); return true; }
            }
        }
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT && within(rail, focused)) {
            // lastContent may have been detached or hidden by a reload, so it is checked before
            // focus returns to it.
            if (lastContent != null && lastContent.isAttachedToWindow() && lastContent.isShown()) lastContent.requestFocus(); else focusContent();
            return true;
        }
        if (key == KeyEvent.KEYCODE_MENU) { findViewById(RAIL[screen]).requestFocus(); return true; }
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Back steps outward one level at a time. It goes from the rows to the play button (when the
     * hero has picks), then from content to the current rail tab, then from another tab to Home,
     * and only from the rail on Home does the default back run.
     */
    @Override public void onBackPressed() {
        View focused = getCurrentFocus();
        if (within(list, focused) && screen != SEARCH && !heroItems.isEmpty()) { list.smoothScrollToPosition(0); play.requestFocus(); return; }
        if (!within(rail, focused)) { findViewById(RAIL[screen]).requestFocus(); return; }
        if (screen != HOME) { select(HOME); return; }
        super.onBackPressed();
    }

    /**
     * Reloads the current tab when returning from another activity, so progress and saved states
     * refresh. focusAfterLoad is false by then, so focus moves only if the rail is closed.
     */
    @Override protected void onRestart() { super.onRestart(); load(); }
    @Override protected void onResume() { super.onResume(); Updater.check(this); }
    /**
     * gen is bumped first so any queued callback fails its generation check. Then tracked calls
     * are cancelled and every posted rotate, tick, info and focus task is removed.
     */
    @Override protected void onDestroy() { gen++; for (Api.Call call : calls) call.cancel(); handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
