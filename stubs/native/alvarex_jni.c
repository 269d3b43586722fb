/* Stand-in for libalvarex_jni, the app's native pinyin engine, which can't be had here. A small
 * engine behind NativeEngine's JNI calls (nativeCreate, nativeStep, nativeDestroy):
 * - system dir: pinyin.txt (required; "reading<TAB>word<TAB>weight", reading in spaced syllables)
 *   and traditional.txt (optional; "simplified<TAB>traditional" characters);
 * - user dir: user_dict.txt ("reading<TAB>word<TAB>count<TAB>time", read at create, written at
 *   kind 10), phrases.txt ("code<TAB>text", "\n" escaped) and config.ini (kind 9: traditional,
 *   shuangpin, shuangpin_scheme 0 xiaohe / 1 ziranma / 2 microsoft);
 * - each step returns the JSON state NativeEngine.step reads. All state lives in the handle. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PAGE 5
#define MAXRAW 64

typedef struct { char *s; size_t n, cap; } Buf;
typedef struct { char *reading, *code, *text; long long weight, time; int user; } Entry;
typedef struct { char *text, *source, *reading; int used; } Cand; /* reading NULL: not learned */
typedef struct { char *a, *b; } Pair;

typedef struct {
    Entry *e; int n, cap;
    Pair *phrase; int nphrase;
    Pair *trad; int ntrad;
    char **kept; int nkept;              /* user_dict.txt lines kept verbatim */
    char **syl; int nsyl;                /* syllables seen in the readings */
    char *user;
    int flags, chinese, traditional, scheme, dirty;
    char raw[MAXRAW + 1];                /* keys typed, with the user's apostrophes */
    char key[4 * MAXRAW + 8];            /* full pinyin looked up */
    int kb[MAXRAW + 1], rb[MAXRAW + 1], nseg; /* segment ends in key and in raw */
    Cand *cand; int ncand, page;
    Buf acc_text, acc_reading; int acc_ok; /* picks of one composition, learned together */
} Engine;

/* Finals per shuangpin key (ü written v); vowel keys also stand for themselves. */
static const char *const LAYOUT[3] = {
    "b:in c:ao d:ai f:en g:eng h:ang j:an k:ing/uai l:iang/uang m:ian n:iao o:uo p:ie q:iu "
    "r:uan/er s:ong/iong t:ve v:v/ui w:ei x:ia/ua y:un z:ou",
    "b:ou c:iao d:iang/uang f:en g:eng h:ang j:an k:ao l:ai m:ian n:in o:uo p:un q:iu "
    "r:uan/er s:ong/iong t:ve v:v/ui w:ia/ua x:ie y:ing/uai z:ei",
    ";:ing b:ou c:iao d:iang/uang f:en g:eng h:ang j:an k:ao l:ai m:ian n:in o:uo p:un q:iu "
    "r:uan/er s:ong/iong t:ve v:ui/ve w:ia/ua x:ie y:v/uai z:ei",
};

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}
static void puts_(Buf *b, const char *s) { put(b, s, strlen(s)); }
static void clear(Buf *b) { b->n = 0; if (b->s) b->s[0] = 0; }

/* The file dir/name (or dir itself when name is NULL), or NULL if it can't be read. */
static char *slurp(const char *dir, const char *name) {
    char path[4096];
    snprintf(path, sizeof path, name ? "%s/%s" : "%s", dir, name);
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    Buf b = {0};
    char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) put(&b, chunk, n);
    fclose(f);
    if (!b.s) put(&b, "", 0);
    return b.s;
}

/* Next line of *p (CR dropped), or NULL at the end. */
static char *line(char **p) {
    if (!*p || !**p) return NULL;
    char *l = *p, *end = strchr(l, '\n');
    if (end) { *end = 0; *p = end + 1; } else *p += strlen(l);
    size_t n = strlen(l);
    if (n && l[n - 1] == '\r') l[n - 1] = 0;
    return l;
}

static int split(char *l, char **f, int max) {
    int n = 0;
    f[n++] = l;
    for (char *t = strchr(l, '\t'); t && n < max; t = strchr(t + 1, '\t')) { *t = 0; f[n++] = t + 1; }
    return n;
}

