/*
 * A stand-in for the SDK's native core libcr_android, written for this project (loopback only).
 * JNA loads it through uniffi.cr_android.UniffiLib; it exports what the bindings call and keeps
 * the SDK's state for real: consent, consent config and copy, serving rules, battery and network
 * reports, events and listener, the edge link and its metrics. Plain C11 + POSIX + pthreads.
 *
 * Edge protocol (TCP to server:port, one UTF-8 line per message, ending in "\n"):
 *   core -> edge  HELLO <developerKey> <uid> <deviceId> <appId>   (empty field "-", spaces as "_")
 *   edge -> core  OK                         accepted; the link stays open
 *                 REJECT <code> <message>    refused; the edge closes the link
 *   then every 15 s  core -> edge PING, edge -> core PONG. The edge asks for no relaying, so the
 *   byte counters stay 0. A closed link is LOST and the core reconnects after 3 s; REJECT is final.
 *
 * Persistence under $CR_DATA_DIR (when set): cr_core_state (consent, device id) and
 * cr_consent_config.json (the last applied consent config, as received).
 */
#define _POSIX_C_SOURCE 200809L

#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define LOW_BATTERY_PERCENT 20   /* below this, while not charging, serving stops */
#define HOT_TEMP_C 45            /* at or above this, serving stops */
#define RETRY_MS 3000            /* wait before reconnecting after a failure */
#define KEEPALIVE_MS 15000       /* PING interval on an idle link */
#define REPLY_TIMEOUT_S 10       /* wait for the edge's reply to HELLO */
#define EVENTS_MAX 128           /* events kept; older ones drop off */

/* ---- FFI types (layouts from RustBuffer.kt, UniffiRustCallStatus.kt, ForeignBytes.kt) ---- */
typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef struct { int32_t len; const uint8_t *data; } ForeignBytes;
typedef struct {
    void (*on_event)(uint64_t handle, RustBuffer event, void *out_return, RustCallStatus *status);
    void (*free)(uint64_t handle);
} ListenerVTable;

static ListenerVTable listener_vtable;

/* ---- buffers ---- */
typedef struct { uint8_t *p; size_t len, cap; } W;

static void w_bytes(W *w, const void *src, size_t n) {
    if (w->len + n > w->cap) {
        size_t cap = w->cap ? w->cap : 64;
        while (cap < w->len + n) cap *= 2;
        w->p = realloc(w->p, cap);
        w->cap = cap;
    }
    memcpy(w->p + w->len, src, n);
    w->len += n;
}
static void w_u8(W *w, uint8_t v) { w_bytes(w, &v, 1); }
static void w_u32(W *w, uint32_t v) {
    uint8_t b[4] = { v >> 24, v >> 16, v >> 8, v };
    w_bytes(w, b, 4);
}
static void w_u64(W *w, uint64_t v) { w_u32(w, (uint32_t)(v >> 32)); w_u32(w, (uint32_t)v); }
static void w_enum(W *w, int ordinal) { w_u32(w, (uint32_t)ordinal + 1); }
static void w_str(W *w, const char *s) {
    size_t n = s ? strlen(s) : 0;
    w_u32(w, (uint32_t)n);
    w_bytes(w, s ? s : "", n);
}
static RustBuffer w_done(W *w) {
    if (!w->p) w->p = malloc(1);
    RustBuffer b = { w->len, w->len, w->p };
    return b;
}
static RustBuffer rb_str(const char *s) {
    W w = {0};
    w_bytes(&w, s, strlen(s));
    return w_done(&w);
}

typedef struct { const uint8_t *p; size_t len, pos; } R;

static uint32_t r_u32(R *r) {
    uint32_t v = 0;
    for (int i = 0; i < 4 && r->pos < r->len; i++) v = (v << 8) | r->p[r->pos++];
    return v;
}
static char *r_str(R *r) {
    size_t n = r_u32(r);
    if (n > r->len - r->pos) n = r->len - r->pos;
    char *s = malloc(n + 1);
    memcpy(s, r->p + r->pos, n);
    s[n] = 0;
    r->pos += n;
    return s;
}
/* A top-level string argument: raw UTF-8, no prefix. The buffer is ours to free. */
static char *arg_str(RustBuffer b) {
    char *s = malloc(b.len + 1);
    if (b.len) memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}

/* ---- a small JSON reader, as much as apply_consent_config needs ---- */
enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };
typedef struct J {
    int type, b;
    char *s;            /* string value, or a number's text */
    int n;              /* children */
    char **keys;
    struct J **kids;
} J;
typedef struct { const char *p; int depth; } JP;

