/*
 * Builds a TV browsing screen from JSON items: a vertical list of titled rows, each holding a
 * horizontal list of cards. Rows binds each row by giving its inner list a new Cards adapter,
 * passing the row's position so card focus reports can name the row. All inner lists share one
 * recycled view pool, and a card's view type is its row's kind. The focus zoom is installed when a
 * card view is created; each bind then wraps it in a listener that also reports focus through
 * CardEvents. SnapTop and SnapStart scroll the focused child flush with the list's padding, and
 * meta and metaPills render an item's metadata as text or as pill views.
 */
package com.norvato.movies4u;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvUi {
    /**
     * Card kinds, used as the RecyclerView view type: POSTER is the only kind that shows a rating
     * badge, WIDE is sized 256x144 dp and prefers the backdrop image, and RANK uses the ranked
     * layout at 120x180 dp with a position number.
     */
    static final int POSTER = 0;
    static final int WIDE = 1;
    static final int RANK = 2;

    private TvUi() {}

    static String meta(JSONObject item) {
        StringBuilder out = new StringBuilder();
        String rating = Ui.rating(item);
        if (!rating.isEmpty()) out.append("★ ").append(rating);
        String year = Ui.year(item);
        // The separator is added only when something precedes it; because the Series/Movie label
        // is always appended next, the genre and runtime parts can add theirs unconditionally. For
        // rating "7.5", no year and genres "Drama, Crime", the result is "★ 7.5   ·   Movie   ·
        // Drama".
        if (!year.isEmpty()) out.append(out.length() > 0 ? "   ·   " : "").append(year);
        out.append(out.length() > 0 ? "   ·   " : "").append(Ui.isSeries(item) ? "Series" : "Movie");
        String genres = Ui.str(item, "genres");
        if (!genres.isEmpty()) out.append("   ·   ").append(genres.split(",")[0].trim());
        String runtime = Ui.str(item, "runtime");
        if (!runtime.isEmpty()) out.append("   ·   ").append(runtime);
        return out.toString();
    }

    static void metaPills(LinearLayout row, JSONObject item) {
        // Clearing first lets the same row be refilled for another item without pills piling up.
        row.removeAllViews();
        android.content.Context context = row.getContext();
        String rating = Ui.rating(item);
        if (!rating.isEmpty()) pill(row, "★ " + rating, context.getColor(R.color.gold), false);
        String year = Ui.year(item);
        if (!year.isEmpty()) pill(row, year, context.getColor(R.color.soft), false);
        pill(row, Ui.isSeries(item) ? "Series" : "Movie", context.getColor(R.color.text), true);
        // At most two genre pills.
        int count = 0;
        for (String genre : Ui.str(item, "genres").split(",")) {
            // Blank pieces are skipped without being counted. Once two genres are added the loop
            // keeps running but adds nothing, so "Drama, ,Crime,Comedy" yields Drama and Crime.
            if (!genre.trim().isEmpty() && count != 2) {
                pill(row, genre.trim(), context.getColor(R.color.soft), false);
                count++;
            }
        }
        String runtime = Ui.str(item, "runtime");
        if (!runtime.isEmpty()) pill(row, runtime, context.getColor(R.color.soft), false);
        if (item.optBoolean("is_new")) pill(row, "NEW", context.getColor(R.color.gold), true);
    }

    private static void pill(LinearLayout row, String value, int color, boolean accent) {
        android.widget.TextView view = new android.widget.TextView(row.getContext());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(13);
        view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        // Accent pills get 8 dp side and 3 dp top and bottom padding plus the pill background;
        // plain pills have no padding, so only the 14 dp end margin separates them.
        int pad = Ui.dp(row.getContext(), accent ? 8 : 0);
        view.setPadding(pad, Ui.dp(row.getContext(), accent ? 3 : 0), pad, Ui.dp(row.getContext(), accent ? 3 : 0));
        if (accent) view.setBackgroundResource(R.drawable.tv_pill);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(Ui.dp(row.getContext(), 14));
        row.addView(view, params);
    }

    static void focusEffect(View target, float zoom) {
        // This replaces any focus listener already on the view; Cards.Holder reads it back so its
        // own listener can chain to it.
        target.setOnFocusChangeListener((view, focused) -> applyFocus(view, focused, zoom));
    }

    static void applyFocus(View target, boolean focused, float zoom) {
        target.animate()
                .scaleX(focused ? zoom : 1f)
                .scaleY(focused ? zoom : 1f)
                .setDuration(Ui.motion() ? 160 : 0)
                .start();
        target.setElevation(focused ? Ui.dp(target.getContext(), 14) : 0);
        // Only a FrameLayout gets the focus outline as foreground; other views just scale and
        // lift.
        if (target instanceof android.widget.FrameLayout) {
            ((android.widget.FrameLayout) target).setForeground(
                    focused ? target.getContext().getDrawable(R.drawable.tv_focus) : null);
        }
    }

    static final class Row {
        final String title;
        final JSONArray items;
        /**
         * One of POSTER, WIDE or RANK; it becomes the view type of every card in the row.
         */
        final int kind;

        Row(String title, JSONArray items, int kind) { this.title = title; this.items = items; this.kind = kind; }
    }

    interface CardEvents {
        /**
         * resumable is true when the item has a position_seconds key, whatever its value; focused
         * passes the row's adapter position.
         */
        void clicked(JSONObject item, boolean resumable);

        void focused(JSONObject item, int row);
    }

    // Scrolls so the focused child lines up with the top padding.
    static final class SnapTop extends LinearLayoutManager {
        SnapTop(android.content.Context context) { super(context); }

        @Override
        public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                                                     boolean immediate, boolean focusedChildVisible) {
            // The rect argument is ignored: the list scrolls by the child's distance from the top
            // padding. A child at top 200 with 48 padding scrolls the list 152 px; returning false
            // at zero tells the caller nothing moved.
            int delta = child.getTop() - parent.getPaddingTop();
            if (delta == 0) return false;
            if (immediate || !Ui.motion()) parent.scrollBy(0, delta);
            else parent.smoothScrollBy(0, delta);
            return true;
        }
    }

    // Horizontal list that scrolls so the focused child lines up with the start padding.
    static final class SnapStart extends LinearLayoutManager {
        SnapStart(android.content.Context context) { super(context, RecyclerView.HORIZONTAL, false); }

        @Override
        public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                                                     boolean immediate, boolean focusedChildVisible) {
            // Same approach horizontally: a child at left 300 with 48 start padding scrolls 252
            // px, jumping instead of animating when immediate or motion is off.
            int delta = child.getLeft() - parent.getPaddingLeft();
            if (delta == 0) return false;
            if (immediate || !Ui.motion()) parent.scrollBy(delta, 0);
            else parent.smoothScrollBy(delta, 0);
            return true;
        }
    }

    static final class Rows extends RecyclerView.Adapter<Rows.Holder> {
        private final List<Row> rows = new ArrayList<>();
        /**
         * Shared by every inner card list so card views made for one row can be reused in another;
         * view types keep each kind's views apart.
         */
        private final RecyclerView.RecycledViewPool pool = new RecyclerView.RecycledViewPool();
        private final CardEvents events;

        Rows(CardEvents events) { this.events = events; }

        /**
         * Copies the given rows into the adapter's own list and redraws every row.
         */
        void set(List<Row> next) { rows.clear(); rows.addAll(next); notifyDataSetChanged(); }

        boolean isEmpty() { return rows.isEmpty(); }

        @Override public int getItemCount() { return rows.size(); }
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tv_row, parent, false));
        }
        @Override public void onBindViewHolder(Holder holder, int position) { holder.bind(rows.get(position), position); }

        final class Holder extends RecyclerView.ViewHolder {
            final android.widget.TextView title;
            final RecyclerView list;

            Holder(View root) {
                super(root);
                title = root.findViewById(R.id.tv_row_title);
                list = root.findViewById(R.id.tv_row_list);
                // Each inner list needs its own layout manager instance, so one is created per
                // holder.
                list.setLayoutManager(new SnapStart(root.getContext()));
                list.setRecycledViewPool(pool);
                // With no item animator, rebinding a recycled row swaps its cards without change
                // animations.
                list.setItemAnimator(null);
            }

            void bind(Row row, int index) {
                title.setText(row.title);
                // A fresh Cards adapter per bind; the position becomes the row index that focus
                // reports carry.
                list.setAdapter(new Cards(row.items, row.kind, index, events));
                // A recycled row view would otherwise keep the previous row's horizontal scroll
                // offset.
                list.scrollToPosition(0);
            }
        }
    }

    static final class Cards extends RecyclerView.Adapter<Cards.Holder> {
        private final JSONArray items;
        private final int kind;
        private final int row;
        private final CardEvents events;

        Cards(JSONArray items, int kind, int row, CardEvents events) {
            this.items = items; this.kind = kind; this.row = row; this.events = events;
        }

        /**
         * A row with null items shows no cards.
         */
        @Override public int getItemCount() { return items == null ? 0 : items.length(); }
        @Override public int getItemViewType(int position) { return kind; }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            android.content.Context context = parent.getContext();
            View root = LayoutInflater.from(context).inflate(
                    type == RANK ? R.layout.item_tv_rank : R.layout.item_tv_card, parent, false);
            // In the rank layout the card is the child tv_card, not the root; for other kinds the
            // root is the card.
            View card = type == RANK ? root.findViewById(R.id.tv_card) : root;
            if (type == WIDE) {
                ViewGroup.LayoutParams params = card.getLayoutParams();
                params.width = Ui.dp(context, 256);
                params.height = Ui.dp(context, 144);
                card.setLayoutParams(params);
            }
            if (type == RANK) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
                params.width = Ui.dp(context, 120);
                params.height = Ui.dp(context, 180);
                // Ranked cards drop their end margin.
                params.setMarginEnd(0);
                card.setLayoutParams(params);
            }
            card.setClipToOutline(true);
            focusEffect(card, 1.10f);
            return new Holder(root, card);
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            holder.bind(items.optJSONObject(position), position);
        }

        /**
         * Image loading for the view is cancelled as it leaves the screen, before the holder is
         * reused.
         */
        @Override public void onViewRecycled(Holder holder) { Images.cancel(holder.image); }

        final class Holder extends RecyclerView.ViewHolder {
            final View card;
            final ImageView image;
            final android.widget.TextView initials;
            final android.widget.TextView title;
            final android.widget.TextView badge;
            final android.widget.TextView rank;
            final ProgressBar progress;
            final View scrim;
            final View.OnFocusChangeListener effect;

            Holder(View root, View card) {
                super(root);
                this.card = card;
                // Saved so the per-bind focus listener can still run the zoom effect.
                effect = card.getOnFocusChangeListener();
                image = card.findViewById(R.id.tv_card_image);
                initials = card.findViewById(R.id.tv_card_initials);
                title = card.findViewById(R.id.tv_card_title);
                badge = card.findViewById(R.id.tv_card_badge);
                progress = card.findViewById(R.id.tv_card_progress);
                scrim = card.findViewById(R.id.tv_card_scrim);
                // Looked up on root, which may not contain it; bind checks for null.
                rank = root.findViewById(R.id.tv_rank_num);
            }

            void bind(JSONObject item, int index) {
                boolean wide = kind == WIDE;
                String name = item.optString("title");
                initials.setText(Ui.initials(name));
                // A diagonal gradient from the title's palette sits behind the image, with
                // initials passed to the loader.
                int[] palette = Ui.titlePalette(name);
                android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR, palette);
                background.setCornerRadius(Ui.dp(itemView.getContext(), 10));
                card.setBackground(background);

                String primary = wide ? Ui.str(item, "backdrop") : Ui.str(item, "poster");
                String fallback = wide ? Ui.str(item, "poster") : Ui.str(item, "backdrop");
                // Wide cards prefer the backdrop and others the poster, with the other as
                // fallback. If the preferred one is empty the fallback is promoted and cleared, so
                // a wide item with only a poster loads the poster with no second URL.
                if (primary.isEmpty()) { primary = fallback; fallback = ""; }
                int target = Ui.dp(itemView.getContext(), wide ? 256 : 136);
                // Effectively final copy of fallback for the lambda below, which is passed only
                // when a fallback URL exists.
                String next = fallback;
                Images.load(image, primary, target, initials, null,
                        next.isEmpty() ? null : () -> Images.load(image, next, target, initials));

                // Ranks count from 1, so the first card shows "1".
                if (rank != null) rank.setText(String.valueOf(index + 1));

                title.setVisibility(wide ? View.VISIBLE : View.GONE);
                scrim.setVisibility(wide ? View.VISIBLE : View.GONE);
                String season = Ui.str(item, "season");
                String episode = Ui.str(item, "episode");
                // The episode suffix appears only on wide cards with a season other than empty or
                // "0": "Show", season "2", episode "5" gives "Show  ·  S2 E5".
                title.setText(wide && !season.isEmpty() && !"0".equals(season)
                        ? name + "  ·  S" + season + " E" + episode : name);

                int position = item.optInt("position_seconds", 0);
                int duration = item.optInt("duration_seconds", 0);
                // Resumability depends on the key being present, even with value 0; the bar is
                // shown only when a duration is known too.
                boolean resumable = item.has("position_seconds");
                progress.setVisibility(resumable && duration > 0 ? View.VISIBLE : View.GONE);
                // Percent watched: 1800 of 3600 seconds gives 50, and a position past the duration
                // is capped at 100.
                if (duration > 0) progress.setProgress(Math.min(100, position * 100 / duration));

                String rating = Ui.rating(item);
                // The badge shows only on poster cards that have a rating.
                badge.setVisibility(kind == POSTER && !rating.isEmpty() ? View.VISIBLE : View.GONE);
                // Text is set even when the badge is hidden.
                badge.setText("★ " + rating);

                card.setContentDescription(name + ", " + Ui.meta(item)
                        + (resumable ? ", " + Ui.left(position, duration) : ""));
                // Both listeners are replaced on every bind so they capture this item, not the one
                // bound before.
                card.setOnClickListener(view -> events.clicked(item, resumable));
                card.setOnFocusChangeListener((view, gained) -> {
                    // The zoom effect runs first, then focus gains are reported with this card's
                    // row index.
                    if (effect != null) effect.onFocusChange(view, gained);
                    if (gained) events.focused(item, row);
                });
            }
        }
    }
}