static int is_syl(Engine *E, const char *s, size_t n) {
    for (int i = 0; i < E->nsyl; i++) if (strlen(E->syl[i]) == n && !memcmp(E->syl[i], s, n)) return 1;
    return 0;
}

static void add_entry(Engine *E, const char *reading, const char *text, long long weight, long long t, int user) {
    if (E->n == E->cap) E->e = realloc(E->e, (E->cap = E->cap * 2 + 64) * sizeof(Entry));
    Entry *e = &E->e[E->n++];
    e->reading = strdup(reading);
    e->text = strdup(text);
    e->code = malloc(strlen(reading) + 1);
    char *c = e->code;
    for (const char *r = reading; *r; r++) if (*r != ' ' && *r != '\'') *c++ = *r;
    *c = 0;
    e->weight = weight; e->time = t; e->user = user;
    for (const char *r = reading; *r;) { /* remember its syllables for segmentation */
        size_t n = strcspn(r, " '");
        if (n && n < 8 && !is_syl(E, r, n)) {
            E->syl = realloc(E->syl, (E->nsyl + 1) * sizeof(char *));
            E->syl[E->nsyl++] = strndup(r, n);
        }
        r += n + (r[n] != 0);
    }
}

/* Loads a word list; with user set, lines it can't read are kept verbatim. -1 if unreadable. */
static int load_words(Engine *E, const char *dir, const char *name, int user) {
    char *data = slurp(dir, name), *p = data, *l;
    if (!data) return -1;
    while ((l = line(&p))) {
        char copy[1024], *f[5], *end;
        snprintf(copy, sizeof copy, "%s", l);
        int nf = split(copy, f, 5), ok = nf >= 3 && nf <= 4 && *f[0] && *f[1] && l[0] != '#';
        for (char *r = f[0]; ok && *r; r++) ok = (*r >= 'a' && *r <= 'z') || *r == ' ' || *r == '\'';
        long long w = ok ? strtoll(f[2], &end, 10) : 0;
        ok = ok && end != f[2] && !*end;
        long long t = ok && nf == 4 ? strtoll(f[3], NULL, 10) : 0;
        if (ok) add_entry(E, f[0], f[1], w, t, user);
        else if (user && *l) {
            E->kept = realloc(E->kept, (E->nkept + 1) * sizeof(char *));
            E->kept[E->nkept++] = strdup(l);
        }
    }
    free(data);
    return 0;
}

static void free_pairs(Pair *p, int n) { for (int i = 0; i < n; i++) { free(p[i].a); free(p[i].b); } free(p); }

static Pair *load_pairs(const char *dir, const char *name, int *count) {
    char *data = dir ? slurp(dir, name) : NULL, *p = data, *l, *f[2];
    Pair *pairs = NULL;
    *count = 0;
    while (data && (l = line(&p))) {
        if (split(l, f, 2) < 2 || !*f[0] || !*f[1] || l[0] == '#') continue;
        pairs = realloc(pairs, (*count + 1) * sizeof(Pair));
        char *text = strdup(f[1]), *w = text;
        for (char *r = f[1]; *r; r++) { /* "\n" stands for a line break */
            if (r[0] == '\\' && r[1] == 'n') { *w++ = '\n'; r++; } else *w++ = *r;
        }
        *w = 0;
        pairs[(*count)++] = (Pair){strdup(f[0]), text};
    }
    free(data);
    return pairs;
}

/* Text as shown: traditional characters when config.ini asks for them. */
static char *script(Engine *E, const char *s) {
    if (!E->traditional) return strdup(s);
    Buf b = {0};
    put(&b, "", 0);
    while (*s) {
        unsigned char c = *s;
        size_t n = c < 0x80 ? 1 : c >= 0xf0 ? 4 : c >= 0xe0 ? 3 : c >= 0xc0 ? 2 : 1;
        const char *to = NULL;
        for (int i = 0; i < E->ntrad && !to; i++) if (strlen(E->trad[i].a) == n && !strncmp(E->trad[i].a, s, n)) to = E->trad[i].b;
        if (to) puts_(&b, to); else put(&b, s, n);
        s += strnlen(s, n);
    }
    return b.s;
}