static void j_free(J *j) {
    if (!j) return;
    for (int i = 0; i < j->n; i++) { if (j->keys) free(j->keys[i]); j_free(j->kids[i]); }
    free(j->keys); free(j->kids); free(j->s); free(j);
}
static void jp_ws(JP *p) { while (*p->p == ' ' || *p->p == '\t' || *p->p == '\n' || *p->p == '\r') p->p++; }
static int hexval(char c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}
static int jp_hex4(JP *p, unsigned *out) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) { int h = hexval(p->p[i]); if (h < 0) return 0; v = v * 16 + h; }
    p->p += 4; *out = v;
    return 1;
}
static void w_utf8(W *w, unsigned c) {
    if (c < 0x80) w_u8(w, c);
    else if (c < 0x800) { w_u8(w, 0xC0 | c >> 6); w_u8(w, 0x80 | (c & 63)); }
    else if (c < 0x10000) { w_u8(w, 0xE0 | c >> 12); w_u8(w, 0x80 | (c >> 6 & 63)); w_u8(w, 0x80 | (c & 63)); }
    else { w_u8(w, 0xF0 | c >> 18); w_u8(w, 0x80 | (c >> 12 & 63)); w_u8(w, 0x80 | (c >> 6 & 63)); w_u8(w, 0x80 | (c & 63)); }
}
static char *jp_string(JP *p) {
    if (*p->p != '"') return NULL;
    p->p++;
    W w = {0};
    for (;;) {
        unsigned char c = (unsigned char)*p->p++;
        if (c == '"') break;
        if (c < 0x20) { free(w.p); return NULL; }
        if (c != '\\') { w_u8(&w, c); continue; }
        char e = *p->p++;
        unsigned u, lo;
        switch (e) {
        case '"': case '\\': case '/': w_u8(&w, e); break;
        case 'b': w_u8(&w, '\b'); break;
        case 'f': w_u8(&w, '\f'); break;
        case 'n': w_u8(&w, '\n'); break;
        case 'r': w_u8(&w, '\r'); break;
        case 't': w_u8(&w, '\t'); break;
        case 'u':
            if (!jp_hex4(p, &u)) { free(w.p); return NULL; }
            if (u >= 0xD800 && u < 0xDC00 && p->p[0] == '\\' && p->p[1] == 'u') {
                p->p += 2;
                if (!jp_hex4(p, &lo) || lo < 0xDC00 || lo > 0xDFFF) { free(w.p); return NULL; }
                u = 0x10000 + ((u - 0xD800) << 10) + (lo - 0xDC00);
            }
            w_utf8(&w, u);
            break;
        default: free(w.p); return NULL;
        }
    }
    w_u8(&w, 0);
    return (char *)w.p;
}
static J *jp_value(JP *p);
static J *jp_container(JP *p, J *j, char close) {
    p->p++;
    jp_ws(p);
    if (*p->p == close) { p->p++; return j; }
    for (;;) {
        char *key = NULL;
        if (j->type == J_OBJ) {
            jp_ws(p);
            if (!(key = jp_string(p))) return NULL;
            jp_ws(p);
            if (*p->p++ != ':') { free(key); return NULL; }
        }
        J *kid = jp_value(p);
        if (!kid) { free(key); return NULL; }
        j->kids = realloc(j->kids, sizeof(J *) * (j->n + 1));
        if (j->type == J_OBJ) j->keys = realloc(j->keys, sizeof(char *) * (j->n + 1)), j->keys[j->n] = key;
        j->kids[j->n++] = kid;
        jp_ws(p);
        char c = *p->p++;
        if (c == close) return j;
        if (c != ',') return NULL;
    }
}
static J *jp_value(JP *p) {
    jp_ws(p);
    J *j = calloc(1, sizeof(J));
    const char *start = p->p;
    J *ok = j;
    if (++p->depth > 32) ok = NULL;
    else if (*p->p == '{') { j->type = J_OBJ; ok = jp_container(p, j, '}'); }
    else if (*p->p == '[') { j->type = J_ARR; ok = jp_container(p, j, ']'); }
    else if (*p->p == '"') { j->type = J_STR; if (!(j->s = jp_string(p))) ok = NULL; }
    else if (!strncmp(p->p, "true", 4)) { j->type = J_BOOL; j->b = 1; p->p += 4; }
    else if (!strncmp(p->p, "false", 5)) { j->type = J_BOOL; p->p += 5; }
    else if (!strncmp(p->p, "null", 4)) { j->type = J_NULL; p->p += 4; }
    else if (*p->p == '-' || (*p->p >= '0' && *p->p <= '9')) {
        j->type = J_NUM;
        strtod(start, (char **)&p->p);
        j->s = strndup(start, p->p - start);
    } else ok = NULL;
    p->depth--;
    if (!ok) { j_free(j); return NULL; }
    return j;
}
static J *j_parse(const char *text) {
    JP p = { text, 0 };
    J *j = jp_value(&p);
    if (!j) return NULL;
    jp_ws(&p);
    if (*p.p) { j_free(j); return NULL; }
    return j;
}
static J *j_get(J *o, const char *key) {
    if (!o || o->type != J_OBJ) return NULL;
    for (int i = o->n - 1; i >= 0; i--) if (!strcmp(o->keys[i], key)) return o->kids[i];
    return NULL;
}
static const char *j_str(J *o, const char *key) {
    J *v = j_get(o, key);
    return v && v->type == J_STR ? v->s : NULL;
}

/* ---- consent copy ---- */
enum { F_TITLE, F_APP_NAME, F_INTRO, F_MESSAGE, F_ACK, F_SAFETY, F_AGE, F_CHECKBOX, F_ACCEPT, F_DECLINE,
       F_TERMS, F_PRIVACY, F_EULA, F_COUNT };
/* Keys of the consent-config JSON (see stubs/consent-config.json). */
static const char *FIELD_KEYS[F_COUNT] = {
    "title", "app_name", "intro", "message", "acknowledgement", "safety", "age", "checkbox", "accept",
    "decline", "terms_url", "privacy_url", "eula_url",
};
/* The core's own default copy, used where no config or branding gives a field. */
static const char *FIELD_DEFAULTS[F_COUNT] = {
    "Share your unused bandwidth",
    "",
    "This app can share a small part of your unused internet connection with a bandwidth-sharing network. "
    "Traffic of other parties may then pass through your connection and IP address.",
    "",
    "By accepting you agree that the network may use your connection while sharing is on. "
    "You can withdraw your consent at any time in the app's settings.",
    "Sharing pauses by itself when the device is hot or low on battery and not charging. "
    "No files, messages or other personal content on the device are accessed.",
    "You must be 18 or older, or of legal age where you live, to accept.",
    "I have read this disclosure and agree to share my unused bandwidth.",
    "Accept",
    "Decline",
    "https://developers.vendor.example/legal/terms",
    "https://developers.vendor.example/legal/privacy",
    "https://developers.vendor.example/legal/eula",
};
enum { C_BACKGROUND, C_SURFACE, C_TEXT, C_MUTED, C_ACCENT, C_BUTTON_TEXT, C_COUNT };
static const char *COLOR_KEYS[C_COUNT] = { "background", "surface", "text", "muted", "accent", "button_text" };
static const char *COLOR_DEFAULTS[C_COUNT] = { "#f6f8fb", "#ffffff", "#16222e", "#5b6b7b", "#0083ff", "#ffffff" };
enum { AUTHOR_SDK, AUTHOR_DEVELOPER };  /* ConsentAuthor ordinals */

/* ---- enums (ordinals as in the Kotlin enums) ---- */
enum { CONSENT_NOT_RESPONDED, CONSENT_ACCEPTED, CONSENT_DECLINED, CONSENT_REVOKED };
enum { AUTH_IDLE, AUTH_CONNECTING, AUTH_AUTHENTICATING, AUTH_AUTHENTICATED, AUTH_REJECTED, AUTH_LOST };
enum { CHARGE_UNKNOWN, CHARGE_CHARGING, CHARGE_DISCHARGING };
enum { SERVE_NONE, SERVE_NOT_OPTED_IN, SERVE_PAUSED, SERVE_NOT_STARTED, SERVE_QUOTA_EXCEEDED, SERVE_DEVICE_BUSY,
       SERVE_DEVICE_HOT };
