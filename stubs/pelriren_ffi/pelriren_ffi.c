/* pelriren_ffi stand-in: a plain stand-in for the native Lightning/Bitcoin node core (the library
 * `pelriren_ffi` the uniffi bindings load), which can't be had here. Built by gcc in the Maven build;
 * the app's start and the tests load it through -Duniffi.component.pelriren_ffi.libraryOverride.
 * It is no node and no chain: it does a plain wallet's bookkeeping over files.
 *  - A wallet keeps its state in dataDir: mnemonic.txt (the words), network, addr_index, payments.txt.
 *    Its keys, node id, addresses, invoices and signatures are SHA-256/HMAC derivations of the words
 *    (and passphrase), not secp256k1 or bech32 checksums.
 *  - One folder plays the network for every stand-in wallet on this machine: $PELRIREN_STUB_NETWORK_DIR,
 *    else `stub-network` beside dataDir. It holds nodes/<node id> (that node's dataDir), chain.txt (every
 *    on-chain transaction, each mined at once in its own block), events/<node id>/ (queued events),
 *    seq and lock. Lightning payments move sats between the payer's and the payee's payments.txt.
 *  - Funding: write a file <network folder>/faucet/<address> holding a number of sats; the next sync of
 *    a wallet of that network mines it as a coin paid to that address. A file faucet/<payment hash>
 *    holding sats pays that wallet's own invoice over Lightning (the file's amount fills an amountless one).
 */
#include <ctype.h>
#include <dirent.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RB;
typedef struct { int8_t code; RB err; } St;
typedef struct { int32_t len; const uint8_t *data; } FB;
typedef long long ll;

#define EXPIRY 604800
#define BASE_HEIGHT 100
#define RATE_RELAXED 1
#define RATE_NORMAL 2
#define RATE_PRIORITY 4
#define SETUP_FEE (RATE_NORMAL * 250)
#define MIN_RECEIVE (2 * SETUP_FEE)
#define DUST 546
static const char *AMOUNTLESS = "this invoice names no amount \xe2\x80\x94 pelriren can't fill one in yet. Ask them for an invoice with the amount on it.";

/* ---- SHA-256, HMAC, hex ---- */
typedef struct { uint32_t h[8]; uint8_t b[64]; uint64_t n; } Sha;
static const uint32_t K[64] = {
 0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,0xd807aa98,0x12835b01,
 0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,
 0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,
 0x06ca6351,0x14292967,0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
 0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,0x19a4c116,0x1e376c08,
 0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,
 0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))
