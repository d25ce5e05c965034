/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which can't be had
 * here. ExoPlayer's DefaultMediaSourceFactory loads HlsMediaSource.Factory by name for items typed
 * APPLICATION_M3U8. This one reads the media playlist and plays its segments in order as one
 * stream (the stand-in API serves MPEG audio segments, which join back to back); no variant
 * playlists, encryption or live windows.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike media3's HlsMediaSource, which is a media source itself, this class is never built: its
 * Factory wraps each upstream DataSource in Segments and delegates to a
 * ProgressiveMediaSource.Factory, so items get a progressive source over the joined segment bytes.
 */
public final class HlsMediaSource {

    private HlsMediaSource() {}

    public static final class Factory implements MediaSource.Factory {
        private final ProgressiveMediaSource.Factory progressive;

        public Factory(DataSource.Factory upstream) {
            progressive = new ProgressiveMediaSource.Factory(() -> new Segments(upstream.createDataSource()));
        }

        @Override public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider p) {
            progressive.setDrmSessionManagerProvider(p); return this;
        }

        @Override public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy p) {
            progressive.setLoadErrorHandlingPolicy(p); return this;
        }

        @Override public int[] getSupportedTypes() { return new int[] {C.CONTENT_TYPE_HLS}; }

        @Override public MediaSource createMediaSource(MediaItem item) { return progressive.createMediaSource(item); }
    }

    /** The playlist's segments read one after another, from the position asked. */
    static final class Segments implements DataSource {
        private final DataSource upstream;
        private final List<Uri> segments = new ArrayList<>();
        private Uri uri;
        private int next;
        private boolean open;

        Segments(DataSource upstream) { this.upstream = upstream; }

        @Override public void addTransferListener(TransferListener listener) { upstream.addTransferListener(listener); }

        @Override public long open(DataSpec spec) throws IOException {
            uri = spec.uri;
            upstream.open(new DataSpec(uri));
            String playlist;
            try { playlist = new String(DataSourceUtil.readToEnd(upstream), StandardCharsets.UTF_8); }
            finally { upstream.close(); }
            segments.clear();
            for (String line : playlist.split("\r?\n")) {
                line = line.trim();
                // Each non-tag line is appended to the playlist's folder path; media3 resolves
                // segment URIs as references, so absolute segment URLs work there but not here.
                if (!line.isEmpty() && !line.startsWith("#")) segments.add(uri.buildUpon().path(
                        uri.getPath().substring(0, uri.getPath().lastIndexOf('/') + 1) + line).build());
            }
            next = 0;
            byte[] skip = new byte[8192];
            for (long left = spec.position; left > 0; ) {
                int n = read(skip, 0, (int) Math.min(skip.length, left));
                if (n == C.RESULT_END_OF_INPUT) break;
                left -= n;
            }
            return C.LENGTH_UNSET;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            while (true) {
                if (!open) {
                    if (next >= segments.size()) return C.RESULT_END_OF_INPUT;
                    upstream.open(new DataSpec(segments.get(next++)));
                    open = true;
                }
                int n = upstream.read(buffer, offset, length);
                if (n != C.RESULT_END_OF_INPUT) return n;
                upstream.close();
                open = false;
            }
        }

        @Override public Uri getUri() { return uri; }

        @Override public void close() throws IOException {
            if (open) upstream.close();
            open = false;
        }
    }
}