enum { EV_CONNECTED, EV_DISCONNECTED, EV_WORKER_CHANGED, EV_DNS_FAILED, EV_CONNECT_FAILED, EV_HANDSHAKE_FAILED,
       EV_ENCRYPTION_FAILED, EV_REJECTED_BY_WORKER, EV_TARGET_BLOCKED, EV_QUOTA_EXCEEDED, EV_PROTECTION_BACKOFF,
       EV_RESUMED, EV_AUTH_REJECTED };

typedef struct {
    uint64_t seq, at, last_at;
    int kind, is_error;
    uint32_t count;
    char code[64], message[256];
} Event;

typedef struct Share Share;
typedef struct { Share *s; pthread_t th; int stop, sock; } Edge;

struct Share {
    atomic_long refs;
    pthread_mutex_t mu;
    pthread_cond_t cv;
    char *server, *key, *uid, *device_id, *app_id, *data_dir;
    char *kept_device_id;      /* the id that persists (create_headless's own id does not) */
    uint16_t port;
    int consent;
    J *config;                 /* applied consent config, or NULL */
    uint64_t config_version;
    char *brand_colors[4];     /* background, text, accent, muted */
    char *custom[4];           /* app name, message, accept label, decline label */
    int running, paused, enabled;
    uint32_t mbps;
    struct timespec started;
    int has_percent, has_charge, has_temp, network;
    uint8_t percent, temp;
    int charge;
    Edge *edge;
    int auth;
    char auth_code[64], auth_msg[256];
    Event events[EVENTS_MAX];
    int ev_count;
    uint64_t seq;
    Event last_error;
    int has_last_error;
    uint64_t listener;
};

/* ---- persistence ---- */
static char *data_path(Share *s, const char *name) {
    if (!s->data_dir || !*s->data_dir) return NULL;
    size_t n = strlen(s->data_dir) + strlen(name) + 2;
    char *p = malloc(n);
    snprintf(p, n, "%s/%s", s->data_dir, name);
    return p;
}
static char *read_file(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    W w = {0};
    char buf[4096];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) w_bytes(&w, buf, n);
    fclose(f);
    w_u8(&w, 0);
    return (char *)w.p;
}
static void write_file(const char *path, const char *text) {
    if (!path) return;
    size_t n = strlen(path) + 5;
    char *tmp = malloc(n);
    snprintf(tmp, n, "%s.tmp", path);
    FILE *f = fopen(tmp, "wb");
    if (f) {
        fputs(text, f);
        if (fclose(f) == 0) rename(tmp, path);
    }
    free(tmp);
}
/* Caller holds the lock. */
static void save_state(Share *s) {
    char *path = data_path(s, "cr_core_state");
    if (!path) return;
    const char *id = s->kept_device_id ? s->kept_device_id : "";
    size_t n = strlen(id) + 64;
    char *text = malloc(n);
    snprintf(text, n, "consent=%d\ndevice_id=%s\n", s->consent, id);
    write_file(path, text);
    free(text);
    free(path);
}

/* ---- events ---- */
static uint64_t now_unix(void) { return (uint64_t)time(NULL); }

static void w_event(W *w, const Event *e) {
    w_u64(w, e->seq);
    w_u64(w, e->at);
    w_u64(w, e->last_at);
    w_enum(w, e->kind);
    w_str(w, e->code);
    w_str(w, e->message);
    w_u32(w, e->count);
    w_u8(w, e->is_error ? 1 : 0);
}

/* Records an event; a repeat of the newest kind and code folds into it. Caller must not hold the lock. */
static void emit(Share *s, int kind, const char *code, const char *message, int is_error) {
    pthread_mutex_lock(&s->mu);
    uint64_t at = now_unix();
    Event *last = s->ev_count ? &s->events[s->ev_count - 1] : NULL;
    Event *e;
    int fresh = !(last && last->kind == kind && !strcmp(last->code, code));
    if (!fresh) {
        e = last;
        e->count++;
        e->last_at = at;
    } else {
        if (s->ev_count == EVENTS_MAX) {
            memmove(s->events, s->events + 1, sizeof(Event) * (EVENTS_MAX - 1));
            s->ev_count--;
        }
        e = &s->events[s->ev_count++];
        memset(e, 0, sizeof *e);
        e->seq = ++s->seq;
        e->at = e->last_at = at;
        e->kind = kind;
        e->count = 1;
        e->is_error = is_error;
        snprintf(e->code, sizeof e->code, "%s", code);
    }
    snprintf(e->message, sizeof e->message, "%s", message);
    if (e->is_error) { s->last_error = *e; s->has_last_error = 1; }
    Event copy = *e;
    uint64_t handle = s->listener;
    pthread_mutex_unlock(&s->mu);
    if (fresh && handle && listener_vtable.on_event) {
        W w = {0};
        w_event(&w, &copy);
        RustCallStatus st;
        memset(&st, 0, sizeof st);
        uint8_t out_return = 0;
        listener_vtable.on_event(handle, w_done(&w), &out_return, &st);
        if (st.code != 0 && st.error_buf.data) free(st.error_buf.data);
    }
}