/* Ranks learned words first (latest, then most used), then by weight. */
static int rank(const void *x, const void *y) {
    const Entry *a = *(Entry *const *)x, *b = *(Entry *const *)y;
    if (a->user != b->user) return b->user - a->user;
    if (a->user && a->time != b->time) return a->time < b->time ? 1 : -1;
    if (a->weight != b->weight) return a->weight < b->weight ? 1 : -1;
    return a < b ? -1 : a > b;
}

/* Entries whose code equals key[0..n) (prefix: starts with it and is longer), ranked. */
static int find(Engine *E, const char *key, size_t n, int prefix, Entry **out) {
    int m = 0;
    for (int i = 0; i < E->n; i++) {
        size_t len = strlen(E->e[i].code);
        if ((prefix ? len > n : len == n) && !strncmp(E->e[i].code, key, n)) out[m++] = &E->e[i];
    }
    qsort(out, m, sizeof(Entry *), rank);
    return m;
}

static void add_cand(Engine *E, const char *source, const char *reading, int used) {
    char *text = script(E, source);
    for (int i = 0; i < E->ncand; i++) if (!strcmp(E->cand[i].text, text)) { free(text); return; }
    E->cand = realloc(E->cand, (E->ncand + 1) * sizeof(Cand));
    E->cand[E->ncand++] = (Cand){text, strdup(source), reading ? strdup(reading) : NULL, used};
}

/* The full-pinyin syllable a shuangpin key pair (or a lone initial key) stands for. */
static void double_syllable(Engine *E, char k1, char k2, Buf *out) {
    const char *initial = k1 == 'i' ? "ch" : k1 == 'u' ? "sh" : k1 == 'v' ? "zh" : NULL;
    char one[2] = {k1, 0}, options[24][8];
    int n = 0;
    if (!k2) { puts_(out, initial ? initial : one); return; }
    const char *finals[8];
    size_t lens[8];
    int nf = 0;
    if (strchr("aeiouv", k2)) { finals[nf] = &k2; lens[nf++] = 1; }
    for (const char *p = LAYOUT[E->scheme]; *p;) {
        size_t item = strcspn(p, " ");
        if (p[0] == k2 && p[1] == ':')
            for (const char *q = p + 2; q < p + item && nf < 8; q += lens[nf - 1] + 1) {
                finals[nf] = q;
                lens[nf++] = strcspn(q, "/ ");
            }
        p += item + (p[item] != 0);
    }
    if (strchr("aeo", k1)) { /* no initial: the key pair spells the final */
        if (k1 == k2) snprintf(options[n++], 8, "%c", k1);
        snprintf(options[n++], 8, "%c%c", k1, k2);
        for (int i = 0; i < nf; i++) if (finals[i][0] == k1 || (E->scheme == 2 && k1 == 'o'))
            snprintf(options[n++], 8, "%.*s", (int)lens[i], finals[i]);
    } else {
        for (int i = 0; i < nf; i++) snprintf(options[n++], 8, "%s%.*s", initial ? initial : one, (int)lens[i], finals[i]);
    }
    for (int i = 0; i < n; i++) if (is_syl(E, options[i], strlen(options[i]))) { puts_(out, options[i]); return; }
    puts_(out, n ? options[0] : one);
}