static void sha_blk(Sha *s, const uint8_t *p) {
  uint32_t w[64], a[8], i, t1, t2;
  for (i = 0; i < 16; i++) w[i] = (uint32_t)p[4*i] << 24 | p[4*i+1] << 16 | p[4*i+2] << 8 | p[4*i+3];
  for (; i < 64; i++) w[i] = w[i-16] + (ROR(w[i-15],7) ^ ROR(w[i-15],18) ^ (w[i-15] >> 3)) + w[i-7]
                          + (ROR(w[i-2],17) ^ ROR(w[i-2],19) ^ (w[i-2] >> 10));
  memcpy(a, s->h, 32);
  for (i = 0; i < 64; i++) {
    t1 = a[7] + (ROR(a[4],6) ^ ROR(a[4],11) ^ ROR(a[4],25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K[i] + w[i];
    t2 = (ROR(a[0],2) ^ ROR(a[0],13) ^ ROR(a[0],22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
    memmove(a + 1, a, 28); a[4] += t1; a[0] = t1 + t2;
  }
  for (i = 0; i < 8; i++) s->h[i] += a[i];
}
static void sha_init(Sha *s) {
  static const uint32_t H[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
  memcpy(s->h, H, 32); s->n = 0;
}
static void sha_up(Sha *s, const void *d, size_t n) {
  const uint8_t *p = d;
  while (n--) { s->b[s->n++ % 64] = *p++; if (s->n % 64 == 0) sha_blk(s, s->b); }
}
static void sha_fin(Sha *s, uint8_t *out) {
  uint64_t bits = s->n * 8; uint8_t z = 0x80; int i;
  sha_up(s, &z, 1); z = 0;
  while (s->n % 64 != 56) sha_up(s, &z, 1);
  for (i = 7; i >= 0; i--) { z = bits >> (8 * i); sha_up(s, &z, 1); }
  for (i = 0; i < 32; i++) out[i] = s->h[i / 4] >> (24 - 8 * (i % 4));
}
static void sha(const void *d, size_t n, uint8_t *out) { Sha s; sha_init(&s); sha_up(&s, d, n); sha_fin(&s, out); }
static void hmac(const uint8_t *key, const char *msg, uint8_t *out) {
  uint8_t k[64], in[32]; Sha s; int i;
  for (i = 0; i < 64; i++) k[i] = (i < 32 ? key[i] : 0) ^ 0x36;
  sha_init(&s); sha_up(&s, k, 64); sha_up(&s, msg, strlen(msg)); sha_fin(&s, in);
  for (i = 0; i < 64; i++) k[i] ^= 0x36 ^ 0x5c;
  sha_init(&s); sha_up(&s, k, 64); sha_up(&s, in, 32); sha_fin(&s, out);
}
static void hex(const uint8_t *b, int n, char *o) { int i; for (i = 0; i < n; i++) sprintf(o + 2 * i, "%02x", b[i]); o[2 * n] = 0; }
static int unhex(const char *h, uint8_t *b, int n) {
  int i; unsigned v;
  if ((int)strlen(h) != 2 * n) return 0;
  for (i = 0; i < n; i++) { if (!isxdigit((unsigned char)h[2*i]) || !isxdigit((unsigned char)h[2*i+1]) || sscanf(h + 2 * i, "%2x", &v) != 1) return 0; b[i] = v; }
  return 1;
}

/* ---- buffers ---- */
typedef struct { uint8_t *p; size_t n, cap; } W;
static void wb(W *w, const void *d, size_t n) {
  if (w->n + n > w->cap) { w->cap = (w->n + n) * 2 + 16; w->p = realloc(w->p, w->cap); }
  if (n) memcpy(w->p + w->n, d, n);
  w->n += n;
}
static void w8(W *w, int v) { uint8_t c = v; wb(w, &c, 1); }
static void w32(W *w, uint32_t v) { uint8_t b[4] = {v >> 24, v >> 16, v >> 8, v}; wb(w, b, 4); }
static void w64(W *w, uint64_t v) { w32(w, v >> 32); w32(w, (uint32_t)v); }
static void wstr(W *w, const char *s) { w32(w, strlen(s)); wb(w, s, strlen(s)); }
static void wostr(W *w, const char *s) { if (!s || !*s) w8(w, 0); else { w8(w, 1); wstr(w, s); } }
static void wo64(W *w, ll v) { if (v < 0) w8(w, 0); else { w8(w, 1); w64(w, v); } }
static void wo32(W *w, ll v) { if (v < 0) w8(w, 0); else { w8(w, 1); w32(w, v); } }
static RB wdone(W *w) { RB r = {w->cap, w->n, w->p ? w->p : malloc(1)}; return r; }
static RB rbs(const char *s) { W w = {0}; wb(&w, s, strlen(s)); return wdone(&w); }
static const RB RB0;
static uint64_t be(const uint8_t *p, int n) { uint64_t v = 0; while (n--) v = v << 8 | *p++; return v; }
static char *as(RB b) { char *s = malloc(b.len + 1); if (b.len) memcpy(s, b.data, b.len); s[b.len] = 0; free(b.data); return s; }
static char *aos(RB b) {
  char *s = NULL;
  if (b.len >= 5 && b.data[0] && be(b.data + 1, 4) <= b.len - 5) {
    size_t n = be(b.data + 1, 4); s = malloc(n + 1); memcpy(s, b.data + 5, n); s[n] = 0;
  }
  free(b.data); return s;
}
static ll ao64(RB b) { ll v = (b.len >= 9 && b.data[0]) ? (ll)be(b.data + 1, 8) : -1; free(b.data); return v; }
static void fail(St *st, const char *fmt, ...) {
  char m[700]; va_list a; W w = {0};
  va_start(a, fmt); vsnprintf(m, sizeof m, fmt, a); va_end(a);
  w32(&w, 1); wstr(&w, m); st->code = 1; st->err = wdone(&w);
}
static void grp(ll n, char *o) { /* 1234567 -> 1,234,567 */
  char t[32]; int L, i, j = 0; L = sprintf(t, "%lld", n);
  for (i = 0; i < L; i++) { if (i > 0 && t[0] != '-' && (L - i) % 3 == 0) o[j++] = ','; o[j++] = t[i]; }
  o[j] = 0;
}

/* ---- networks, addresses ---- */
typedef struct { const char *name, *ln, *hrp, *leg; } Net;
static const Net NETS[] = {{"bitcoin", "lnbc", "bc", "13"}, {"testnet", "lntb", "tb", "mn2"},
  {"signet", "lntbs", "tb", "mn2"}, {"mutinynet", "lntbs", "tb", "mn2"}, {"regtest", "lnbcrt", "bcrt", "mn2"}};
#define NNETS 5
static const char *B32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
static const char *B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
static const Net *netby(const char *name) { int i; for (i = 0; i < NNETS; i++) if (name && !strcmp(NETS[i].name, name)) return &NETS[i]; return NULL; }
static void mkaddr(char *o, const uint8_t *key, int purpose, int idx, const Net *n) {
  char m[64]; uint8_t h[64]; int i;
  snprintf(m, sizeof m, "addr/%d/0/%d", purpose, idx); hmac(key, m, h); sha(h, 32, h + 32);
  if (purpose == 84 || purpose == 86) {
    o += sprintf(o, "%s1%c", n->hrp, purpose == 84 ? 'q' : 'p');
    for (i = 0; i < (purpose == 84 ? 38 : 58); i++) *o++ = B32[h[i] & 31];
  } else {
    *o++ = purpose == 44 ? n->leg[0] : n->leg[strlen(n->leg) - 1];
    for (i = 0; i < 33; i++) *o++ = B58[h[i] % 58];
  }
  *o = 0;
}
static int addr_form(const char *a, const Net *n) {
  size_t L = strlen(a), h = strlen(n->hrp), i;
  if (L > h + 1 && !strncmp(a, n->hrp, h) && a[h] == '1') {
    if (L < h + 2 + 20 || L > 90 || (a[h + 1] != 'q' && a[h + 1] != 'p')) return 0;
    for (i = h + 1; i < L; i++) if (!strchr(B32, a[i])) return 0;
    return 1;
  }
  if (L < 26 || L > 35 || !strchr(n->leg, a[0])) return 0;
  for (i = 0; i < L; i++) if (!strchr(B58, a[i])) return 0;
  return 1;
}
static int classify(const char *a, const Net *n) { /* 1 valid, 2 wrong network, 3 unreadable */
  int i;
  if (!*a) return 3;
  if (addr_form(a, n)) return 1;
  for (i = 0; i < NNETS; i++) if (addr_form(a, &NETS[i])) return 2;
  return 3;
}

/* ---- files ---- */
static ll now(void) { return (ll)time(NULL); }
static char *slurp(const char *p) {
  FILE *f = fopen(p, "rb"); char *s; long n;
  if (!f) return NULL;
  fseek(f, 0, SEEK_END); n = ftell(f); rewind(f);
  if (n < 0 || n > (1L << 30) || !(s = malloc(n + 1))) { fclose(f); return NULL; }
  n = fread(s, 1, n, f); s[n] = 0; fclose(f); return s;
}
static void spit(const char *p, const char *s, size_t n) {
  char t[1100]; FILE *f; snprintf(t, sizeof t, "%s.tmp", p);
  if (!(f = fopen(t, "wb"))) return;
  fwrite(s, 1, n, f); fclose(f); rename(t, p);
}
static void spits(const char *p, const char *s) { spit(p, s, strlen(s)); }
static void mkdirs(const char *p) {
  char t[1100]; char *q; snprintf(t, sizeof t, "%s", p);
  for (q = t + 1; *q; q++) if (*q == '/') { *q = 0; mkdir(t, 0755); *q = '/'; }
  mkdir(t, 0755);
}
static int lk(const char *nd) { char p[1100]; int fd; snprintf(p, sizeof p, "%s/lock", nd); fd = open(p, O_RDWR | O_CREAT, 0644); if (fd >= 0) flock(fd, LOCK_EX); return fd; }
static void ulk(int fd) { if (fd >= 0) close(fd); }
static ll seqnext(const char *nd) {
  char p[1100], v[32]; char *s; ll n;
  snprintf(p, sizeof p, "%s/seq", nd); s = slurp(p); n = s ? atoll(s) + 1 : 1; free(s);
  snprintf(v, sizeof v, "%lld", n); spits(p, v); return n;
}

/* ---- ledger (payments.txt: one tab-separated row per payment) ---- */
typedef struct { char key[80], st[12], kind[12], pre[68], txid[68], note[400]; int in, gone; ll amt, ts, h, skim, exp, fee; } Pay;
typedef struct { Pay *p; int n; } Led;
static ll num(const char *s) { return *s == '-' ? -1 : atoll(s); }
static Led ledload(const char *dir) {
  Led L = {0}; char p[1100], *buf, *cur, *line, *f[14]; int i;
  snprintf(p, sizeof p, "%s/payments.txt", dir);
  if (!(buf = slurp(p))) return L;
  cur = buf;
  while ((line = strsep(&cur, "\n"))) {
    Pay *q;
    for (i = 0; i < 14; i++) f[i] = line ? strsep(&line, "\t") : NULL;
    if (!f[13]) continue;
    L.p = realloc(L.p, (L.n + 1) * sizeof(Pay)); q = &L.p[L.n++]; memset(q, 0, sizeof *q);
    snprintf(q->key, 80, "%s", f[0]); q->in = atoi(f[1]); snprintf(q->st, 12, "%s", f[2]); q->amt = num(f[3]);
    snprintf(q->kind, 12, "%s", f[4]); q->ts = num(f[5]); snprintf(q->pre, 68, "%s", f[6]); snprintf(q->txid, 68, "%s", f[7]);
    q->h = num(f[8]); snprintf(q->note, 400, "%s", f[9]); q->skim = num(f[10]); q->exp = num(f[11]); q->fee = num(f[12]); q->gone = atoi(f[13]);
  }
  free(buf); return L;
}
static void ledsave(const char *dir, Led *L) {
  char p[1100], r[1400]; W w = {0}; int i;
  for (i = 0; i < L->n; i++) {
    Pay *q = &L->p[i]; char *c;
    for (c = q->note; *c; c++) if (*c == '\t' || *c == '\n' || *c == '\r') *c = ' ';
    wb(&w, r, snprintf(r, sizeof r, "%s\t%d\t%s\t%lld\t%s\t%lld\t%s\t%s\t%lld\t%s\t%lld\t%lld\t%lld\t%d\n", q->key, q->in, q->st,
       q->amt, q->kind, q->ts, q->pre, q->txid, q->h, q->note, q->skim, q->exp, q->fee, q->gone));
  }
  snprintf(p, sizeof p, "%s/payments.txt", dir); spit(p, w.p ? (char *)w.p : "", w.n); free(w.p);
}
static Pay *ledadd(Led *L) {
  Pay *q; L->p = realloc(L->p, (L->n + 1) * sizeof(Pay)); q = &L->p[L->n++];
  memset(q, 0, sizeof *q); q->amt = q->h = q->skim = q->exp = q->fee = -1; q->ts = now(); strcpy(q->st, "succeeded");
  return q;
}
static Pay *ledfind(Led *L, const char *key, int in) { int i; for (i = 0; i < L->n; i++) if (!strcmp(L->p[i].key, key) && (in < 0 || L->p[i].in == in)) return &L->p[i]; return NULL; }
static int islight(const Pay *q) { return strcmp(q->kind, "onchain") != 0; }
typedef struct { ll bal, cap, closes; int chan; } LN; /* msat */
static LN lnstate(Led *L) {
  LN s = {0}; int i;
  for (i = 0; i < L->n; i++) {
    Pay *q = &L->p[i]; ll fee = q->fee > 0 ? q->fee : 0;
    if (!islight(q) || strcmp(q->st, "succeeded")) continue;
    if (!strcmp(q->kind, "other")) { s.bal -= q->amt + fee; s.cap = 0; s.chan = 0; s.closes++; }
    else if (q->in) { s.bal += q->amt; s.cap += 2 * (q->amt + (q->skim > 0 ? q->skim : 0)); s.chan = 1; }
    else s.bal -= q->amt + fee;
  }
  return s;
}
static void chanid(const char *node, ll closes, char *o) { char m[100]; uint8_t h[32]; snprintf(m, sizeof m, "chan/%s/%lld", node, closes); sha(m, strlen(m), h); hex(h, 16, o); }

/* ---- events (files in <net>/events/<node id>/, taken in name order) ---- */
static void evq(const char *nd, const char *node, const char *fmt, ...) {
  char d[1100], p[1200], m[700]; va_list a;
  snprintf(d, sizeof d, "%s/events/%s", nd, node); mkdirs(d);
  va_start(a, fmt); vsnprintf(m, sizeof m, fmt, a); va_end(a);
  snprintf(p, sizeof p, "%s/%016lld", d, seqnext(nd)); spits(p, m);
}

/* ---- chain (chain.txt: T txid height time / I txid prev vout / O txid vout address sats) ---- */
typedef struct { char txid[65]; ll h, t; } Tx;
typedef struct { char txid[65], prev[65]; int vout; } In;
typedef struct { char txid[65], addr[100]; int vout, spent; ll sats; } Out;
typedef struct { Tx *t; In *i; Out *o; int nt, ni, no; } Chain;
static Out *outfind(Chain *c, const char *txid, int vout) { int k; for (k = 0; k < c->no; k++) if (c->o[k].vout == vout && !strcmp(c->o[k].txid, txid)) return &c->o[k]; return NULL; }
static Chain chload(const char *nd) {
  Chain c = {0}; char p[1100], *buf, *cur, *l; int k;
  snprintf(p, sizeof p, "%s/chain.txt", nd);
  if (!(buf = slurp(p))) return c;
  cur = buf;
  while ((l = strsep(&cur, "\n"))) {
    if (l[0] == 'T') { c.t = realloc(c.t, (c.nt + 1) * sizeof(Tx)); if (sscanf(l, "T %64s %lld %lld", c.t[c.nt].txid, &c.t[c.nt].h, &c.t[c.nt].t) == 3) c.nt++; }
    if (l[0] == 'I') { c.i = realloc(c.i, (c.ni + 1) * sizeof(In)); if (sscanf(l, "I %64s %64s %d", c.i[c.ni].txid, c.i[c.ni].prev, &c.i[c.ni].vout) == 3) c.ni++; }
    if (l[0] == 'O') { c.o = realloc(c.o, (c.no + 1) * sizeof(Out)); if (sscanf(l, "O %64s %d %99s %lld", c.o[c.no].txid, &c.o[c.no].vout, c.o[c.no].addr, &c.o[c.no].sats) == 4) { c.o[c.no].spent = 0; c.no++; } }
  }
  for (k = 0; k < c.ni; k++) { Out *o = outfind(&c, c.i[k].prev, c.i[k].vout); if (o) o->spent = 1; }
  free(buf); return c;
}
static void chfree(Chain *c) { free(c->t); free(c->i); free(c->o); }
static Tx *txfind(Chain *c, const char *txid) { int k; for (k = 0; k < c->nt; k++) if (!strcmp(c->t[k].txid, txid)) return &c->t[k]; return NULL; }
static ll chadd(const char *nd, Out **in, int nin, char **to, const ll *sats, int nout, char *txid) {
  char p[1100], s[40]; uint8_t h[32]; Sha x; int k; FILE *f; Chain c = chload(nd); ll height = BASE_HEIGHT + c.nt + 1;
  chfree(&c); sha_init(&x); snprintf(s, sizeof s, "tx/%lld", seqnext(nd)); sha_up(&x, s, strlen(s));
  for (k = 0; k < nin; k++) { sha_up(&x, in[k]->txid, 64); sha_up(&x, &in[k]->vout, sizeof(int)); }
  for (k = 0; k < nout; k++) { sha_up(&x, to[k], strlen(to[k])); sha_up(&x, &sats[k], 8); }
  sha_fin(&x, h); hex(h, 32, txid);
  snprintf(p, sizeof p, "%s/chain.txt", nd);
  if (!(f = fopen(p, "a"))) return -1;
  fprintf(f, "T %s %lld %lld\n", txid, height, now());
  for (k = 0; k < nin; k++) fprintf(f, "I %s %s %d\n", txid, in[k]->txid, in[k]->vout);
  for (k = 0; k < nout; k++) fprintf(f, "O %s %d %s %lld\n", txid, k, to[k], sats[k]);
  fclose(f); return height;
}
static int used(Chain *c, const char *a) { int k; for (k = 0; k < c->no; k++) if (!strcmp(c->o[k].addr, a)) return 1; return 0; }
typedef struct { char (*a)[100]; int n, nused, last; } Addrs;
static int inaddrs(Addrs *A, const char *a) { int k; for (k = 0; k < A->n; k++) if (!strcmp(A->a[k], a)) return 1; return 0; }
/* Addresses of one path: every index below min, then on until 20 in a row are unused. */
static void pathscan(Chain *c, const uint8_t *key, int purpose, const Net *n, int min, Addrs *A) {
  int i, gap = 0; A->last = -1;
  for (i = 0; i < min || gap < 20; i++) {
    A->a = realloc(A->a, (A->n + 1) * sizeof *A->a); mkaddr(A->a[A->n], key, purpose, i, n);
    if (used(c, A->a[A->n])) { gap = 0; A->nused++; A->last = i; } else gap++;
    A->n++;
  }
}

/* ---- wallets ---- */
typedef struct { char dir[512], nd[512], words[1024], lane[80]; const Net *net; uint8_t key[32]; char node[67]; } Wal;
static pthread_mutex_t G = PTHREAD_MUTEX_INITIALIZER;
static Wal *OPEN[64];
static char LASTND[512];
static const char *WL[] = {"acorn", "amber", "anchor", "apple", "arrow", "autumn", "badge", "bamboo", "basket", "beacon",
  "birch", "blanket", "bonnet", "bridge", "bronze", "cabin", "candle", "canyon", "carpet", "castle", "cedar", "cherry",
  "cliff", "clover", "cobalt", "comet", "copper", "cotton", "crater", "dawn", "desert", "dolphin", "ember", "falcon",
  "feather", "fern", "forest", "garden", "glacier", "harbor", "hazel", "island", "ivory", "jacket", "jungle", "lantern",
  "lemon", "maple", "meadow", "mirror", "needle", "ocean", "orchid", "pebble", "pepper", "planet", "quartz", "river",
  "saddle", "silver", "timber", "velvet", "willow", "zephyr"};
static void seedkey(const char *norm, const char *pass, uint8_t *key) {
  Sha s; sha_init(&s); sha_up(&s, "pelriren-stub-seed", 18); sha_up(&s, norm, strlen(norm) + 1);
  if (pass) sha_up(&s, pass, strlen(pass));
  sha_fin(&s, key);
}
static int normwords(const char *in, char *o, size_t cap) { /* lowercase, single spaces; returns word count or 0 */
  int n = 0, inw = 0; size_t j = 0; const unsigned char *p;
  for (p = (const unsigned char *)in; *p; p++) {
    if (isspace(*p)) { inw = 0; continue; }
    if (!isalpha(*p)) return 0;
    if (!inw) { if (n++ && j < cap - 1) o[j++] = ' '; inw = 1; }
    if (j < cap - 1) o[j++] = tolower(*p);
  }
  o[j] = 0;
  return (n == 12 || n == 15 || n == 18 || n == 21 || n == 24) ? n : 0;
}
static void netdir(const char *dir, char *o) {
  const char *e = getenv("PELRIREN_STUB_NETWORK_DIR"); char t[512]; char *sl; size_t L;
  if (e && *e) { snprintf(o, 512, "%s", e); return; }
  snprintf(t, sizeof t, "%s", dir); L = strlen(t);
  while (L > 1 && t[L - 1] == '/') t[--L] = 0;
  sl = strrchr(t, '/');
  if (!sl) strcpy(t, "."); else if (sl == t) t[1] = 0; else *sl = 0;
  snprintf(o, 512, "%s/stub-network", t);
}
static ll addrindex(Wal *w, ll set) {
  char p[1100], v[32], *s; ll n;
  snprintf(p, sizeof p, "%s/addr_index", w->dir);
  if (set >= 0) { snprintf(v, sizeof v, "%lld", set); spits(p, v); return set; }
  s = slurp(p); n = s ? atoll(s) : 0; free(s); return n;
}
static void ownaddrs(Wal *w, Chain *c, Addrs *A) {
  ll idx = addrindex(w, -1); memset(A, 0, sizeof *A);
  pathscan(c, w->key, 84, w->net, (int)idx, A);
  if (A->last >= idx) addrindex(w, A->last + 1);
}
static void newaddr(Wal *w, char *o) { ll i = addrindex(w, -1); mkaddr(o, w->key, 84, (int)i, w->net); addrindex(w, i + 1); }
static Wal *wopen(St *st, const char *dir, const char *network, const char *words, const char *pass, const char *lsp) {
  char norm[1024], p[1100], *old; uint8_t h[32]; Wal *w; int i;
  const Net *n = netby(network);
  if (!n) { fail(st, "the wallet doesn't know the network \"%s\"", network ? network : ""); return NULL; }
  if (!normwords(words, norm, sizeof norm)) { fail(st, "those words aren't a recovery phrase \xe2\x80\x94 it takes 12, 15, 18, 21 or 24 words"); return NULL; }
  mkdirs(dir); snprintf(p, sizeof p, "%s/mnemonic.txt", dir);
  if ((old = slurp(p)) && strcmp(old, norm)) { free(old); fail(st, "this wallet folder holds a different wallet's words"); return NULL; }
  free(old); spits(p, norm);
  w = calloc(1, sizeof *w); w->net = n;
  snprintf(w->dir, sizeof w->dir, "%s", dir); snprintf(w->words, sizeof w->words, "%s", norm);
  snprintf(p, sizeof p, "%s/network", dir); spits(p, n->name);
  seedkey(norm, pass, w->key); hmac(w->key, "node", h);
  w->node[0] = '0'; w->node[1] = (h[0] & 1) ? '3' : '2'; hex(h, 32, w->node + 2);
  if (lsp && strlen(lsp) >= 66 && (!lsp[66] || lsp[66] == '@')) snprintf(w->lane, 67, "%.66s", lsp);
  else { sha("lane", 4, h); w->lane[0] = '0'; w->lane[1] = '2'; hex(h, 32, w->lane + 2); }
  netdir(dir, w->nd); mkdirs(w->nd);
  snprintf(p, sizeof p, "%s/nodes", w->nd); mkdirs(p);
  snprintf(p, sizeof p, "%s/nodes/%s", w->nd, w->node); spits(p, w->dir);
  pthread_mutex_lock(&G);
  for (i = 0; i < 64; i++) if (!OPEN[i]) { OPEN[i] = w; break; }
  snprintf(LASTND, sizeof LASTND, "%s", w->nd);
  pthread_mutex_unlock(&G);
  return w;
}
static void mnemonic(int n, char *o) {
  uint8_t r[24]; int i; FILE *f = fopen("/dev/urandom", "rb");
  if (!f || fread(r, 1, n, f) != (size_t)n) { ll t = now() ^ (ll)(intptr_t)o; sha(&t, 8, r); }
  if (f) fclose(f);
  *o = 0;
  for (i = 0; i < n; i++) { if (i) strcat(o, " "); strcat(o, WL[r[i] % (sizeof WL / sizeof *WL)]); }
}

/* ---- invoices and offers: <prefix>[<sats*10>n]1<data>, data = payee(33) hash(32) time(8) expiry(4) memo ---- */
typedef struct { const Net *net; ll amt, ts, exp; char payee[67], hash[65], desc[400]; int expired; } Inv;
static void b32enc(W *w, const uint8_t *b, size_t n) {
  uint32_t acc = 0; int bits = 0; size_t i;
  for (i = 0; i < n; i++) { acc = acc << 8 | b[i]; bits += 8; while (bits >= 5) { bits -= 5; w8(w, B32[(acc >> bits) & 31]); } }
  if (bits) w8(w, B32[(acc << (5 - bits)) & 31]);
}
static int b32dec(const char *s, uint8_t *o, int max) {
  uint32_t acc = 0; int bits = 0, n = 0; const char *c;
  for (; *s; s++) {
    if (!(c = strchr(B32, *s))) return -1;
    acc = acc << 5 | (uint32_t)(c - B32); bits += 5;
    if (bits >= 8) { bits -= 8; if (n < max) o[n++] = acc >> bits; }
  }
  return n;
}
static char *mkinv(const Net *n, ll msat, const char *payee, const char *hash, const char *desc) {
  W w = {0}; uint8_t b[500]; char a[32]; size_t dl = strlen(desc) > 300 ? 300 : strlen(desc);
  wb(&w, n->ln, strlen(n->ln));
  if (msat >= 0) wb(&w, a, sprintf(a, "%lldn", msat / 100));
  w8(&w, '1');
  unhex(payee, b, 33); unhex(hash, b + 33, 32);
  { uint64_t t = now(); int i; for (i = 0; i < 8; i++) b[65 + i] = t >> (56 - 8 * i); for (i = 0; i < 4; i++) b[73 + i] = (uint32_t)EXPIRY >> (24 - 8 * i); }
  memcpy(b + 77, desc, dl); b32enc(&w, b, 77 + dl); w8(&w, 0);
  return (char *)w.p;
}
static int decinv(const char *s, Inv *d) {
  const Net *best = NULL; const char *p, *sep; uint8_t b[600]; int i, n; size_t L = 0;
  memset(d, 0, sizeof *d); d->amt = -1;
  for (i = 0; i < NNETS; i++) {
    size_t l = strlen(NETS[i].ln);
    if (!strncmp(s, NETS[i].ln, l) && (isdigit((unsigned char)s[l]) || s[l] == '1') && l > L) { best = &NETS[i]; L = l; }
  }
  if (!best) return 0;
  p = s + L; sep = strrchr(s, '1');
  if (p < sep) {
    ll v = strtoll(p, (char **)&p, 10);
    switch (*p++) { case 'm': d->amt = v * 100000000LL; break; case 'u': d->amt = v * 100000; break;
      case 'n': d->amt = v * 100; break; case 'p': d->amt = v / 10; break; default: return 0; }
  }
  if (p != sep || (n = b32dec(sep + 1, b, sizeof b - 1)) < 77) return 0;
  d->net = best; hex(b, 33, d->payee); hex(b + 33, 32, d->hash);
  d->ts = (ll)be(b + 65, 8); d->exp = (ll)be(b + 73, 4);
  if (n > 77 + 399) n = 77 + 399;
  memcpy(d->desc, b + 77, n - 77); d->desc[n - 77] = 0;
  d->expired = now() > d->ts + d->exp;
  return 1;
}
static char *mkoffer(const char *payee, const char *desc) {
  W w = {0}; uint8_t b[340]; size_t dl = strlen(desc) > 300 ? 300 : strlen(desc);
  wb(&w, "lno1", 4); unhex(payee, b, 33); memcpy(b + 33, desc, dl); b32enc(&w, b, 33 + dl); w8(&w, 0);
  return (char *)w.p;
}

/* ---- wallet work (callers hold the network lock) ---- */
/* Credits an inbound row with msat, keeping the lane's fee when a channel had to be opened. */
static void settle(const char *nd, const char *node, Led *L, Pay *p, ll msat) {
  LN s = lnstate(L); char id[40];
  if (p->amt < 0) p->skim = (!s.chan || msat > s.cap - s.bal) ? SETUP_FEE * 1000LL : -1;
  p->amt = msat - (p->skim > 0 ? p->skim : 0); p->ts = now(); strcpy(p->st, "succeeded");
  if (!s.chan) { chanid(node, s.closes, id); evq(nd, node, "5\t%s", id); }
  evq(nd, node, "1\t%s\t%lld\t%lld", p->key, p->amt, p->skim);
}
static void refresh(Wal *w) {
  char d[1100], f[1400], *s; DIR *dd; struct dirent *e; Chain c; Addrs A; Led L; int k, m, changed = 0;
  snprintf(d, sizeof d, "%s/faucet", w->nd);
  if ((dd = opendir(d))) {
    while ((e = readdir(dd))) {
      ll sats; if (e->d_name[0] == '.') continue;
      snprintf(f, sizeof f, "%s/%s", d, e->d_name); s = slurp(f); sats = s ? atoll(s) : 0; free(s);
      if (sats > 0 && classify(e->d_name, w->net) == 1) {
        char txid[65], *to = e->d_name; chadd(w->nd, NULL, 0, &to, &sats, 1, txid); unlink(f);
      } else if (strlen(e->d_name) == 64) {
        Pay *p; L = ledload(w->dir);
        if ((p = ledfind(&L, e->d_name, 1)) && !strcmp(p->st, "pending") && (p->amt >= 0 || sats > 0)) {
          settle(w->nd, w->node, &L, p, p->amt >= 0 ? p->amt : sats * 1000); ledsave(w->dir, &L); unlink(f);
        }
        free(L.p);
      }
    }
    closedir(dd);
  }
  c = chload(w->nd); ownaddrs(w, &c, &A); L = ledload(w->dir);
  for (k = 0; k < c.nt; k++) {
    ll delta = 0; Pay *q;
    if (ledfind(&L, c.t[k].txid, -1)) continue;
    for (m = 0; m < c.no; m++) if (!strcmp(c.o[m].txid, c.t[k].txid) && inaddrs(&A, c.o[m].addr)) delta += c.o[m].sats;
    for (m = 0; m < c.ni; m++) if (!strcmp(c.i[m].txid, c.t[k].txid)) { Out *o = outfind(&c, c.i[m].prev, c.i[m].vout); if (o && inaddrs(&A, o->addr)) delta -= o->sats; }
    if (!delta) continue;
    q = ledadd(&L); snprintf(q->key, 80, "%s", c.t[k].txid); strcpy(q->txid, q->key); strcpy(q->kind, "onchain");
    q->in = delta > 0; q->amt = (delta > 0 ? delta : -delta) * 1000; q->ts = c.t[k].t; q->h = c.t[k].h; changed = 1;
    if (delta > 0) evq(w->nd, w->node, "1\t%s\t%lld\t-1", q->key, q->amt);
  }
  if (changed) ledsave(w->dir, &L);
  free(L.p); free(A.a); chfree(&c);
}
static ll onchainbal(Wal *w, Chain *c, Out ***coins, int *nc) {
  Addrs A; ll t = 0; int k; ownaddrs(w, c, &A); if (nc) *nc = 0;
  for (k = 0; k < c->no; k++) if (!c->o[k].spent && inaddrs(&A, c->o[k].addr)) {
    t += c->o[k].sats;
    if (coins) { *coins = realloc(*coins, (*nc + 1) * sizeof **coins); (*coins)[(*nc)++] = &c->o[k]; }
  }
  free(A.a); return t;
}
/* Pays payee over Lightning: an invoice's row when hash is given, else a fresh keysend-like row (offers). */
static void lnpay(Wal *w, St *st, const char *payee, const char *hash, ll msat, const char *kind, const char *note, char *keyout) {
  char p[1100], *pd; Led P, L; Pay *row, *q; LN me, them; ll fee = msat / 1000; int jit;
  if (!strcmp(payee, w->node)) { fail(st, "that is this wallet's own code \xe2\x80\x94 it can't pay itself"); return; }
  snprintf(p, sizeof p, "%s/nodes/%s", w->nd, payee);
  if (!(pd = slurp(p))) { fail(st, "no route to that node \xe2\x80\x94 it isn't on this network"); return; }
  P = ledload(pd); L = ledload(w->dir); me = lnstate(&L); them = lnstate(&P);
  row = hash ? ledfind(&P, hash, 1) : NULL;
  jit = !them.chan || msat > them.cap - them.bal;
  if (hash && !row) fail(st, "that invoice is unknown to its node \xe2\x80\x94 ask for a fresh one");
  else if (row && !strcmp(row->st, "succeeded")) fail(st, "that invoice was already paid");
  else if (row && (strcmp(row->st, "pending") || (row->exp > 0 && now() > row->exp))) fail(st, "that invoice has expired \xe2\x80\x94 ask for a fresh one");
  else if ((!row || row->amt < 0) && jit && msat < MIN_RECEIVE * 1000LL) fail(st, "the receiver can't take less than %d sats until it has a channel", MIN_RECEIVE);
  else if (me.bal < msat + fee) {
    char a[32], b[32]; grp((msat + fee + 999) / 1000, a); grp(me.bal > 0 ? me.bal / 1000 : 0, b);
    fail(st, "not enough funds \xe2\x80\x94 this payment needs %s sats and the wallet can spend %s over Lightning", a, b);
  } else {
    if (!row) {
      char m[200]; uint8_t pre[32], h[32];
      snprintf(m, sizeof m, "pay/%s/%lld", payee, seqnext(w->nd)); hmac(w->key, m, pre); sha(pre, 32, h);
      row = ledadd(&P); row->in = 1; strcpy(row->st, "pending"); snprintf(row->kind, 12, "%s", kind);
      hex(h, 32, row->key); hex(pre, 32, row->pre); snprintf(row->note, 400, "%s", note ? note : "");
    }
    q = ledadd(&L); snprintf(q->key, 80, "%s", row->key); snprintf(q->kind, 12, "%s", kind); strcpy(q->pre, row->pre);
    q->amt = msat; q->fee = fee; snprintf(q->note, 400, "%s", note ? note : "");
    ledsave(w->dir, &L);
    settle(w->nd, payee, &P, row, msat); ledsave(pd, &P);
    evq(w->nd, w->node, "2\t%s\t%lld", q->key, fee); strcpy(keyout, q->key);
  }
  free(P.p); free(L.p); free(pd);
}

/* ---- exported: buffers, contract, checksums, futures ---- */
RB ffi_pelriren_ffi_rustbuffer_alloc(int64_t size, St *st) { RB r = {size, size, malloc(size > 0 ? size : 1)}; (void)st; return r; }
RB ffi_pelriren_ffi_rustbuffer_from_bytes(FB b, St *st) { RB r = ffi_pelriren_ffi_rustbuffer_alloc(b.len, st); if (b.len) memcpy(r.data, b.data, b.len); return r; }
void ffi_pelriren_ffi_rustbuffer_free(RB b, St *st) { (void)st; free(b.data); }
RB ffi_pelriren_ffi_rustbuffer_reserve(RB b, int64_t add, St *st) { (void)st; b.capacity = b.len + add; b.data = realloc(b.data, b.capacity ? b.capacity : 1); return b; }
uint32_t ffi_pelriren_ffi_uniffi_contract_version(void) { return 26; }
#define CK(n, v) uint16_t uniffi_pelriren_ffi_checksum_##n(void) { return v; }
CK(func_amountless_invoice_sentence,32994) CK(func_decode_bolt11,41238) CK(func_generate_mnemonic,42063)
CK(func_internal_fault_sentence,47254) CK(func_invoice_expiry_secs,64649) CK(func_seed_discover,30812)
CK(func_seed_history,56995) CK(func_seed_read_input,36529) CK(func_seed_session_close,50810)
CK(func_seed_sweep,23058) CK(func_seed_sweep_quote,8815) CK(func_start_tor,42743)
CK(func_tor_socks_auth,4604) CK(method_wallet_artemision_token,37905) CK(method_wallet_async_offer,29666)
CK(method_wallet_balances,29993) CK(method_wallet_bolt12_offer,14938) CK(method_wallet_channels,39734)
CK(method_wallet_classify_address,18752) CK(method_wallet_close_channel,11409)
CK(method_wallet_confirm_broadcast,45472) CK(method_wallet_connect_peer,3899)
CK(method_wallet_door_signature,12420) CK(method_wallet_fee_tiers,3283)
CK(method_wallet_is_valid_address,54747) CK(method_wallet_lane_terms,49736) CK(method_wallet_next_event,1345)
CK(method_wallet_node_id,59182) CK(method_wallet_onchain_address,9870)
CK(method_wallet_payment_history,30275) CK(method_wallet_receive_bolt11,55716)
CK(method_wallet_receive_jit_variable,60042) CK(method_wallet_remove_payment,62711)
CK(method_wallet_seed_phrase,17289) CK(method_wallet_send_bolt11,43552) CK(method_wallet_send_bolt12,53014)
CK(method_wallet_send_onchain,33345) CK(method_wallet_set_async_receive_alias,12641)
CK(method_wallet_set_async_server_paths,13492) CK(method_wallet_stop,50129) CK(method_wallet_sync,10047)
CK(method_wallet_tai_worker_keypair,61758) CK(method_wallet_tip_height,31218)
CK(constructor_wallet_open,62610) CK(constructor_wallet_open_with_words,45266)
CK(constructor_wallet_restore,37644) CK(constructor_wallet_start,16828)
CK(constructor_wallet_start_regtest,4752)
/* The core runs no async calls; these futures exist for the contract only and report a panic. */
#define FUT(n, T) \
  void ffi_pelriren_ffi_rust_future_poll_##n(uint64_t h, void *cb, uint64_t d) { (void)h; (void)cb; (void)d; } \
  void ffi_pelriren_ffi_rust_future_cancel_##n(uint64_t h) { (void)h; } \
  void ffi_pelriren_ffi_rust_future_free_##n(uint64_t h) { (void)h; } \
  T ffi_pelriren_ffi_rust_future_complete_##n(uint64_t h, St *st) { T r; (void)h; memset(&r, 0, sizeof r); st->code = 2; return r; }
FUT(u8, uint8_t) FUT(i8, int8_t) FUT(u16, uint16_t) FUT(i16, int16_t) FUT(u32, uint32_t) FUT(i32, int32_t)
FUT(u64, uint64_t) FUT(i64, int64_t) FUT(f32, float) FUT(f64, double) FUT(pointer, void *) FUT(rust_buffer, RB)
void ffi_pelriren_ffi_rust_future_poll_void(uint64_t h, void *cb, uint64_t d) { (void)h; (void)cb; (void)d; }
void ffi_pelriren_ffi_rust_future_cancel_void(uint64_t h) { (void)h; }
void ffi_pelriren_ffi_rust_future_free_void(uint64_t h) { (void)h; }
void ffi_pelriren_ffi_rust_future_complete_void(uint64_t h, St *st) { (void)h; st->code = 2; }

/* ---- exported: constructors and handles ---- */
#define FN(ret, name) ret uniffi_pelriren_ffi_fn_##name
#define NOWAL(ret) if (!w) { fail(st, "no wallet is open"); return ret; }
FN(Wal *, clone_wallet)(Wal *w, St *st) { (void)st; return w; }
FN(void, free_wallet)(Wal *w, St *st) {
  int i; (void)st; pthread_mutex_lock(&G);
  for (i = 0; i < 64; i++) if (OPEN[i] == w) OPEN[i] = NULL;
  pthread_mutex_unlock(&G); free(w);
}
FN(Wal *, constructor_wallet_open_with_words)(RB dir, RB net, RB words, RB pass, RB vss, RB vssa, RB lsp, St *st) {
  char *d = as(dir), *n = as(net), *ws = as(words), *p = aos(pass), *l = aos(lsp); Wal *w;
  free(aos(vss)); free(aos(vssa));
  w = wopen(st, d, n, ws, p, l); free(d); free(n); free(ws); free(p); free(l); return w;
}
FN(Wal *, constructor_wallet_restore)(RB dir, RB net, RB words, St *st) {
  char *d = as(dir), *n = as(net), *ws = as(words); Wal *w = wopen(st, d, n, ws, NULL, NULL);
  free(d); free(n); free(ws); return w;
}
static Wal *openexisting(St *st, const char *d, const char *network, int n) {
  char p[1100], *ws, *nf, fresh[400]; Wal *w;
  snprintf(p, sizeof p, "%s/mnemonic.txt", d); ws = slurp(p);
  snprintf(p, sizeof p, "%s/network", d); nf = slurp(p);
  if (!ws && !n) { free(nf); fail(st, "there is no wallet in that folder"); return NULL; }
  if (!ws) mnemonic(n, fresh);
  w = wopen(st, d, network ? network : nf ? nf : "", ws ? ws : fresh, NULL, NULL);
  free(ws); free(nf); return w;
}
FN(Wal *, constructor_wallet_open)(RB dir, RB net, int8_t tf, St *st) {
  char *d = as(dir), *n = as(net); Wal *w = openexisting(st, d, n, tf ? 24 : 12); free(d); free(n); return w;
}
FN(Wal *, constructor_wallet_start)(RB dir, St *st) { char *d = as(dir); Wal *w = openexisting(st, d, NULL, 0); free(d); return w; }
FN(Wal *, constructor_wallet_start_regtest)(RB dir, St *st) { char *d = as(dir); Wal *w = openexisting(st, d, "regtest", 12); free(d); return w; }

/* ---- exported: wallet methods ---- */
FN(RB, method_wallet_artemision_token)(Wal *w, St *st) { W b = {0}; (void)w; (void)st; w8(&b, 0); return wdone(&b); }
FN(RB, method_wallet_bolt12_offer)(Wal *w, RB desc, St *st) {
  char *d, *o; RB r; NOWAL(RB0) d = as(desc); o = mkoffer(w->node, d); r = rbs(o); free(o); free(d); return r;
}
FN(RB, method_wallet_async_offer)(Wal *w, St *st) { W b = {0}; return uniffi_pelriren_ffi_fn_method_wallet_bolt12_offer(w, wdone(&b), st); }
FN(RB, method_wallet_balances)(Wal *w, St *st) {
  W b = {0}; Chain c; Led L; LN s; ll oc; int fd; NOWAL(RB0)
  fd = lk(w->nd); refresh(w); c = chload(w->nd); oc = onchainbal(w, &c, NULL, NULL); L = ledload(w->dir); s = lnstate(&L); ulk(fd);
  w64(&b, oc); w64(&b, oc); w64(&b, s.bal / 1000); w32(&b, s.chan); w64(&b, s.chan && s.cap > s.bal ? s.cap - s.bal : 0);
  chfree(&c); free(L.p); return wdone(&b);
}
FN(RB, method_wallet_channels)(Wal *w, St *st) {
  W b = {0}; Led L; LN s; char id[40]; int fd; NOWAL(RB0)
  fd = lk(w->nd); refresh(w); L = ledload(w->dir); s = lnstate(&L); ulk(fd);
  w32(&b, s.chan);
  if (s.chan) {
    chanid(w->node, s.closes, id); wstr(&b, id); wstr(&b, w->lane); w64(&b, s.cap / 1000); w64(&b, s.bal);
    w64(&b, s.cap > s.bal ? s.cap - s.bal : 0); w8(&b, 1); w8(&b, 1); w32(&b, 0); w32(&b, 0);
  }
  free(L.p); return wdone(&b);
}
FN(RB, method_wallet_classify_address)(Wal *w, RB addr, St *st) {
  char *a = as(addr); W b = {0}; (void)st; w32(&b, w ? classify(a, w->net) : 3); free(a); return wdone(&b);
}
FN(int8_t, method_wallet_is_valid_address)(Wal *w, RB addr, St *st) { char *a = as(addr); int v = w && classify(a, w->net) == 1; (void)st; free(a); return v; }
FN(void, method_wallet_close_channel)(Wal *w, RB uid, RB peer, int8_t force, St *st) {
  char *u, *pe, id[40], to[100], txid[65]; Led L; LN s; int fd; NOWAL()
  u = as(uid); pe = as(peer);
  fd = lk(w->nd); refresh(w); L = ledload(w->dir); s = lnstate(&L); chanid(w->node, s.closes, id);
  if (!s.chan || strcmp(u, id)) fail(st, "no channel with that id");
  else {
    ll fee = (ll)RATE_NORMAL * 150, sats = s.bal / 1000 - fee; Pay *q; char *t = to;
    newaddr(w, to); q = ledadd(&L);
    if (sats > 0) { q->h = chadd(w->nd, NULL, 0, &t, &sats, 1, txid); strcpy(q->txid, txid); strcpy(q->key, txid); }
    else snprintf(q->key, 80, "close-%s", id);
    strcpy(q->kind, "other"); q->amt = sats > 0 ? sats * 1000 : 0; q->fee = s.bal - q->amt; ledsave(w->dir, &L);
    evq(w->nd, w->node, "6\t%s\t%s", id, force ? "force-closed by this wallet" : "closed by this wallet");
  }
  ulk(fd); free(L.p); free(u); free(pe);
}
FN(int8_t, method_wallet_confirm_broadcast)(Wal *w, RB txid, St *st) {
  char *t; Chain c; int fd, r; NOWAL(0)
  t = as(txid);
  fd = lk(w->nd); c = chload(w->nd); ulk(fd); r = txfind(&c, t) != NULL; chfree(&c); free(t); return r;
}
FN(void, method_wallet_connect_peer)(Wal *w, RB node, RB addr, St *st) {
  char *n, *a; uint8_t b[33]; NOWAL()
  n = as(node); a = as(addr);
  if (!unhex(n, b, 33)) fail(st, "that isn't a node id");
  free(n); free(a);
}
FN(RB, method_wallet_door_signature)(Wal *w, RB door, RB extra, uint64_t ts, St *st) {
  char *d = as(door), *e = as(extra), *m, sig[65]; uint8_t k[32], h[32]; size_t L; (void)st;
  if (!w) { free(d); free(e); return rbs(""); }
  L = strlen(d) + strlen(e) + 200; m = malloc(L);
  snprintf(m, L, "pelriren-door:v1:%s:%s:%s:%llu", d, w->node, e, (unsigned long long)ts);
  hmac(w->key, "door", k); hmac(k, m, h); hex(h, 32, sig); free(m); free(d); free(e); return rbs(sig);
}
FN(RB, method_wallet_fee_tiers)(Wal *w, St *st) { W b = {0}; (void)w; (void)st; w64(&b, RATE_RELAXED); w64(&b, RATE_NORMAL); w64(&b, RATE_PRIORITY); w8(&b, 0); return wdone(&b); }
FN(RB, method_wallet_lane_terms)(Wal *w, St *st) { W b = {0}; NOWAL(RB0) w64(&b, MIN_RECEIVE); w64(&b, SETUP_FEE); return wdone(&b); }
FN(RB, method_wallet_next_event)(Wal *w, uint64_t timeout, St *st) {
  char d[1100], f[1400], best[300], *s; const char *fl[4]; W b = {0}; ll waited = 0; (void)st;
  if (!w) { w8(&b, 0); return wdone(&b); }
  snprintf(d, sizeof d, "%s/events/%s", w->nd, w->node);
  for (;;) {
    DIR *dd; struct dirent *e; int fd = lk(w->nd), i; refresh(w); best[0] = 0;
    if ((dd = opendir(d))) {
      while ((e = readdir(dd))) if (e->d_name[0] != '.' && !strstr(e->d_name, ".tmp") && (!best[0] || strcmp(e->d_name, best) < 0)) snprintf(best, sizeof best, "%s", e->d_name);
      closedir(dd);
    }
    s = NULL;
    if (best[0]) { snprintf(f, sizeof f, "%s/%s", d, best); s = slurp(f); unlink(f); }
    ulk(fd);
    if (s) {
      char *cur = s; int tag;
      for (i = 0; i < 4; i++) fl[i] = cur ? strsep(&cur, "\t") : "-";
      tag = atoi(fl[0]);
      if (tag == 1 || tag == 2 || tag == 5 || tag == 6) {
        w8(&b, 1); w32(&b, tag); wstr(&b, fl[1]);
        if (tag == 1) { w64(&b, atoll(fl[2])); wo64(&b, num(fl[3])); }
        if (tag == 2) wo64(&b, num(fl[2]));
        if (tag == 6) wstr(&b, fl[2]);
        free(s); return wdone(&b);
      }
      free(s); continue;
    }
    if (waited >= (ll)timeout) break;
    usleep(25000); waited += 25;
  }
  w8(&b, 0); return wdone(&b);
}
FN(RB, method_wallet_node_id)(Wal *w, St *st) { (void)st; return rbs(w ? w->node : ""); }
FN(RB, method_wallet_onchain_address)(Wal *w, St *st) {
  char a[100]; int fd; NOWAL(RB0) fd = lk(w->nd); refresh(w); newaddr(w, a); ulk(fd); return rbs(a);
}
FN(RB, method_wallet_payment_history)(Wal *w, St *st) {
  W b = {0}; Led L; int fd, i, n = 0; NOWAL(RB0)
  fd = lk(w->nd); refresh(w); L = ledload(w->dir); ulk(fd);
  for (i = 0; i < L.n; i++) n += !L.p[i].gone;
  w32(&b, n);
  for (i = 0; i < L.n; i++) {
    Pay *q = &L.p[i]; if (q->gone) continue;
    wstr(&b, q->key); w8(&b, q->in);
    wstr(&b, !strcmp(q->st, "pending") && q->exp > 0 && now() > q->exp ? "expired" : q->st);
    wo64(&b, q->amt); wstr(&b, q->kind); w64(&b, q->ts); wostr(&b, q->pre); wostr(&b, q->txid);
    wo32(&b, q->h); wostr(&b, q->note); wo64(&b, q->skim);
  }
  free(L.p); return wdone(&b);
}
static char *receive(Wal *w, ll msat, const char *memo, ll *jit, St *st) {
  char *inv = NULL, m[100]; uint8_t pre[32], h[32]; Led L; LN s; Pay *q; int fd = lk(w->nd);
  refresh(w); L = ledload(w->dir); s = lnstate(&L); *jit = -1;
  if (msat >= 0 && (!s.chan || msat > s.cap - s.bal)) *jit = SETUP_FEE * 1000LL;
  if (*jit > 0 && msat < MIN_RECEIVE * 1000LL) fail(st, "ask for at least %d sats \xe2\x80\x94 the lane takes %d sats to open a channel", MIN_RECEIVE, SETUP_FEE);
  else {
    snprintf(m, sizeof m, "preimage/%lld", seqnext(w->nd)); hmac(w->key, m, pre); sha(pre, 32, h);
    q = ledadd(&L); q->in = 1; strcpy(q->st, "pending"); strcpy(q->kind, "bolt11"); hex(h, 32, q->key); hex(pre, 32, q->pre);
    q->amt = msat; q->skim = *jit; q->exp = now() + EXPIRY; ledsave(w->dir, &L);
    inv = mkinv(w->net, msat, w->node, q->key, memo);
  }
  ulk(fd); free(L.p); return inv;
}
FN(RB, method_wallet_receive_bolt11)(Wal *w, uint64_t sats, RB memo, St *st) {
  char *m, *inv; ll jit; W b = {0}; NOWAL(RB0)
  m = as(memo);
  inv = receive(w, (ll)sats * 1000, m, &jit, st); free(m);
  if (!inv) return RB0;
  wstr(&b, inv); wo64(&b, jit); free(inv); return wdone(&b);
}
FN(RB, method_wallet_receive_jit_variable)(Wal *w, St *st) {
  char *inv; ll jit; RB r; NOWAL(RB0) inv = receive(w, -1, "", &jit, st);
  if (!inv) return RB0;
  r = rbs(inv); free(inv); return r;
}
FN(void, method_wallet_remove_payment)(Wal *w, RB key, St *st) {
  char *k; Led L; Pay *q; int fd; NOWAL()
  k = as(key);
  fd = lk(w->nd); L = ledload(w->dir);
  if ((q = ledfind(&L, k, -1))) { q->gone = 1; ledsave(w->dir, &L); }
  ulk(fd); free(L.p); free(k);
}
FN(RB, method_wallet_seed_phrase)(Wal *w, St *st) { NOWAL(RB0) return rbs(w->words); }
FN(RB, method_wallet_send_bolt11)(Wal *w, RB invoice, St *st) {
  char *s, key[80] = ""; Inv d; int fd; NOWAL(RB0)
  s = as(invoice);
  if (!decinv(s, &d)) fail(st, "that doesn't read as a lightning invoice");
  else if (strcmp(d.net->ln, w->net->ln)) fail(st, "that invoice is for a different network");
  else if (d.amt < 0) fail(st, "%s", AMOUNTLESS);
  else if (d.expired) fail(st, "that invoice has expired \xe2\x80\x94 ask for a fresh one");
  else { fd = lk(w->nd); refresh(w); lnpay(w, st, d.payee, d.hash, d.amt, "bolt11", NULL, key); ulk(fd); }
  free(s); return st->code ? RB0 : rbs(key);
}
FN(RB, method_wallet_send_bolt12)(Wal *w, RB offer, uint64_t sats, RB note, St *st) {
  char *o, *n, key[80] = "", payee[67]; uint8_t b[340]; int fd; NOWAL(RB0)
  o = as(offer); n = aos(note);
  if (strncmp(o, "lno1", 4) || b32dec(o + 4, b, sizeof b) < 33) fail(st, "that doesn't read as an offer");
  else if (!sats) fail(st, "enter an amount to send");
  else { hex(b, 33, payee); fd = lk(w->nd); refresh(w); lnpay(w, st, payee, NULL, (ll)sats * 1000, "bolt12", n, key); ulk(fd); }
  free(o); free(n); return st->code ? RB0 : rbs(key);
}
static int bysats(const void *a, const void *b) { ll x = (*(Out *const *)a)->sats, y = (*(Out *const *)b)->sats; return x < y ? 1 : x > y ? -1 : 0; }
FN(RB, method_wallet_send_onchain)(Wal *w, RB addr, uint64_t sats, RB rate, St *st) {
  char *a, txid[65] = "", change[100], *to[2]; ll r, have, tot = 0, fee = 0, outs[2]; Out **coins = NULL;
  int nc = 0, n = 0, v, fd; Chain c; NOWAL(RB0)
  a = as(addr); r = ao64(rate);
  if (r <= 0) r = RATE_NORMAL;
  if ((v = classify(a, w->net)) != 1) { fail(st, v == 2 ? "that address is for a different network" : "that doesn't read as an address"); free(a); return RB0; }
  if (!sats || (ll)sats < DUST) { fail(st, "that amount is too small for the network to carry"); free(a); return RB0; }
  fd = lk(w->nd); refresh(w); c = chload(w->nd); have = onchainbal(w, &c, &coins, &nc);
  qsort(coins, nc, sizeof *coins, bysats);
  while (n < nc) { tot += coins[n++]->sats; fee = r * (11 + 68 * n + 62); if (tot >= (ll)sats + fee) break; }
  if (!n || tot < (ll)sats + fee) {
    char x[32], y[32]; grp((ll)sats + fee, x); grp(have, y);
    fail(st, "not enough funds \xe2\x80\x94 this send needs %s sats with its fee and the wallet holds %s on-chain", x, y);
  } else {
    Led L = ledload(w->dir); Pay *q; int no = 1; ll h;
    to[0] = a; outs[0] = sats;
    if (tot - (ll)sats - fee >= DUST) { newaddr(w, change); to[1] = change; outs[1] = tot - sats - fee; no = 2; } else fee = tot - sats;
    h = chadd(w->nd, coins, n, to, outs, no, txid);
    q = ledadd(&L); strcpy(q->key, txid); strcpy(q->txid, txid); strcpy(q->kind, "onchain"); q->amt = (ll)sats * 1000; q->h = h; q->fee = fee * 1000;
    ledsave(w->dir, &L); free(L.p); evq(w->nd, w->node, "2\t%s\t%lld", txid, fee * 1000);
  }
  ulk(fd); chfree(&c); free(coins); free(a); return st->code ? RB0 : rbs(txid);
}
FN(void, method_wallet_set_async_receive_alias)(Wal *w, uint64_t scid, St *st) {
  char p[1100], v[32]; NOWAL() snprintf(p, sizeof p, "%s/async_alias", w->dir); snprintf(v, sizeof v, "%llu", (unsigned long long)scid); spits(p, v);
}
FN(void, method_wallet_set_async_server_paths)(Wal *w, RB blob, St *st) {
  char p[1100]; NOWAL()
  snprintf(p, sizeof p, "%s/async_paths", w->dir); if (blob.len >= 4) spit(p, (char *)blob.data + 4, blob.len - 4); free(blob.data);
}
FN(void, method_wallet_stop)(Wal *w, St *st) { (void)w; (void)st; }
FN(void, method_wallet_sync)(Wal *w, St *st) { int fd; NOWAL() fd = lk(w->nd); refresh(w); ulk(fd); }
FN(RB, method_wallet_tai_worker_keypair)(Wal *w, St *st) {
  uint8_t s[32], p[32]; char hs[65], hp[65]; W b = {0}; NOWAL(RB0)
  hmac(w->key, "tai-worker/nip06-v1", s); sha(s, 32, p); hex(s, 32, hs); hex(p, 32, hp);
  wstr(&b, hs); wstr(&b, hp); wstr(&b, "nip06-v1"); return wdone(&b);
}
FN(RB, method_wallet_tip_height)(Wal *w, St *st) {
  W b = {0}; Chain c; int fd; (void)st;
  if (!w) { w8(&b, 0); return wdone(&b); }
  fd = lk(w->nd); c = chload(w->nd); ulk(fd); wo32(&b, BASE_HEIGHT + c.nt); chfree(&c); return wdone(&b);
}

/* ---- exported: free functions ---- */
FN(RB, func_amountless_invoice_sentence)(St *st) { (void)st; return rbs(AMOUNTLESS); }
FN(RB, func_internal_fault_sentence)(St *st) { (void)st; return rbs("something went wrong inside the wallet \xe2\x80\x94 try again"); }
FN(uint64_t, func_invoice_expiry_secs)(St *st) { (void)st; return EXPIRY; }
FN(RB, func_decode_bolt11)(RB invoice, St *st) {
  char *s = as(invoice); Inv d; W b = {0};
  if (!decinv(s, &d)) { free(s); fail(st, "that doesn't read as a lightning invoice"); return RB0; }
  wstr(&b, d.hash); wo64(&b, d.amt); wstr(&b, d.payee); wstr(&b, d.desc); w8(&b, d.expired); free(s); return wdone(&b);
}
FN(RB, func_generate_mnemonic)(int8_t tf, St *st) { char o[400]; (void)st; mnemonic(tf ? 24 : 12, o); return rbs(o); }
FN(uint16_t, func_start_tor)(RB dir, St *st) { free(dir.data); fail(st, "Tor can't start here \xe2\x80\x94 there is no Tor network to join"); return 0; }
FN(RB, func_tor_socks_auth)(St *st) { W b = {0}; (void)st; w8(&b, 0); return wdone(&b); }

/* ---- seed tools ---- */
typedef struct { uint64_t id; uint8_t key[32]; const Net *net; int own; char nd[512]; } Sess;
static Sess SS[32];
static uint64_t SSN;
static const int PURPOSES[4] = {44, 49, 84, 86};
static const char *KINDS[4] = {"legacy", "wrapped-segwit", "native-segwit", "taproot"};
static Sess *sess(uint64_t id, St *st) {
  int i; for (i = 0; i < 32; i++) if (SS[i].id && SS[i].id == id) return &SS[i];
  fail(st, "that discovery session has ended \xe2\x80\x94 scan again for fresh numbers"); return NULL;
}
FN(RB, func_seed_read_input)(RB input, St *st) {
  char *s = as(input), *t = s, norm[1024]; W b = {0}; size_t L; int n, hexs = 1; size_t i;
  while (isspace((unsigned char)*t)) t++;
  L = strlen(t); while (L && isspace((unsigned char)t[L - 1])) t[--L] = 0;
  for (i = 0; i < L; i++) if (!isxdigit((unsigned char)t[i])) hexs = 0;
  if (!L) fail(st, "nothing to read");
  else if ((n = normwords(t, norm, sizeof norm))) { w32(&b, 1); wstr(&b, "words"); w8(&b, 1); wo64(&b, -1); wo64(&b, -1); wo32(&b, n); }
  else if (!strncmp(t, "xprv", 4) || !strncmp(t, "tprv", 4)) { w32(&b, 1); wstr(&b, "xprv"); w8(&b, 0); w8(&b, 1); w8(&b, t[0] == 'x'); w8(&b, 0); w8(&b, 0); }
  else if ((L == 51 || L == 52) && strchr("5KL", t[0])) { w32(&b, 1); wstr(&b, "wif"); w8(&b, 0); w8(&b, 1); w8(&b, 1); w8(&b, 1); w8(&b, L == 52); w8(&b, 0); }
  else if (hexs && L == 64) { w32(&b, 2); wstr(&b, "hex-entropy"); w8(&b, 0); w8(&b, 0); w8(&b, 0); wo32(&b, 24); wstr(&b, "hex-key"); w8(&b, 0); w8(&b, 0); w8(&b, 0); w8(&b, 0); }
  else if (hexs && L == 128) { w32(&b, 1); wstr(&b, "hex-seed"); w8(&b, 0); w8(&b, 0); w8(&b, 0); w8(&b, 0); }
  else fail(st, "that doesn't read as recovery words, an extended key (xprv), a WIF key, or raw hex");
  free(s); if (st->code) { free(b.p); return RB0; } return wdone(&b);
}
FN(RB, func_seed_discover)(RB network, RB input, RB tag, RB pass, RB host, St *st) {
  char *nw = as(network), *in = as(input), *tg = as(tag), *pw = aos(pass), norm[1024], nd[512]; const Net *n = netby(nw);
  W b = {0}; Sess *s = NULL; Chain c; int i, k, m, fd;
  free(aos(host)); pthread_mutex_lock(&G); snprintf(nd, sizeof nd, "%s", LASTND[0] || !getenv("PELRIREN_STUB_NETWORK_DIR") ? LASTND : getenv("PELRIREN_STUB_NETWORK_DIR"));
  if (!n) fail(st, "the wallet doesn't know the network \"%s\"", nw);
  else if (!*nd) fail(st, "no chain to look at \xe2\x80\x94 open a wallet first");
  else if (!strcmp(tg, "words") && !normwords(in, norm, sizeof norm)) fail(st, "those words aren't a recovery phrase");
  else {
    for (i = 0; i < 32 && SS[i].id; i++) {}
    s = &SS[i < 32 ? i : (int)(SSN % 32)]; memset(s, 0, sizeof *s); s->id = ++SSN; s->net = n; snprintf(s->nd, 512, "%s", nd);
    if (!strcmp(tg, "words")) seedkey(norm, pw, s->key);
    else { char *t = in; while (isspace((unsigned char)*t)) t++; for (k = strlen(t); k && isspace((unsigned char)t[k - 1]); ) t[--k] = 0; seedkey(t, pw, s->key); }
    for (i = 0; i < 64; i++) if (OPEN[i] && !memcmp(OPEN[i]->key, s->key, 32)) s->own = 1;
  }
  pthread_mutex_unlock(&G);
  if (s) {
    char d[1100], f[1400], *x; DIR *dd; struct dirent *e;
    fd = lk(nd); snprintf(d, sizeof d, "%s/faucet", nd);
    if ((dd = opendir(d))) {
      while ((e = readdir(dd))) {
        ll sats; char txid[65], *to = e->d_name;
        if (e->d_name[0] == '.') continue;
        snprintf(f, sizeof f, "%s/%s", d, e->d_name); x = slurp(f); sats = x ? atoll(x) : 0; free(x);
        if (sats > 0 && classify(e->d_name, n) == 1) { chadd(nd, NULL, 0, &to, &sats, 1, txid); unlink(f); }
      }
      closedir(dd);
    }
    c = chload(nd); ulk(fd);
    w64(&b, s->id); w32(&b, 4);
    for (i = 0; i < 4; i++) {
      Addrs A = {0}; ll bal = 0; int txs = 0;
      pathscan(&c, s->key, PURPOSES[i], n, 0, &A);
      for (m = 0; m < c.no; m++) if (!c.o[m].spent && inaddrs(&A, c.o[m].addr)) bal += c.o[m].sats;
      for (k = 0; k < c.nt; k++) {
        int hit = 0;
        for (m = 0; m < c.no && !hit; m++) hit = !strcmp(c.o[m].txid, c.t[k].txid) && inaddrs(&A, c.o[m].addr);
        for (m = 0; m < c.ni && !hit; m++) { Out *o = outfind(&c, c.i[m].prev, c.i[m].vout); hit = !strcmp(c.i[m].txid, c.t[k].txid) && o && inaddrs(&A, o->addr); }
        txs += hit;
      }
      w32(&b, PURPOSES[i]); w32(&b, 0); wstr(&b, KINDS[i]); w32(&b, A.nused); w64(&b, bal); w32(&b, txs);
      wstr(&b, A.a[0]); w64(&b, 0); w8(&b, s->own && PURPOSES[i] == 84);
      free(A.a);
    }
    chfree(&c);
  }
  free(nw); free(in); free(tg); free(pw); return s ? wdone(&b) : RB0;
}
static Addrs seedaddrs(Sess *s, Chain *c, int foreign) {
  Addrs A = {0}; int i;
  for (i = 0; i < 4; i++) if (!(foreign && s->own && PURPOSES[i] == 84)) pathscan(c, s->key, PURPOSES[i], s->net, 0, &A);
  return A;
}
FN(RB, func_seed_history)(uint64_t id, St *st) {
  W b = {0}; Sess *s; Chain c; Addrs A; int k, m, n = 0, fd;
  pthread_mutex_lock(&G); s = sess(id, st); pthread_mutex_unlock(&G);
  if (!s) return RB0;
  fd = lk(s->nd); c = chload(s->nd); ulk(fd); A = seedaddrs(s, &c, 0); w32(&b, 0);
  for (k = 0; k < c.nt; k++) {
    ll d = 0; int hit = 0;
    for (m = 0; m < c.no; m++) if (!strcmp(c.o[m].txid, c.t[k].txid) && inaddrs(&A, c.o[m].addr)) { d += c.o[m].sats; hit = 1; }
    for (m = 0; m < c.ni; m++) if (!strcmp(c.i[m].txid, c.t[k].txid)) { Out *o = outfind(&c, c.i[m].prev, c.i[m].vout); if (o && inaddrs(&A, o->addr)) { d -= o->sats; hit = 1; } }
    if (!hit) continue;
    wstr(&b, c.t[k].txid); wo32(&b, c.t[k].h); wo64(&b, c.t[k].t); w64(&b, d); n++;
  }
  b.p[0] = n >> 24; b.p[1] = n >> 16; b.p[2] = n >> 8; b.p[3] = n;
  free(A.a); chfree(&c); return wdone(&b);
}
typedef struct { int n; ll total, fee, net; char refusal[300]; Out **coins; } Quote;
static Quote quote(Sess *s, Chain *c, ll rate) {
  Quote q = {0}; Addrs A = seedaddrs(s, c, 1); int m;
  for (m = 0; m < c->no; m++) if (!c->o[m].spent && inaddrs(&A, c->o[m].addr)) {
    q.coins = realloc(q.coins, (q.n + 1) * sizeof *q.coins); q.coins[q.n++] = &c->o[m]; q.total += c->o[m].sats;
  }
  q.fee = q.n ? rate * (q.n * 68 + 58) : 0; if (q.fee > q.total) q.fee = q.total;
  q.net = q.total - q.fee;
  if (!q.n) strcpy(q.refusal, "nothing to sweep \xe2\x80\x94 no coins were found");
  else if (q.net < DUST) {
    char f[32], n[32]; grp(q.fee, f); grp(q.net, n);
    snprintf(q.refusal, sizeof q.refusal, "after the %s sat mining fee, %s sats would remain \xe2\x80\x94 too small for the network to carry", f, n);
  }
  free(A.a); return q;
}
static Sess *sweepstart(uint64_t id, const char *to, St *st) {
  Sess *s; int v;
  pthread_mutex_lock(&G); s = sess(id, st); pthread_mutex_unlock(&G);
  if (s && (v = classify(to, s->net)) != 1) {
    fail(st, v == 2 ? "that destination is an address for a different network" : "that destination doesn't read as an address"); return NULL;
  }
  return s;
}
FN(RB, func_seed_sweep_quote)(uint64_t id, RB toaddr, uint64_t rate, St *st) {
  char *to = as(toaddr); W b = {0}; Sess *s = sweepstart(id, to, st); Chain c; Quote q; int fd;
  free(to); if (!s) return RB0;
  fd = lk(s->nd); c = chload(s->nd); ulk(fd); q = quote(s, &c, rate);
  w32(&b, q.n); w64(&b, q.total); w64(&b, q.fee); w64(&b, q.net); w32(&b, 0); w64(&b, 0); wostr(&b, q.refusal);
  free(q.coins); chfree(&c); return wdone(&b);
}
FN(RB, func_seed_sweep)(uint64_t id, RB toaddr, uint64_t rate, uint64_t qt, uint64_t qf, St *st) {
  char *to = as(toaddr), txid[65]; W b = {0}; Sess *s = sweepstart(id, to, st); Chain c; Quote q; int fd;
  if (!s) { free(to); return RB0; }
  fd = lk(s->nd); c = chload(s->nd); q = quote(s, &c, rate);
  if (q.total != (ll)qt || q.fee != (ll)qf) fail(st, "the chain moved since that quote \xe2\x80\x94 nothing was signed. Ask for a fresh quote and confirm the new numbers.");
  else if (q.refusal[0]) fail(st, "%s", q.refusal);
  else { chadd(s->nd, q.coins, q.n, &to, &q.net, 1, txid); wstr(&b, txid); w64(&b, q.fee); w64(&b, q.net); }
  ulk(fd); free(q.coins); chfree(&c); free(to); return st->code ? RB0 : wdone(&b);
}
FN(void, func_seed_session_close)(uint64_t id, St *st) {
  int i; (void)st; pthread_mutex_lock(&G);
  for (i = 0; i < 32; i++) if (SS[i].id == id) SS[i].id = 0;
  pthread_mutex_unlock(&G);
}