/* ---- the edge link ---- */
static void set_auth(Share *s, int state, const char *code, const char *msg) {
    s->auth = state;
    snprintf(s->auth_code, sizeof s->auth_code, "%s", code);
    snprintf(s->auth_msg, sizeof s->auth_msg, "%s", msg);
}
/* Moves to `state` unless this edge was stopped; returns whether it was still live. */
static int edge_auth(Edge *e, int state, const char *code, const char *msg) {
    Share *s = e->s;
    pthread_mutex_lock(&s->mu);
    int live = !e->stop;
    if (live) set_auth(s, state, code, msg);
    pthread_mutex_unlock(&s->mu);
    return live;
}
static void edge_lost(Edge *e, int kind, const char *code, const char *msg) {
    if (edge_auth(e, AUTH_LOST, code, msg)) emit(e->s, kind, code, msg, 1);
}
static void token(char *out, size_t n, const char *in) {
    if (!in || !*in) in = "-";
    snprintf(out, n, "%s", in);
    for (char *p = out; *p; p++) if (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n') *p = '_';
}
/* Reads one line (without "\n") into buf; returns its length, or -1 when the link closed first. */
static int read_line(int fd, char *buf, size_t n) {
    size_t len = 0;
    for (;;) {
        char c;
        ssize_t r = recv(fd, &c, 1, 0);
        if (r <= 0) return -1;
        if (c == '\n') break;
        if (len + 1 < n) buf[len++] = c;
    }
    if (len && buf[len - 1] == '\r') len--;
    buf[len] = 0;
    return (int)len;
}
static int send_all(int fd, const char *text) {
    size_t n = strlen(text);
    while (n) {
        ssize_t w = send(fd, text, n, MSG_NOSIGNAL);
        if (w <= 0) return 0;
        text += w;
        n -= (size_t)w;
    }
    return 1;
}

/* One connection attempt; returns 1 to try again later, 0 to end the thread. */
static int edge_once(Edge *e) {
    Share *s = e->s;
    char host[128], port[8], hello[1100], msg[256], line[512];
    char key[256], uid[256], dev[256], app[256];
    pthread_mutex_lock(&s->mu);
    snprintf(host, sizeof host, "%s", s->server);
    snprintf(port, sizeof port, "%u", (unsigned)s->port);
    token(key, sizeof key, s->key);
    token(uid, sizeof uid, s->uid);
    token(dev, sizeof dev, s->device_id);
    token(app, sizeof app, s->app_id);
    pthread_mutex_unlock(&s->mu);
    snprintf(hello, sizeof hello, "HELLO %s %s %s %s\n", key, uid, dev, app);

    snprintf(msg, sizeof msg, "Connecting to %s:%s", host, port);
    if (!edge_auth(e, AUTH_CONNECTING, "connecting", msg)) return 0;
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, port, &hints, &res);
    if (rc != 0) {
        snprintf(msg, sizeof msg, "Cannot resolve %s: %s", host, gai_strerror(rc));
        edge_lost(e, EV_DNS_FAILED, "dns_failed", msg);
        return 1;
    }
    int fd = -1, err = 0;
    for (struct addrinfo *a = res; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) { err = errno; close(fd); fd = -1; }
    }
    freeaddrinfo(res);
    if (fd < 0) {
        snprintf(msg, sizeof msg, "Cannot connect to %s:%s: %s", host, port, strerror(err));
        edge_lost(e, EV_CONNECT_FAILED, "connect_failed", msg);
        return 1;
    }
    pthread_mutex_lock(&s->mu);
    int live = !e->stop;
    if (live) { e->sock = fd; set_auth(s, AUTH_AUTHENTICATING, "authenticating", "Waiting for the edge's answer"); }
    pthread_mutex_unlock(&s->mu);
    if (!live) { close(fd); return 0; }

    struct timeval tv = { REPLY_TIMEOUT_S, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    int again = 1;
    if (!send_all(fd, hello) || read_line(fd, line, sizeof line) < 0) {
        edge_lost(e, EV_HANDSHAKE_FAILED, "handshake_failed", "The edge closed the link before answering");
    } else if (!strcmp(line, "OK")) {
        snprintf(msg, sizeof msg, "Connected to %s:%s", host, port);
        if (edge_auth(e, AUTH_AUTHENTICATED, "ok", msg)) emit(s, EV_CONNECTED, "connected", msg, 0);
        struct pollfd pfd = { fd, POLLIN, 0 };
        for (;;) {
            int pr = poll(&pfd, 1, KEEPALIVE_MS);
            if (pr == 0) { if (!send_all(fd, "PING\n")) break; continue; }
            if (pr < 0 && errno == EINTR) continue;
            if (pr < 0 || read_line(fd, line, sizeof line) < 0) break;
        }
        edge_lost(e, EV_DISCONNECTED, "link_lost", "The link to the edge dropped");
    } else if (!strncmp(line, "REJECT", 6)) {
        char code[64] = "rejected";
        const char *rest = line + 6;
        while (*rest == ' ') rest++;
        size_t cl = strcspn(rest, " ");
        if (cl) snprintf(code, sizeof code, "%.*s", (int)(cl < 63 ? cl : 63), rest);
        rest += cl;
        while (*rest == ' ') rest++;
        snprintf(msg, sizeof msg, "%s", *rest ? rest : "The edge rejected this client");
        if (edge_auth(e, AUTH_REJECTED, code, msg)) emit(s, EV_AUTH_REJECTED, code, msg, 1);
        again = 0;
    } else {
        snprintf(msg, sizeof msg, "Unexpected answer from the edge: %.200s", line);
        edge_lost(e, EV_HANDSHAKE_FAILED, "handshake_failed", msg);
    }
    pthread_mutex_lock(&s->mu);
    e->sock = -1;
    pthread_mutex_unlock(&s->mu);
    close(fd);
    return again;
}

static void *edge_main(void *arg) {
    Edge *e = arg;
    Share *s = e->s;
    while (edge_once(e)) {
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += RETRY_MS / 1000;
        pthread_mutex_lock(&s->mu);
        while (!e->stop && pthread_cond_timedwait(&s->cv, &s->mu, &until) != ETIMEDOUT) {}
        int stop = e->stop;
        pthread_mutex_unlock(&s->mu);
        if (stop) break;
    }
    return NULL;
}

/* Starts the edge thread when running and opted in. Caller holds the lock. */
static void edge_start_locked(Share *s) {
    if (s->edge || !s->running || s->consent != CONSENT_ACCEPTED) return;
    Edge *e = calloc(1, sizeof(Edge));
    e->s = s;
    e->sock = -1;
    if (pthread_create(&e->th, NULL, edge_main, e) != 0) { free(e); return; }
    s->edge = e;
}
/* Closes the link and ends the thread. Caller must not hold the lock. */
static int edge_stop(Share *s) {
    pthread_mutex_lock(&s->mu);
    Edge *e = s->edge;
    s->edge = NULL;
    int was_connected = s->auth == AUTH_AUTHENTICATED;
    if (e) {
        e->stop = 1;
        if (e->sock >= 0) shutdown(e->sock, SHUT_RDWR);
        pthread_cond_broadcast(&s->cv);
    }
    set_auth(s, AUTH_IDLE, "idle", "Not connected");
    pthread_mutex_unlock(&s->mu);
    if (!e) return 0;
    if (pthread_equal(e->th, pthread_self())) pthread_detach(e->th);  /* stopped from its own listener call */
    else { pthread_join(e->th, NULL); free(e); }
    return was_connected;
}