/* Splits raw into syllables (key, kb, rb) and lists the candidates for it. */
static void rebuild(Engine *E) {
    for (int i = 0; i < E->ncand; i++) { free(E->cand[i].text); free(E->cand[i].source); free(E->cand[i].reading); }
    E->ncand = 0; E->page = 0; E->nseg = 0; E->key[0] = 0;
    Buf key = {0};
    char letters[MAXRAW + 1];
    int nl = 0;
    put(&key, "", 0);
    for (int i = 0; E->raw[i];) {
        if (E->raw[i] == '\'') { i++; continue; }
        int end = i;
        if (E->scheme >= 0) {
            double_syllable(E, E->raw[i], E->raw[i + 1] == '\'' ? 0 : E->raw[i + 1], &key);
            end = i + 1 + (E->raw[i + 1] && E->raw[i + 1] != '\'');
        } else {
            size_t chunk = strcspn(E->raw + i, "'"), n = chunk < 6 ? chunk : 6;
            while (n > 1 && !is_syl(E, E->raw + i, n)) n--;
            end = i + (int)(is_syl(E, E->raw + i, n) ? n : chunk);
            put(&key, E->raw + i, end - i);
        }
        for (; i < end; i++) letters[nl++] = E->raw[i];
        E->kb[E->nseg] = (int)key.n;
        E->rb[E->nseg++] = end;
    }
    letters[nl] = 0;
    snprintf(E->key, sizeof E->key, "%s", key.s);
    free(key.s);
    if (!nl) return;
    size_t len = strlen(E->key);
    Entry **found = malloc((E->n + 1) * sizeof(Entry *));
    for (int i = 0; i < E->nphrase; i++) if (!strcmp(E->phrase[i].a, letters)) add_cand(E, E->phrase[i].b, NULL, E->nseg);
    int exact = find(E, E->key, len, 0, found);
    for (int i = 0; i < exact; i++) add_cand(E, found[i]->text, found[i]->reading, E->nseg);
    if (!exact && E->nseg > 1) { /* a sentence of the longest words that cover the syllables */
        Buf text = {0}, reading = {0};
        int s = 0;
        while (s < E->nseg) {
            int j = E->nseg;
            while (j > s && !find(E, E->key + (s ? E->kb[s - 1] : 0), E->kb[j - 1] - (s ? E->kb[s - 1] : 0), 0, found)) j--;
            if (j == s) break;
            puts_(&text, found[0]->text);
            if (reading.n) puts_(&reading, " ");
            puts_(&reading, found[0]->reading);
            s = j;
        }
        if (s == E->nseg) add_cand(E, text.s, reading.s, E->nseg);
        free(text.s); free(reading.s);
    }
    for (int s = E->nseg - 1; s >= 1; s--) { /* words for the first syllables */
        int m = find(E, E->key, E->kb[s - 1], 0, found);
        for (int i = 0; i < m; i++) add_cand(E, found[i]->text, found[i]->reading, s);
    }
    int longer = find(E, E->key, len, 1, found);
    for (int i = 0; i < longer; i++) add_cand(E, found[i]->text, found[i]->reading, E->nseg);
    free(found);
}

static void reset(Engine *E) {
    E->raw[0] = 0;
    clear(&E->acc_text); clear(&E->acc_reading);
    E->acc_ok = 1;
    rebuild(E);
}

static void learn(Engine *E, const char *reading, const char *text) {
    if (!(E->flags & 2) || !*E->user) return;
    E->dirty = 1;
    for (int i = 0; i < E->n; i++) {
        Entry *e = &E->e[i];
        if (e->user && !strcmp(e->reading, reading) && !strcmp(e->text, text)) { e->weight++; e->time = time(NULL); return; }
    }
    add_entry(E, reading, text, 1, time(NULL), 1);
}

/* Commits candidate i; a word for the first syllables leaves the rest composing. */
static void choose(Engine *E, int i, Buf *commit) {
    if (i < 0 || i >= E->ncand) return;
    Cand *c = &E->cand[i];
    puts_(commit, c->text);
    puts_(&E->acc_text, c->source);
    if (c->reading) { if (E->acc_reading.n) puts_(&E->acc_reading, " "); puts_(&E->acc_reading, c->reading); }
    else E->acc_ok = 0;
    if (c->used >= E->nseg) {
        if (E->acc_ok) learn(E, E->acc_reading.s, E->acc_text.s);
        reset(E);
        return;
    }
    const char *rest = E->raw + E->rb[c->used - 1];
    while (*rest == '\'') rest++;
    memmove(E->raw, rest, strlen(rest) + 1);
    rebuild(E);
}

