/*
 * Shows one title's detail page on a TV screen. onCreate wires the buttons and the horizontal
 * episode list, then calls load, which fetches the title and fills the text, play label, save and
 * like state, backdrop tint, season chips, people and trailer. Season chips set the shared season
 * field and call loadEpisodes; its reply replaces epItems, which the Episodes adapter reads. Save
 * and like change the screen first and roll back if the request fails. Every api.call passes
 * through track so onDestroy can cancel it, and onRestart runs load again.
 */
package com.norvato.movies4u;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvDetailActivity extends Activity {
  private Api api;
  /**
   * titleId comes from the "id" extra and is 0 when that extra is absent; season is the selected
   * season number that loadEpisodes checks replies against; like is 1 when liked and 0 otherwise.
   */
  private int titleId, season = 0, like = 0;
  /**
   * title holds the last loaded detail object, which toggleSave and the people reply change in
   * place; resume stays null when the reply has no "resume" object.
   */
  private JSONObject title, resume;
  private final List<Api.Call> calls = new ArrayList<>();
  /**
   * Starts empty so the adapter reports no items before the first episodes reply arrives.
   */
  private JSONArray epItems = new JSONArray();
  private RecyclerView episodes;
  private LinearLayout seasons;
  private Button play, save, likeBtn;
  private Button trailerBtn;
  private Trailer trailer;
  /**
   * Empty means no trailer is bound yet; bindTrailer compares against this to skip a key it
   * already has.
   */
  private String trailerKey = "";

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    api = ((MovieApp) getApplication()).api;
    titleId = getIntent().getIntExtra("id", 0);
    setContentView(R.layout.activity_tv_detail);
    play = findViewById(R.id.td_play);
    save = findViewById(R.id.td_save);
    likeBtn = findViewById(R.id.td_like);
    trailerBtn = findViewById(R.id.td_trailer);
    TvUi.focusEffect(trailerBtn, 1.06f);
    // The inline preview is paused before the full-screen trailer opens, so only one of them plays
    // at a time.
    trailerBtn.setOnClickListener(v -> {
      if (trailer != null) trailer.pause();
      TrailerActivity.open(this, trailerKey);
    });
    trailer = new Trailer(findViewById(R.id.td_trailer_host));
    episodes = findViewById(R.id.td_episodes);
    seasons = findViewById(R.id.td_seasons);
    episodes.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
    // With no item animator, the full-list refresh in loadEpisodes redraws without change
    // animations.
    episodes.setItemAnimator(null);
    episodes.setAdapter(new Episodes());
    for (Button btn: new Button[] {play, save, likeBtn}) TvUi.focusEffect(btn, 1.06f);
    play.setOnClickListener(v -> playResume());
    save.setOnClickListener(v -> toggleSave());
    likeBtn.setOnClickListener(v -> toggleLike());
    // load runs only after every view field is assigned, because its callback writes to those
    // views.
    load();
  }

  /**
   * Returns the same call, so a request can be registered and used inline in one expression.
   */
  private Api.Call track(Api.Call c) { calls.add(c); return c; }

  private void load() {
    Ui.state(findViewById(android.R.id.content), Ui.STATE_LOADING, null, null, null, null);
    // The activity may be gone by the time the reply arrives, so each callback checks isDestroyed
    // before touching views.
    track(api.call("title", Api.params("id", titleId +""), false, (d, e) -> {
      if (isDestroyed()) return;
      if (e != null) {
        Ui.state(findViewById(android.R.id.content), Ui.STATE_ERROR, "Couldn\u2019t open this title", e,
          "Try again", this::load);
        return;
      }
      Ui.state(findViewById(android.R.id.content), Ui.STATE_HIDDEN, null, null, null, null);
      title = d;
      resume = d.optJSONObject("resume");
      // For example, episode_count 8 gives "TV series · 8 episodes", and 0 leaves out the count.
      boolean series = Ui.isSeries(d);
      ((TextView) findViewById(R.id.td_eyebrow)).setText(series
        ? "TV series" + (d.optInt("episode_count") > 0 ? " · " + d.optInt("episode_count") + " episodes" : "") : "Movie");
      ((TextView) findViewById(R.id.td_title)).setText(d.optString("title"));
      ((TextView) findViewById(R.id.td_meta)).setText(TvUi.meta(d));
      ((TextView) findViewById(R.id.td_desc)).setText(Ui.str(d, "description"));
      // Playback counts as begun only past 1 second and before it is finished; a position of 1
      // still counts as not begun.
      boolean begun = resume != null && resume.optInt("position_seconds") > 1
        && !resume.optBoolean("finished");
      // For example, a series resumed at season 2, episode 5 reads "Resume S2 · E5"; a movie, or a
      // resume with a null season, reads just "Resume".
      play.setText(begun
        ? (series && !resume.isNull("season")
          ? "Resume S" + resume.optInt("season") + " · E" + resume.optInt("episode") : "Resume")
        : (series ? "Play S1 · E1" : "Play"));
      bindSave(d.optBoolean("saved"));
      JSONObject likes = d.optJSONObject("likes");
      like = likes == null ? 0 : likes.optInt("mine");
      bindLike();
      ImageView backdrop = findViewById(R.id.td_backdrop);
      String art = Ui.str(d, "backdrop");
      // The poster stands in when there is no backdrop.
      if (art.isEmpty()) art = Ui.str(d, "poster");
      // A nonzero ambient colour from the reply tints the screen right away. When it is 0, the
      // tint is derived from the loaded bitmap in the callback instead, and skipped if that also
      // gives 0.
      int seededAmbient = Ui.parseColor(Ui.str(d, "ambient"));
      if (seededAmbient != 0) tint(seededAmbient);
      Images.load(backdrop, art, getResources().getDisplayMetrics().widthPixels, null, bmp -> {
        if (seededAmbient == 0) {
          int tone = Ui.ambient(bmp);
          if (tone != 0) tint(tone);
        }
      });
      Ui.kenBurns(backdrop);

      // The season selector only appears when there is more than one season.
      JSONArray seasonNumbers = d.optJSONArray("seasons");
      findViewById(R.id.td_seasons_scroll).setVisibility(series && seasonNumbers != null
        && seasonNumbers.length() > 1 ? View.VISIBLE : View.GONE);
      episodes.setVisibility(series ? View.VISIBLE : View.GONE);
      if (series && seasonNumbers != null && seasonNumbers.length() > 0) {
        // The selected season starts at the resume season if there is one, otherwise at the first
        // listed season. For example, with seasons [1,2,3] and a resume in season 2, season
        // becomes 2.
        season = resume != null && !resume.isNull("season")
          ? resume.optInt("season") : seasonNumbers.optInt(0);
        seasons.removeAllViews();
        for (int i = 0; i < seasonNumbers.length(); i++) {
          final int s = seasonNumbers.optInt(i);
          Button chip = new Button(this, null, 0, R.style.TvBtn_Ghost);
          chip.setText("Season " + s);
          chip.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this, 38)));
          ((LinearLayout.LayoutParams) chip.getLayoutParams()).setMarginEnd(Ui.dp(this, 10));
          TvUi.focusEffect(chip, 1.05f);
          // The season field is set first because markSeasons and loadEpisodes both read it.
          chip.setOnClickListener(v -> { season = s; markSeasons(); loadEpisodes(); });
          seasons.addView(chip);
        }
        // Episodes are requested only inside this branch, so movies, and series without a season
        // list, never request them.
        markSeasons();
        loadEpisodes();
      }
      bindPeople(d);
      bindTrailer(Ui.str(d, "trailer"));
      // Trailer and people may arrive later through their own requests.
      if (d.optBoolean("trailer_pending"))
        track(api.call("trailer", Api.params("id", titleId +""), false, (t, err) -> {
          if (!isDestroyed() && err == null && t != null) bindTrailer(t.optString("trailer"));
        }));
      if (d.optBoolean("people_pending"))
        track(api.call("people", Api.params("id", titleId +""), false, (people, err) -> {
          // The people reply is merged into title, so later rebinds from title still see the cast
          // and crew.
          if (isDestroyed() || err != null || people == null || title == null) return;
          try {
            // Cast is replaced only when the reply has a non-empty list, while crew is replaced
            // whenever the array is present, even if it is empty.
            if (people.optJSONArray("cast") != null && people.optJSONArray("cast").length() > 0)
              title.put("cast", people.optJSONArray("cast"));
            if (people.optJSONArray("crew") != null)
              title.put("crew", people.optJSONArray("crew"));
          } catch (org.json.JSONException ignored) { return; }
          bindPeople(title);
        }));
      // Play takes focus so D-pad navigation starts on it.
      play.requestFocus();
    }));
  }

  /**
   * Builds the credits text and the tile row from one title object, and can run twice: once for
   * the first reply and again after the people reply.
   */
  private void bindPeople(JSONObject d) {
    JSONArray cast = d.optJSONArray("cast");
    JSONArray crew = d.optJSONArray("crew");
    StringBuilder sb = new StringBuilder();
    List<String> names = new ArrayList<>();
    // Names that are blank after trimming are skipped; at most four names are collected for the
    // "Starring" line.
    if (cast != null) for (int i = 0; i < cast.length() && names.size() < 4; i++) {
      JSONObject p = cast.optJSONObject(i);
      if (p != null && !p.optString("name").trim().isEmpty()) names.add(p.optString("name").trim());
    }
    if (!names.isEmpty()) sb.append("Starring: ").append(TextUtils.join(", ", names));
    for (String job : new String[] {"Director", "Creator"}) {
      List<String> people = new ArrayList<>();
      if (crew != null) for (int i = 0; i < crew.length(); i++) {
        JSONObject p = crew.optJSONObject(i);
        // The scan goes through the whole crew but adds at most three names per job, matching the
        // job string exactly.
        if (p != null && job.equals(p.optString("job")) && people.size() < 3) people.add(p.optString("name"));
      }
      if (!people.isEmpty()) {
        if (sb.length() > 0) sb.append("\n");
        // More than one name adds an "s", for example "Directors: A, B".
        sb.append(job).append(people.size() > 1 ? "s" : "").append(": ").append(TextUtils.join(", ", people));
      }
    }
    TextView credits = findViewById(R.id.td_credits);
    credits.setText(sb.toString());
    credits.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);

    LinearLayout row = findViewById(R.id.td_cast);
    // Clearing the row first keeps a second call from duplicating tiles.
    row.removeAllViews();
    int shown = 0;
    // Cast first (up to 20), then crew (up to 8).
    for (int group = 0; group < 2; group++) {
      JSONArray list = group == 0 ? cast : crew;
      if (list == null) continue;
      // The cap counts list positions, not tiles shown: with 25 cast entries of which 2 of the
      // first 20 are blank, 18 cast tiles appear.
      for (int i = 0; i < Math.min(group == 0 ? 20 : 8, list.length()); i++) {
        JSONObject p = list.optJSONObject(i);
        if (p == null || p.optString("name").trim().isEmpty()) continue;
        View tile = LayoutInflater.from(this).inflate(R.layout.item_tv_person, row, false);
        TextView initials = tile.findViewById(R.id.tp_initials);
        initials.setText(Ui.initials(p.optString("name")));
        ImageView picture = tile.findViewById(R.id.tp_image);
        // The oval outline plus clipping makes each picture circular.
        picture.setOutlineProvider(new ViewOutlineProvider() {
          @Override public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
          }
        });
        picture.setClipToOutline(true);
        Images.load(picture, Ui.str(p, "image"), Ui.dp(this, 168), initials);
        ((TextView) tile.findViewById(R.id.tp_name)).setText(p.optString("name"));
        TextView role = tile.findViewById(R.id.tp_role);
        // Cast tiles show the role in the muted colour, and crew tiles show the job in gold.
        role.setText(group == 0 ? Ui.str(p, "role") : Ui.str(p, "job"));
        role.setTextColor(getColor(group == 0 ? R.color.muted : R.color.gold));
        tile.setContentDescription(p.optString("name") + ", " + role.getText());
        TvUi.focusEffect(tile, 1.08f);
        row.addView(tile);
        shown++;
      }
    }
    // The header and the scroller hide together when no tile was added.
    findViewById(R.id.td_cast_title).setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.td_cast_scroll).setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Draws a radial glow centred near the bottom-left corner, with a radius of 85% of the screen
   * width. The colour's alpha is replaced with 0x66 and fades to transparent, so 0xFF336699
   * becomes 0x66336699. The eyebrow text is also set to a half blend of gold and this colour.
   */
  private void tint(int color) {
    GradientDrawable g = new GradientDrawable();
    g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    g.setGradientCenter(0.15f, 1f);
    g.setGradientRadius(getResources().getDisplayMetrics().widthPixels * 0.85f);
    g.setColors(new int[] {(color & 0xFFFFFF) | 0x66000000, 0x00000000});
    findViewById(R.id.td_tint).setBackground(g);
    ((TextView) findViewById(R.id.td_eyebrow)).setTextColor(
      Ui.blend(getColor(R.color.gold), color, .5f, 255));
  }

  /**
   * Chips are matched by their "Season N" label, so this check depends on the label text set when
   * the chips are created.
   */
  private void markSeasons() {
    for (int i = 0; i < seasons.getChildCount(); i++) {
      Button b = (Button) seasons.getChildAt(i);
      b.setSelected(("Season " + season).contentEquals(b.getText()));
      b.setTextColor(getColor(b.isSelected() ? R.color.gold : R.color.text));
    }
  }

  private void loadEpisodes() {
    // The season is captured at request time so a late reply can be compared with the current
    // selection.
    final int requested = season;
    track(api.call("episodes", Api.params("id", titleId +"", "season", requested +""), false, (d, e) -> {
      // On error the previous season's list stays on screen, and a reply for a season that is no
      // longer selected is dropped.
      if (isDestroyed() || e != null || requested != season) return;
      epItems = d.optJSONArray("items");
      if (epItems == null) epItems = new JSONArray();
      episodes.getAdapter().notifyDataSetChanged();
    }));
  }

  /**
   * For a series, this plays the resume episode_id if it is positive and unfinished, otherwise the
   * first loaded episode; with neither, focus moves to the episode list. Movies always send
   * episode 0.
   */
  private void playResume() {
    if (title == null) return;
    boolean series = Ui.isSeries(title);
    int ep = 0;
    if (series) {
      if (resume != null && resume.optInt("episode_id") > 0 && !resume.optBoolean("finished"))
        ep = resume.optInt("episode_id");
      else if (epItems.length() > 0) ep = epItems.optJSONObject(0).optInt("id");
      if (ep == 0) { episodes.requestFocus(); return; }
    }
    startActivity(new Intent(this, PlayerActivity.class)
      .putExtra("id", titleId).putExtra("episode", ep));
  }

  private void bindSave(boolean saved) {
    save.setText(saved ? "In My List" : "My List");
    save.setCompoundDrawablesRelativeWithIntrinsicBounds(
      saved ? R.drawable.ic_check : R.drawable.ic_plus, 0, 0, 0);
  }

  private void bindLike() {
    likeBtn.setText(like == 1 ? "Liked" : "Like");
    likeBtn.setSelected(like == 1);
  }

  private void toggleSave() {
    if (title == null) return;
    // A signed-out user is sent to the account screen and nothing changes.
    if (!api.signedIn()) { startActivity(new Intent(this, TvAccountActivity.class)); return; }
    // The stored flag and the button flip at once; the request callback reverts both if it reports
    // an error.
    boolean next = !title.optBoolean("saved");
    try { title.put("saved", next); } catch (Exception ignored) {}
    bindSave(next);
    track(api.call("watchlist", Api.params("id", titleId + "", "saved", next ? "1" : "0"),
      true, (j, e) -> {
        // A null error means the server accepted the change, so the optimistic state stands.
        if (isDestroyed() || e == null) return;
        try { title.put("saved", !next); } catch (Exception ignored) {}
        bindSave(!next); Ui.message(this, e);
      }));
  }

  private void toggleLike() {
    if (!api.signedIn()) { startActivity(new Intent(this, TvAccountActivity.class)); return; }
    // prev keeps the old value so a failed request can restore it.
    int prev = like; like = like == 1 ? 0 : 1;
    bindLike(); Ui.haptic(likeBtn);
    track(api.call("like", Api.params("id", titleId + "", "value", like + ""), true,
      (j, e) -> { if (!isDestroyed() && e != null) { like = prev; bindLike(); Ui.message(this, e); } }));
  }

  /**
   * Returning to this screen refetches everything, so resume position and saved state are shown
   * fresh.
   */
  @Override protected void onRestart() { super.onRestart(); load(); }

  private void bindTrailer(String key) {
    // A repeated key is ignored, so a later trailer reply with the same key does not restart the
    // preview.
    if (key == null || key.isEmpty() || key.equals(trailerKey)) return;
    trailerKey = key;
    trailerBtn.setVisibility(View.VISIBLE);
    // The inline preview starts 1600 ms later, and only if the activity still exists then.
    findViewById(R.id.td_trailer_host).postDelayed(() -> {
      if (!isDestroyed() && trailer != null) trailer.start(key, null);
    }, 1600);
  }
  @Override protected void onPause() { super.onPause(); if (trailer != null) trailer.pause(); }
  @Override protected void onResume() { super.onResume(); if (trailer != null) trailer.resume(); }
  @Override protected void onDestroy() {
    // Cancels every request registered through track, so no callback runs work for a closed
    // screen.
    for (Api.Call c : calls) c.cancel();
    if (trailer != null) trailer.release();
    super.onDestroy();
  }

  /**
   * Reads epItems directly, so any replacement of that array must be followed by
   * notifyDataSetChanged.
   */
  private final class Episodes extends RecyclerView.Adapter<Episodes.Holder> {
    @Override public int getItemCount() { return epItems.length(); }
    @Override public Holder onCreateViewHolder(ViewGroup p, int t) {
      View v = LayoutInflater.from(p.getContext()).inflate(R.layout.item_tv_episode, p, false);
      TvUi.focusEffect(v, 1.07f);
      return new Holder(v);
    }
    @Override public void onBindViewHolder(Holder h, int i) { h.bind(epItems.optJSONObject(i)); }
    final class Holder extends RecyclerView.ViewHolder {
      final TextView num, name, state;
      final ProgressBar progress;
      Holder(View v) {
        super(v); num = v.findViewById(R.id.te_num); name = v.findViewById(R.id.te_name);
        state = v.findViewById(R.id.te_state); progress = v.findViewById(R.id.te_progress);
      }
      void bind(JSONObject e) {
        num.setText("Episode " + e.optInt("episode"));
        name.setText(e.optString("name"));
        int pos = e.optInt("position_seconds"), len = e.optInt("duration_seconds");
        boolean done = e.optBoolean("watched");
        state.setText(done ? "Watched" : pos > 0 ? Ui.left(pos, len) : "Not started");
        // For example, position 600 of 2400 seconds gives 25; a watched episode gives 100; a
        // duration of 0 gives 0.
        progress.setProgress(!done && len > 0 ? Math.min(100, pos * 100 / len) : done ? 100 : 0);
        // INVISIBLE rather than GONE keeps the bar's space, so card layouts line up.
        progress.setVisibility(done || pos > 0 ? View.VISIBLE : View.INVISIBLE);
        itemView.setContentDescription("Episode " + e.optInt("episode") + ", "
          + e.optString("name") + ", " + state.getText());
        // Each card opens the player on that episode's own id instead of the resume choice.
        itemView.setOnClickListener(v -> startActivity(
          new Intent(TvDetailActivity.this, PlayerActivity.class)
            .putExtra("id", titleId).putExtra("episode", e.optInt("id"))));
      }
    }
  }
}