/* ---- object lifetime ---- */
static Share *share_new(RustBuffer server, int16_t port, RustBuffer key, RustBuffer uid) {
    Share *s = calloc(1, sizeof(Share));
    atomic_init(&s->refs, 1);
    pthread_mutex_init(&s->mu, NULL);
    pthread_cond_init(&s->cv, NULL);
    s->server = arg_str(server);
    s->port = (uint16_t)port;
    s->key = arg_str(key);
    s->uid = arg_str(uid);
    s->app_id = strdup("");
    const char *dir = getenv("CR_DATA_DIR");
    if (dir && *dir) { s->data_dir = strdup(dir); mkdir(dir, 0700); }
    s->enabled = 1;
    s->network = 0;
    set_auth(s, AUTH_IDLE, "idle", "Not connected");
    return s;
}
static int apply_config_text(Share *s, const char *json, int save);
/* Loads what persists and makes the device id when none was given or kept. */
static Share *share_init(Share *s, char *device_id) {
    char *path = data_path(s, "cr_core_state");
    char *text = read_file(path);
    free(path);
    char *kept = NULL;
    for (char *line = text ? strtok(text, "\n") : NULL; line; line = strtok(NULL, "\n")) {
        if (!strncmp(line, "consent=", 8)) {
            int c = atoi(line + 8);
            if (c >= CONSENT_NOT_RESPONDED && c <= CONSENT_REVOKED) s->consent = c;
        } else if (!strncmp(line, "device_id=", 10) && line[10]) {
            free(kept);
            kept = strdup(line + 10);
        }
    }
    free(text);
    s->kept_device_id = kept;
    if (device_id) s->device_id = device_id;
    else if (kept) s->device_id = strdup(kept);
    else {
        unsigned char b[16];
        FILE *f = fopen("/dev/urandom", "rb");
        if (!f || fread(b, 1, 16, f) != 16) {
            struct timespec t;
            clock_gettime(CLOCK_REALTIME, &t);
            srand((unsigned)(t.tv_nsec ^ t.tv_sec ^ getpid()));
            for (int i = 0; i < 16; i++) b[i] = (unsigned char)rand();
        }
        if (f) fclose(f);
        b[6] = (b[6] & 0x0f) | 0x40;
        b[8] = (b[8] & 0x3f) | 0x80;
        s->device_id = malloc(37);
        snprintf(s->device_id, 37, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
                 b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    }
    if (!device_id && !kept) { s->kept_device_id = strdup(s->device_id); save_state(s); }
    path = data_path(s, "cr_consent_config.json");
    text = read_file(path);
    free(path);
    if (text) apply_config_text(s, text, 0);
    free(text);
    return s;
}
static void share_free(Share *s) {
    edge_stop(s);
    if (s->listener && listener_vtable.free) listener_vtable.free(s->listener);
    j_free(s->config);
    free(s->server); free(s->key); free(s->uid); free(s->device_id); free(s->kept_device_id); free(s->app_id); free(s->data_dir);
    for (int i = 0; i < 4; i++) { free(s->brand_colors[i]); free(s->custom[i]); }
    pthread_mutex_destroy(&s->mu);
    pthread_cond_destroy(&s->cv);
    free(s);
}
/* Each method consumes the reference that clone_crshare gave the call. */
static void put(Share *s) {
    if (atomic_fetch_sub(&s->refs, 1) == 1) share_free(s);
}

/* ---- consent config and its resolution ---- */
/* Parses and stores a config (an object with an integer version); returns 1 on success.
 * Caller must not hold the lock. */
static int apply_config_text(Share *s, const char *json, int save) {
    J *j = j_parse(json);
    J *v = j_get(j, "version");
    char *end = NULL;
    unsigned long long version = 0;
    if (v && v->type == J_NUM && v->s[0] != '-') version = strtoull(v->s, &end, 10);
    if (!v || !end || *end) { j_free(j); return 0; }
    pthread_mutex_lock(&s->mu);
    j_free(s->config);
    s->config = j;
    s->config_version = version;
    pthread_mutex_unlock(&s->mu);
    if (save) {
        char *path = data_path(s, "cr_consent_config.json");
        write_file(path, json);
        free(path);
    }
    return 1;
}

/* Branding over config over defaults. Caller holds the lock. */
static const char *field(Share *s, int f) {
    int custom = f == F_APP_NAME ? 0 : f == F_MESSAGE ? 1 : f == F_ACCEPT ? 2 : f == F_DECLINE ? 3 : -1;
    if (custom >= 0 && s->custom[custom] && *s->custom[custom]) return s->custom[custom];
    const char *v = j_str(s->config, FIELD_KEYS[f]);
    return v ? v : FIELD_DEFAULTS[f];
}
static const char *color(Share *s, int c) {
    int brand = c == C_BACKGROUND ? 0 : c == C_TEXT ? 1 : c == C_ACCENT ? 2 : c == C_MUTED ? 3 : -1;
    if (brand >= 0 && s->brand_colors[brand] && *s->brand_colors[brand]) return s->brand_colors[brand];
    const char *v = j_str(j_get(s->config, "colors"), COLOR_KEYS[c]);
    return v ? v : COLOR_DEFAULTS[c];
}
static void w_paragraph(W *w, const char *text, int author) {
    w_str(w, text);
    w_enum(w, author);
}
static RustBuffer consent_screen_locked(Share *s) {
    W w = {0};
    w_u64(&w, s->config_version);
    w_str(&w, field(s, F_TITLE));
    w_str(&w, field(s, F_APP_NAME));
    /* body: the config's paragraphs, or the default ones; the message as a developer paragraph */
    J *body = j_get(s->config, "body");
    int n = body && body->type == J_ARR ? body->n : 0;
    const char *message = field(s, F_MESSAGE);
    int with_message = *message != 0;
    static const int DEFAULT_BODY[] = { F_INTRO, F_ACK, F_SAFETY, F_AGE };
    int base = n ? n : 4;
    w_u32(&w, (uint32_t)(base + with_message));
    for (int i = 0; i < base; i++) {
        if (i == 1 && with_message) w_paragraph(&w, message, AUTHOR_DEVELOPER);
        if (n) {
            J *p = body->kids[i];
            const char *text = p->type == J_STR ? p->s : j_str(p, "text");
            const char *author = j_str(p, "author");
            w_paragraph(&w, text ? text : "", author && !strcmp(author, "developer") ? AUTHOR_DEVELOPER : AUTHOR_SDK);
        } else {
            w_paragraph(&w, field(s, DEFAULT_BODY[i]), AUTHOR_SDK);
        }
    }
    if (base == 1 && with_message) w_paragraph(&w, message, AUTHOR_DEVELOPER);
    w_str(&w, field(s, F_CHECKBOX));
    w_str(&w, field(s, F_ACCEPT));
    w_str(&w, field(s, F_DECLINE));
    /* links: the three documents, then the config's own */
    J *links = j_get(s->config, "links");
    int extra = links && links->type == J_ARR ? links->n : 0;
    w_u32(&w, (uint32_t)(3 + extra));
    w_str(&w, "Terms of use"); w_str(&w, field(s, F_TERMS));
    w_str(&w, "Privacy notice"); w_str(&w, field(s, F_PRIVACY));
    w_str(&w, "End user licence"); w_str(&w, field(s, F_EULA));
    for (int i = 0; i < extra; i++) {
        const char *label = j_str(links->kids[i], "label"), *url = j_str(links->kids[i], "url");
        w_str(&w, label ? label : "");
        w_str(&w, url ? url : "");
    }
    for (int c = 0; c < C_COUNT; c++) w_str(&w, color(s, c));
    J *rich = j_get(s->config, "rich_text");
    w_u8(&w, rich && rich->type == J_BOOL && rich->b);
    return w_done(&w);
}

/* ---- serving rules ---- */
typedef struct { int reason, transient; const char *code, *message; } Serving;

static Serving serving_locked(Share *s) {
    Serving v = { SERVE_NONE, 0, "ok", "Sharing is allowed" };
    if (s->consent != CONSENT_ACCEPTED)
        v = (Serving){ SERVE_NOT_OPTED_IN, 0, "not_opted_in", "The user has not opted in" };
    else if (!s->running)
        v = (Serving){ SERVE_NOT_STARTED, 0, "not_started", "Sharing has not been started" };
    else if (s->paused)
        v = (Serving){ SERVE_PAUSED, 1, "paused", "Sharing is paused" };
    else if (!s->enabled)
        v = (Serving){ SERVE_PAUSED, 1, "disabled", "Sharing is turned off" };
    else if (s->has_temp && s->temp >= HOT_TEMP_C)
        v = (Serving){ SERVE_DEVICE_HOT, 1, "device_hot", "The device is too hot" };
    else if (s->has_percent && s->percent < LOW_BATTERY_PERCENT && !(s->has_charge && s->charge == CHARGE_CHARGING))
        v = (Serving){ SERVE_DEVICE_BUSY, 1, "battery_low", "The battery is low and not charging" };
    return v;
}

/* ---- exports ---- */
#define EXPORT __attribute__((visibility("default")))
#define LOCKED(...) do { pthread_mutex_lock(&s->mu); __VA_ARGS__; pthread_mutex_unlock(&s->mu); } while (0)

EXPORT RustBuffer uniffi_cr_android_fn_func_version(RustCallStatus *st) { (void)st; return rb_str("1.0.0-stub"); }

EXPORT void *uniffi_cr_android_fn_clone_crshare(void *ptr, RustCallStatus *st) {
    (void)st;
    atomic_fetch_add(&((Share *)ptr)->refs, 1);
    return ptr;
}
EXPORT void uniffi_cr_android_fn_free_crshare(void *ptr, RustCallStatus *st) { (void)st; put(ptr); }

EXPORT void *uniffi_cr_android_fn_constructor_crshare_create(RustBuffer server, int16_t port, RustBuffer key,
                                                             RustBuffer uid, RustCallStatus *st) {
    (void)st;
    return share_init(share_new(server, port, key, uid), NULL);
}
EXPORT void *uniffi_cr_android_fn_constructor_crshare_create_headless(RustBuffer server, int16_t port, RustBuffer key,
                                                                      RustBuffer uid, RustBuffer device_id,
                                                                      RustCallStatus *st) {
    (void)st;
    return share_init(share_new(server, port, key, uid), arg_str(device_id));
}
EXPORT void *uniffi_cr_android_fn_constructor_crshare_create_with_branding(RustBuffer server, int16_t port,
                                                                           RustBuffer key, RustBuffer uid,
                                                                           RustBuffer colors, RustBuffer custom,
                                                                           RustCallStatus *st) {
    (void)st;
    Share *s = share_new(server, port, key, uid);
    R rc = { colors.data, colors.len, 0 }, ru = { custom.data, custom.len, 0 };
    for (int i = 0; i < 4; i++) { s->brand_colors[i] = r_str(&rc); s->custom[i] = r_str(&ru); }
    free(colors.data);
    free(custom.data);
    return share_init(s, NULL);
}

EXPORT void uniffi_cr_android_fn_method_crshare_set_app_id(void *ptr, RustBuffer app_id, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    char *v = arg_str(app_id);
    LOCKED(free(s->app_id); s->app_id = v);
    put(s);
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_app_id(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    RustBuffer b;
    LOCKED(b = rb_str(s->app_id));
    put(s);
    return b;
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_device_id(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    RustBuffer b;
    LOCKED(b = rb_str(s->device_id));
    put(s);
    return b;
}

EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_apply_consent_config(void *ptr, RustBuffer json, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    char *text = arg_str(json);
    int ok = apply_config_text(s, text, 1);
    free(text);
    W w = {0};
    LOCKED(if (ok) { w_u8(&w, 1); w_u64(&w, s->config_version); } else w_u8(&w, 0));
    put(s);
    return w_done(&w);
}
EXPORT int64_t uniffi_cr_android_fn_method_crshare_consent_config_version(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    uint64_t v;
    LOCKED(v = s->config_version);
    put(s);
    return (int64_t)v;
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_consent_text(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    static const int ORDER[] = { F_TITLE, F_INTRO, F_ACK, F_SAFETY, F_AGE, F_ACCEPT, F_DECLINE, F_TERMS, F_PRIVACY, F_EULA };
    W w = {0};
    LOCKED(for (int i = 0; i < 10; i++) w_str(&w, field(s, ORDER[i])));
    put(s);
    return w_done(&w);
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_resolved_consent(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    static const int ORDER[] = { F_TITLE, F_APP_NAME, F_INTRO, F_MESSAGE, F_ACK, F_SAFETY, F_AGE, F_ACCEPT, F_DECLINE,
                                 F_TERMS, F_PRIVACY, F_EULA };
    W w = {0};
    LOCKED(for (int i = 0; i < 12; i++) w_str(&w, field(s, ORDER[i])));
    put(s);
    return w_done(&w);
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_consent_screen(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    RustBuffer b;
    LOCKED(b = consent_screen_locked(s));
    put(s);
    return b;
}

EXPORT void uniffi_cr_android_fn_method_crshare_start(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    LOCKED(if (!s->running) { s->running = 1; clock_gettime(CLOCK_MONOTONIC, &s->started); } edge_start_locked(s));
    put(s);
}
static void stop_sharing(Share *s) {
    LOCKED(s->running = 0);
    if (edge_stop(s)) emit(s, EV_DISCONNECTED, "stopped", "Sharing stopped", 0);
}
EXPORT void uniffi_cr_android_fn_method_crshare_stop(void *ptr, RustCallStatus *st) {
    (void)st;
    stop_sharing(ptr);
    put(ptr);
}
EXPORT void uniffi_cr_android_fn_method_crshare_opt_in(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    LOCKED(s->consent = CONSENT_ACCEPTED; save_state(s);
           if (!s->running) { s->running = 1; clock_gettime(CLOCK_MONOTONIC, &s->started); } edge_start_locked(s));
    put(s);
}
EXPORT void uniffi_cr_android_fn_method_crshare_opt_out(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    LOCKED(s->consent = s->consent == CONSENT_ACCEPTED ? CONSENT_REVOKED : CONSENT_DECLINED; save_state(s));
    stop_sharing(s);
    put(s);
}
EXPORT int8_t uniffi_cr_android_fn_method_crshare_is_opted_in(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    int8_t v;
    LOCKED(v = s->consent == CONSENT_ACCEPTED);
    put(s);
    return v;
}
EXPORT int8_t uniffi_cr_android_fn_method_crshare_has_consent_decision(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    int8_t v;
    LOCKED(v = s->consent != CONSENT_NOT_RESPONDED);
    put(s);
    return v;
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_consent_status(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    W w = {0};
    LOCKED(w_enum(&w, s->consent));
    put(s);
    return w_done(&w);
}

EXPORT void uniffi_cr_android_fn_method_crshare_pause(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    LOCKED(s->paused = 1);
    put(s);
}
EXPORT void uniffi_cr_android_fn_method_crshare_resume(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    int was;
    LOCKED(was = s->paused; s->paused = 0);
    if (was) emit(s, EV_RESUMED, "resumed", "Sharing resumed", 0);
    put(s);
}
EXPORT void uniffi_cr_android_fn_method_crshare_set_enabled(void *ptr, int8_t enabled, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    LOCKED(s->enabled = enabled != 0);
    put(s);
}
EXPORT void uniffi_cr_android_fn_method_crshare_set_mbps(void *ptr, uint32_t mbps, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    LOCKED(s->mbps = mbps);
    put(s);
}
EXPORT int8_t uniffi_cr_android_fn_method_crshare_is_running(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    int8_t v;
    LOCKED(v = s->running);
    put(s);
    return v;
}
EXPORT int8_t uniffi_cr_android_fn_method_crshare_is_paused(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    int8_t v;
    LOCKED(v = s->paused);
    put(s);
    return v;
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_serving_status(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    Serving v;
    LOCKED(v = serving_locked(s));
    W w = {0};
    w_u8(&w, v.reason == SERVE_NONE);
    w_enum(&w, v.reason);
    w_str(&w, v.code);
    w_str(&w, v.message);
    w_u8(&w, (uint8_t)v.transient);
    put(s);
    return w_done(&w);
}
EXPORT int8_t uniffi_cr_android_fn_method_crshare_is_serving_allowed(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    int8_t v;
    LOCKED(v = serving_locked(s).reason == SERVE_NONE);
    put(s);
    return v;
}

EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_auth_state(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    W w = {0};
    LOCKED(w_enum(&w, s->auth));
    put(s);
    return w_done(&w);
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_auth_status(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    W w = {0};
    LOCKED(w_enum(&w, s->auth); w_str(&w, s->auth_code); w_str(&w, s->auth_msg);
           w_u8(&w, s->auth == AUTH_CONNECTING || s->auth == AUTH_AUTHENTICATING || s->auth == AUTH_LOST));
    put(s);
    return w_done(&w);
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_metrics(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    int connected, running;
    struct timespec started, now;
    LOCKED(connected = s->auth == AUTH_AUTHENTICATED; running = s->running; started = s->started);
    clock_gettime(CLOCK_MONOTONIC, &now);
    W w = {0};
    w_u64(&w, 0);                        /* to target: no relaying asked */
    w_u64(&w, 0);                        /* from target */
    w_u64(&w, 0);                        /* total */
    w_u32(&w, connected ? 1 : 0);        /* open connections: the edge link */
    int64_t up_ns = (int64_t)(now.tv_sec - started.tv_sec) * 1000000000 + (now.tv_nsec - started.tv_nsec);
    w_u64(&w, running && up_ns > 0 ? (uint64_t)(up_ns / 1000000000) : 0);
    w_u8(&w, (uint8_t)connected);
    put(s);
    return w_done(&w);
}

EXPORT void uniffi_cr_android_fn_method_crshare_report_battery(void *ptr, RustBuffer percent, RustBuffer state,
                                                               RustBuffer temp, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    R rp = { percent.data, percent.len, 0 }, rs = { state.data, state.len, 0 }, rt = { temp.data, temp.len, 0 };
    int hp = rp.len >= 2 && rp.p[0], hs = rs.len >= 5 && rs.p[0], ht = rt.len >= 2 && rt.p[0];
    uint8_t p = hp ? rp.p[1] : 0, t = ht ? rt.p[1] : 0;
    int c = CHARGE_UNKNOWN;
    if (hs) { rs.pos = 1; c = (int)r_u32(&rs) - 1; }
    free(percent.data); free(state.data); free(temp.data);
    LOCKED(s->has_percent = hp; s->percent = p; s->has_charge = hs; s->charge = c; s->has_temp = ht; s->temp = t);
    put(s);
}
EXPORT void uniffi_cr_android_fn_method_crshare_report_network(void *ptr, RustBuffer network, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    R r = { network.data, network.len, 0 };
    int n = (int)r_u32(&r) - 1;
    free(network.data);
    LOCKED(s->network = n);
    put(s);
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_battery(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    W w = {0};
    LOCKED(if (s->has_percent) { w_u8(&w, 1); w_u8(&w, s->percent); w_enum(&w, s->has_charge ? s->charge : CHARGE_UNKNOWN); }
           else w_u8(&w, 0));
    put(s);
    return w_done(&w);
}

EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_last_error(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    W w = {0};
    LOCKED(if (s->has_last_error) { w_u8(&w, 1); w_event(&w, &s->last_error); } else w_u8(&w, 0));
    put(s);
    return w_done(&w);
}
EXPORT void uniffi_cr_android_fn_method_crshare_clear_last_error(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    LOCKED(s->has_last_error = 0);
    put(s);
}
EXPORT int64_t uniffi_cr_android_fn_method_crshare_event_seq(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    uint64_t v;
    LOCKED(v = s->seq);
    put(s);
    return (int64_t)v;
}
EXPORT RustBuffer uniffi_cr_android_fn_method_crshare_events_since(void *ptr, int64_t since, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    W w = {0};
    LOCKED(int first = 0;
           while (first < s->ev_count && s->events[first].seq <= (uint64_t)since) first++;
           w_u32(&w, (uint32_t)(s->ev_count - first));
           for (int i = first; i < s->ev_count; i++) w_event(&w, &s->events[i]));
    put(s);
    return w_done(&w);
}
EXPORT void uniffi_cr_android_fn_method_crshare_set_listener(void *ptr, int64_t handle, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    uint64_t old;
    LOCKED(old = s->listener; s->listener = (uint64_t)handle);
    if (old && listener_vtable.free) listener_vtable.free(old);
    put(s);
}
EXPORT void uniffi_cr_android_fn_method_crshare_clear_listener(void *ptr, RustCallStatus *st) {
    (void)st;
    Share *s = ptr;
    uint64_t old;
    LOCKED(old = s->listener; s->listener = 0);
    if (old && listener_vtable.free) listener_vtable.free(old);
    put(s);
}
EXPORT void uniffi_cr_android_fn_init_callback_vtable_crlistener(const ListenerVTable *vtable) {
    listener_vtable = *vtable;
}

/* ---- RustBuffer functions ---- */
EXPORT RustBuffer ffi_cr_android_rustbuffer_alloc(int64_t size, RustCallStatus *st) {
    (void)st;
    RustBuffer b = { (uint64_t)size, (uint64_t)size, malloc(size > 0 ? (size_t)size : 1) };
    return b;
}
EXPORT RustBuffer ffi_cr_android_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *st) {
    (void)st;
    W w = {0};
    w_bytes(&w, bytes.data, bytes.len > 0 ? (size_t)bytes.len : 0);
    return w_done(&w);
}
EXPORT void ffi_cr_android_rustbuffer_free(RustBuffer buf, RustCallStatus *st) { (void)st; free(buf.data); }
EXPORT RustBuffer ffi_cr_android_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *st) {
    (void)st;
    uint64_t need = buf.len + (uint64_t)(additional > 0 ? additional : 0);
    if (need > buf.capacity || !buf.data) {
        buf.data = realloc(buf.data, need ? need : 1);
        buf.capacity = need;
    }
    return buf;
}

/* ---- contract version and checksums (the values the bindings check) ---- */
EXPORT int32_t ffi_cr_android_uniffi_contract_version(void) { return 26; }

#define CHECKSUM(name, value) EXPORT int16_t uniffi_cr_android_checksum_##name(void) { return value; }
CHECKSUM(func_version, 7090)
CHECKSUM(constructor_crshare_create, 2291)
CHECKSUM(constructor_crshare_create_with_branding, 29092)
CHECKSUM(constructor_crshare_create_branded, 8087)
CHECKSUM(constructor_crshare_create_headless, 23155)
CHECKSUM(method_crshare_autostart_supported, 25745)
CHECKSUM(method_crshare_autostart_enabled, 8722)
CHECKSUM(method_crshare_set_autostart, 3140)
CHECKSUM(method_crshare_set_app_id, 26806)
CHECKSUM(method_crshare_apply_consent_config, 24306)
CHECKSUM(method_crshare_opt_in, 32237)
CHECKSUM(method_crshare_opt_out, 21449)
CHECKSUM(method_crshare_is_opted_in, 26401)
CHECKSUM(method_crshare_consent_text, 18409)
CHECKSUM(method_crshare_consent_status, 18616)
CHECKSUM(method_crshare_consent_screen, 12767)
CHECKSUM(method_crshare_resolved_consent, 27134)
CHECKSUM(method_crshare_consent_config_version, 16068)
CHECKSUM(method_crshare_has_consent_decision, 29347)
CHECKSUM(method_crshare_consent_theme, 28099)
CHECKSUM(method_crshare_auth_state, 19888)
CHECKSUM(method_crshare_auth_status, 11342)
CHECKSUM(method_crshare_start, 6976)
CHECKSUM(method_crshare_stop, 2390)
CHECKSUM(method_crshare_pause, 14562)
CHECKSUM(method_crshare_resume, 15608)
CHECKSUM(method_crshare_is_running, 25267)
CHECKSUM(method_crshare_is_paused, 19894)
CHECKSUM(method_crshare_serving_status, 30557)
CHECKSUM(method_crshare_clear_last_error, 12515)
CHECKSUM(method_crshare_earnings, 29093)
CHECKSUM(method_crshare_request_cash_out_detailed, 30341)
CHECKSUM(method_crshare_request_cash_out, 308)
CHECKSUM(method_crshare_last_cash_out_id, 23269)
CHECKSUM(method_crshare_battery, 29548)
CHECKSUM(method_crshare_is_serving_allowed, 5657)
CHECKSUM(method_crshare_set_enabled, 18495)
CHECKSUM(method_crshare_set_mbps, 15605)
CHECKSUM(method_crshare_report_battery, 4570)
CHECKSUM(method_crshare_report_network, 27847)
CHECKSUM(method_crshare_last_error, 25185)
CHECKSUM(method_crshare_device_id, 17238)
CHECKSUM(method_crshare_app_id, 26987)
CHECKSUM(method_crshare_event_seq, 29099)
CHECKSUM(method_crshare_events_since, 9295)
CHECKSUM(method_crshare_metrics, 25585)
CHECKSUM(method_crshare_set_listener, 20533)
CHECKSUM(method_crshare_clear_listener, 5268)
CHECKSUM(method_crlistener_on_event, 12014)