/* Commits the highlighted candidate and the keys it leaves, then clears. */
static void flush(Engine *E, Buf *commit) {
    if (!E->raw[0]) return;
    if (E->ncand) choose(E, E->page * PAGE, commit);
    for (char *r = E->raw; *r; r++) if (*r != '\'') put(commit, r, 1);
    reset(E);
}

static int key(Engine *E, int code, Buf *commit) {
    size_t n = strlen(E->raw);
    if (!E->chinese) return 0;
    int letters = 0;
    for (char *r = E->raw; *r; r++) letters += *r != '\'';
    if ((code >= 'A' && code <= 'Z') || (code == 186 && E->scheme == 2 && letters % 2)) {
        if (n >= MAXRAW) return 0;
        E->raw[n] = code == 186 ? ';' : (char)(code - 'A' + 'a');
        E->raw[n + 1] = 0;
    } else if (!n) {
        return 0;
    } else if (code == 222) {
        if (E->raw[n - 1] == '\'' || n >= MAXRAW) return 1;
        E->raw[n] = '\'';
        E->raw[n + 1] = 0;
    } else if (code == 8) {
        E->raw[n - 1] = 0;
    } else if (code == 13) {
        for (char *r = E->raw; *r; r++) if (*r != '\'') put(commit, r, 1);
        reset(E);
        return 1;
    } else if (code == 32) {
        if (E->ncand) choose(E, E->page * PAGE, commit); else flush(E, commit);
        return 1;
    } else {
        return 0;
    }
    rebuild(E);
    return 1;
}

static void config(Engine *E, const char *path) {
    char *data = path ? slurp(path, NULL) : NULL, *p = data, *l;
    int shuangpin = 0, scheme = 0;
    if (!data) return;
    while ((l = line(&p))) {
        char *v = strchr(l, '=');
        if (!v) continue;
        *v++ = 0;
        int on = !strcmp(v, "true");
        if (!strcmp(l, "traditional")) E->traditional = on;
        else if (!strcmp(l, "shuangpin")) shuangpin = on;
        else if (!strcmp(l, "shuangpin_scheme")) scheme = atoi(v);
    }
    free(data);
    E->scheme = shuangpin && scheme >= 0 && scheme <= 2 ? scheme : -1;
    reset(E);
}

/* Writes the learned words, then renames over user_dict.txt. */
static void save(Engine *E) {
    if (!(E->flags & 2) || !*E->user || !E->dirty) return;
    char path[4096], temp[4200];
    snprintf(path, sizeof path, "%s/user_dict.txt", E->user);
    snprintf(temp, sizeof temp, "%s.engine", path);
    FILE *f = fopen(temp, "wb");
    if (!f) return;
    for (int i = 0; i < E->nkept; i++) fprintf(f, "%s\n", E->kept[i]);
    for (int i = 0; i < E->n; i++) if (E->e[i].user)
        fprintf(f, "%s\t%s\t%lld\t%lld\n", E->e[i].reading, E->e[i].text, E->e[i].weight, E->e[i].time);
    int ok = fflush(f) == 0 && fsync(fileno(f)) == 0;
    if (fclose(f) == 0 && ok && rename(temp, path) == 0) E->dirty = 0;
    else remove(temp);
}

static void json_string(Buf *b, const char *s) {
    puts_(b, "\"");
    for (; *s; s++) {
        char esc[8];
        if (*s == '"' || *s == '\\') { snprintf(esc, sizeof esc, "\\%c", *s); puts_(b, esc); }
        else if ((unsigned char)*s < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", (unsigned)*s); puts_(b, esc); }
        else put(b, s, 1);
    }
    puts_(b, "\"");
}

static void destroy(Engine *E) {
    for (int i = 0; i < E->n; i++) { free(E->e[i].reading); free(E->e[i].code); free(E->e[i].text); }
    for (int i = 0; i < E->nkept; i++) free(E->kept[i]);
    for (int i = 0; i < E->nsyl; i++) free(E->syl[i]);
    for (int i = 0; i < E->ncand; i++) { free(E->cand[i].text); free(E->cand[i].source); free(E->cand[i].reading); }
    free_pairs(E->phrase, E->nphrase);
    free_pairs(E->trad, E->ntrad);
    free(E->e); free(E->kept); free(E->syl); free(E->cand); free(E->user);
    free(E->acc_text.s); free(E->acc_reading.s);
    free(E);
}

static char *bytes(JNIEnv *env, jbyteArray a) {
    if (!a) return NULL;
    jsize n = (*env)->GetArrayLength(env, a);
    char *s = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

JNIEXPORT jlong JNICALL Java_com_alvarex_ime_NativeEngine_nativeCreate(JNIEnv *env, jobject self, jbyteArray system, jbyteArray user, jint flags) {
    (void)self;
    Engine *E = calloc(1, sizeof(Engine));
    char *dir = bytes(env, system);
    E->user = bytes(env, user);
    E->flags = flags;
    E->chinese = 1;
    E->scheme = -1;
    if (!dir || !E->user || load_words(E, dir, "pinyin.txt", 0) < 0) {
        free(dir);
        destroy(E);
        return 0; /* no dictionary: NativeEngine.step refuses the zero handle */
    }
    E->trad = load_pairs(dir, "traditional.txt", &E->ntrad);
    free(dir);
    if (*E->user) load_words(E, E->user, "user_dict.txt", 1);
    reset(E);
    return (jlong)(intptr_t)E;
}

JNIEXPORT jbyteArray JNICALL Java_com_alvarex_ime_NativeEngine_nativeStep(JNIEnv *env, jobject self, jlong handle, jint kind, jint code, jbyteArray argument) {
    (void)self;
    Engine *E = (Engine *)(intptr_t)handle;
    Buf commit = {0}, out = {0};
    put(&commit, "", 0);
    int eaten = 0;
    switch (kind) {
    case 0: eaten = key(E, code, &commit); break;
    case 1: choose(E, E->page * PAGE + code, &commit); break;
    case 2: reset(E); break;
    case 3: E->chinese = !E->chinese; reset(E); break;
    case 5: if ((E->page + 1) * PAGE < E->ncand) E->page++; break;
    case 6: if (E->page > 0) E->page--; break;
    case 8: flush(E, &commit); break;
    case 9: { char *path = bytes(env, argument); config(E, path); free(path); break; }
    case 10: save(E); break;
    case 12:
        free_pairs(E->phrase, E->nphrase);
        E->phrase = load_pairs(*E->user ? E->user : NULL, "phrases.txt", &E->nphrase);
        rebuild(E);
        break;
    default: break; /* 4 state, 7 document context and 11 key passed on change nothing */
    }
    puts_(&out, "{\"commit\":");
    json_string(&out, commit.s);
    puts_(&out, eaten ? ",\"eaten\":true,\"preedit\":\"" : ",\"eaten\":false,\"preedit\":\"");
    for (int s = 0; s < E->nseg; s++) {
        if (s) puts_(&out, "'");
        for (int i = s ? E->rb[s - 1] : 0; i < E->rb[s]; i++) if (E->raw[i] != '\'') put(&out, E->raw + i, 1);
    }
    size_t n = strlen(E->raw);
    if (n && E->raw[n - 1] == '\'') puts_(&out, "'");
    char tail[96];
    snprintf(tail, sizeof tail, "\",\"chinese\":%s,\"page\":%d,\"more\":%s,\"highlight\":0,\"candidates\":[",
             E->chinese ? "true" : "false", E->page, (E->page + 1) * PAGE < E->ncand ? "true" : "false");
    puts_(&out, tail);
    for (int i = E->page * PAGE; i < E->ncand && i < (E->page + 1) * PAGE; i++) {
        if (i > E->page * PAGE) puts_(&out, ",");
        json_string(&out, E->cand[i].text);
    }
    puts_(&out, "]}");
    jbyteArray result = (*env)->NewByteArray(env, (jsize)out.n);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize)out.n, (const jbyte *)out.s);
    free(commit.s);
    free(out.s);
    return result;
}

JNIEXPORT void JNICALL Java_com_alvarex_ime_NativeEngine_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
    (void)env; (void)self;
    destroy((Engine *)(intptr_t)handle);
}
