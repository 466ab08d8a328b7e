/*
 * Stand-in for libdoctorcore, the native diagnosis core that com.baidu.doctor.DoctorManager
 * loads: the maker's library is served nowhere, so this is own code for its native methods.
 * Every request returns a new id at once and does real work on a worker thread: file-system
 * figures, a DNS query over UDP, HTTP through libcurl, a small UDP protocol to the P2P server
 * (stubs/java/com/baidu/doctor/standin/P2PServer.java). Each result goes back as JSON built
 * with cJSON to DoctorManager's static on_<kind>_response_callback, one result at a time.
 * Settings: DOCTOR_DNS_SERVER=ip:port replaces the DNS server that a lookup asks,
 * DOCTOR_P2P_SERVER=host:port names the P2P server, and libcurl's http_proxy and no_proxy
 * apply while no proxy is set.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <curl/curl.h>
#include <cjson/cJSON.h>
#include <arpa/inet.h>
#include <errno.h>
#include <ftw.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/time.h>
#include <sys/utsname.h>
#include <unistd.h>

#define SDK_VERSION "doctorcore-standin 1.0"
#define LOG_NAME "doctorcore.log"
#define RANGE "0-65535"
#define MAX_BODY (1 << 20)

enum { BASE, CACHE, NSLOOKUP, SEND, GETCHECK, RANGECHECK, P2P };
static const char *KIND[] = { "get_base_info", "get_cache_info", "get_nslookup",
    "send_http_request", "http_get_check", "http_range_check", "get_p2p_lookup" };

typedef struct core {
    int id;
    jweak self;
    cJSON *info;                /* what GetBaseInfo reports */
    int proxy_type, proxy_port;
    char *proxy_ip, *proxy_userpwd;
    char *log_dir;              /* NULL while no log is kept */
    struct core *next;
} core_t;

typedef struct {
    int kind, core, request, n;
    char *task, *a, *b;
    int proxy_type, proxy_port;
    char *proxy_ip, *proxy_userpwd;
    cJSON *out;
    jobject caller;             /* the thread that asked, NULL when it asked from within a result */
    char *frame;                /* "class.method" of the frame that called DoctorManager */
} job_t;

typedef struct { char *p; size_t n, cap, total; } buf_t;

static JavaVM *vm;
static jclass manager;
static core_t *cores;
static int last_core, last_request, last_task;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;    /* cores and counters */
static pthread_mutex_t deliver = PTHREAD_MUTEX_INITIALIZER; /* one result at a time */
static __thread int delivering;                             /* this thread is handing a result to Java */
static jclass thread_class;
static jmethodID current_thread, get_stack_trace, get_state, ordinal, class_name, method_name;

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

static char *dup_utf(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void add_entry(cJSON *array, const char *key, const char *value) {
    cJSON *e = cJSON_CreateObject();
    cJSON_AddStringToObject(e, key, value);
    cJSON_AddItemToArray(array, e);
}

/* The core of this manager; the caller holds lock. */
static core_t *core_of(JNIEnv *env, jobject thiz) {
    for (core_t *c = cores; c; c = c->next)
        if ((*env)->IsSameObject(env, c->self, thiz)) return c;
    return NULL;
}

/* Sends a datagram on a connected socket and waits up to ms for the answer. */
static int udp_ask(int fd, const void *msg, size_t len, char *reply, int cap, int ms) {
    if (send(fd, msg, len, 0) < 0) return -1;
    struct pollfd p = { fd, POLLIN, 0 };
    if (poll(&p, 1, ms) <= 0) {
        errno = ETIMEDOUT;
        return -1;
    }
    int n = recv(fd, reply, cap - 1, 0);
    if (n >= 0) reply[n] = 0;
    return n;
}

/* ---- cache folder ---- */

static __thread long long used_bytes;

static int add_size(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    if (flag == FTW_F) used_bytes += st->st_size;
    return 0;
}

static int cache_info(job_t *j) {
    const char *dir = j->a;
    struct stat st;
    char attr[64];
    int err;
    used_bytes = 0;
    if (stat(dir, &st) != 0) {
        err = errno;
        strcpy(attr, "missing");
    } else if (!S_ISDIR(st.st_mode)) {
        err = ENOTDIR;
        strcpy(attr, "not a folder");
    } else {
        int r = access(dir, R_OK) == 0 ? 0 : errno;
        int w = access(dir, W_OK) == 0 ? 0 : errno;
        err = r ? r : w;
        snprintf(attr, sizeof attr, "folder, %s, %s", r ? "unreadable" : "readable",
                 w ? "unwritable" : "writable");
        nftw(dir, add_size, 16, FTW_PHYS);
    }
    /* a missing folder: the free space of the file system it would be made on */
    char fs[4096];
    struct statvfs v;
    memset(&v, 0, sizeof v);
    snprintf(fs, sizeof fs, "%s", dir);
    while (statvfs(*fs ? fs : "/", &v) != 0 && *fs) {
        char *slash = strrchr(fs, '/');
        if (slash) *slash = 0; else *fs = 0;
    }
    cJSON_AddStringToObject(j->out, "cache_dir", dir);
    cJSON_AddNumberToObject(j->out, "allow_cache_size", j->n);
    cJSON_AddStringToObject(j->out, "attribute", attr);
    cJSON_AddNumberToObject(j->out, "err_no", err);
    cJSON_AddNumberToObject(j->out, "used_size", used_bytes);
    cJSON_AddNumberToObject(j->out, "disk_free_size", (double) v.f_bavail * v.f_frsize);
    return err;
}

/* ---- DNS ---- */

/* Reads the name at off into out; returns the offset after it in place, or -1. */
static int dns_name(const unsigned char *m, int len, int off, char *out, int cap) {
    int end = -1, n = 0, hops = 0;
    while (off < len) {
        int l = m[off];
        if ((l & 0xC0) == 0xC0) {
            if (off + 1 >= len || ++hops > 16) return -1;
            if (end < 0) end = off + 2;
            off = ((l & 0x3F) << 8) | m[off + 1];
        } else if (l == 0) {
            out[n ? n - 1 : 0] = 0;
            return end < 0 ? off + 1 : end;
        } else {
            if (++off + l > len || n + l + 1 >= cap) return -1;
            memcpy(out + n, m + off, l);
            n += l;
            out[n++] = '.';
            off += l;
        }
    }
    return -1;
}

static int nslookup(job_t *j) {
    const char *domain = j->a, *env = getenv("DOCTOR_DNS_SERVER");
    char server[64], name[256], target[256], canon[256], ip[INET6_ADDRSTRLEN];
    unsigned char q[300], r[1500];
    int port = 53, qn = 12, status = 0;
    snprintf(server, sizeof server, "%s", env && *env ? env : *j->b ? j->b : "114.114.114.114");
    char *colon = strchr(server, ':');
    if (colon) {
        *colon = 0;
        port = atoi(colon + 1);
    }
    cJSON *o = j->out;
    cJSON_AddStringToObject(o, "domain_name", domain);
    cJSON *names = cJSON_AddArrayToObject(o, "names");
    cJSON *addresses = cJSON_AddArrayToObject(o, "addresses");
    cJSON *aliases = cJSON_AddArrayToObject(o, "aliases");

    /* one A question, recursion desired */
    memset(q, 0, 12);
    q[0] = rand() & 0xff; q[1] = rand() & 0xff; q[2] = 1; q[5] = 1;
    for (const char *s = domain; *s;) {
        const char *dot = strchr(s, '.');
        int l = dot ? dot - s : (int) strlen(s);
        if (l == 0 || l > 63 || qn + l + 6 > (int) sizeof q) { status = EINVAL; break; }
        q[qn++] = l;
        memcpy(q + qn, s, l);
        qn += l;
        s += l + (dot ? 1 : 0);
    }
    q[qn++] = 0; q[qn++] = 0; q[qn++] = 1; q[qn++] = 0; q[qn++] = 1;

    long long t0 = now_ms();
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(port) };
    int fd = socket(AF_INET, SOCK_DGRAM, 0), rn = -1;
    if (!status && inet_pton(AF_INET, server, &sa.sin_addr) != 1) status = EINVAL;
    if (!status && connect(fd, (struct sockaddr *) &sa, sizeof sa) != 0) status = errno;
    for (int tries = 0; !status && rn < 0 && tries < 2; tries++)
        rn = udp_ask(fd, q, qn, (char *) r, sizeof r, 2000);
    if (!status && rn < 12) status = rn < 0 ? errno : EPROTO;
    close(fd);
    if (!status) {
        int an = r[6] << 8 | r[7], off = 12, found = 0;
        status = r[3] & 0x0F;
        snprintf(canon, sizeof canon, "%s", domain);
        off = dns_name(r, rn, off, name, sizeof name);
        if (off > 0) off += 4;
        for (int i = 0; i < an && off > 0; i++) {
            off = dns_name(r, rn, off, name, sizeof name);
            if (off < 0 || off + 10 > rn) break;
            int type = r[off] << 8 | r[off + 1], rdlen = r[off + 8] << 8 | r[off + 9];
            off += 10;
            if (off + rdlen > rn) break;
            if (type == 5 && dns_name(r, rn, off, target, sizeof target) > 0) {
                add_entry(aliases, "alias", name);
                snprintf(canon, sizeof canon, "%s", target);
            } else if (type == 1 && rdlen == 4) {
                add_entry(addresses, "address", inet_ntop(AF_INET, r + off, ip, sizeof ip));
                found = 1;
            }
            off += rdlen;
        }
        if (found) add_entry(names, "name", canon);
    }
    cJSON_AddNumberToObject(o, "spent_time", now_ms() - t0);

    /* the machine's own resolver, for reference */
    cJSON *vnames = cJSON_AddArrayToObject(o, "verify_names");
    cJSON *vaddresses = cJSON_AddArrayToObject(o, "verify_addresses");
    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM, .ai_flags = AI_CANONNAME }, *res;
    t0 = now_ms();
    if (getaddrinfo(domain, NULL, &hints, &res) == 0) {
        if (res->ai_canonname) add_entry(vnames, "verify_name", res->ai_canonname);
        for (struct addrinfo *a = res; a; a = a->ai_next)
            add_entry(vaddresses, "verify_address", inet_ntop(AF_INET,
                &((struct sockaddr_in *) a->ai_addr)->sin_addr, ip, sizeof ip));
        freeaddrinfo(res);
    }
    cJSON_AddNumberToObject(o, "verify_spent_time", now_ms() - t0);
    return status;
}

/* ---- HTTP ---- */

static void buf_add(buf_t *b, const char *d, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, d, n);
    b->n += n;
    b->p[b->n] = 0;
}

static size_t on_body(char *d, size_t size, size_t n, void *u) {
    buf_t *b = u;
    b->total += size * n;
    if (b->n < MAX_BODY) buf_add(b, d, size * n);
    return size * n;
}

/* Keeps the last response's header block, status line first. */
static size_t on_header(char *d, size_t size, size_t n, void *u) {
    buf_t *b = u;
    if (size * n >= 5 && !strncmp(d, "HTTP/", 5)) b->n = 0;
    buf_add(b, d, size * n);
    return size * n;
}

/* The proxy that libcurl's own settings pick for this host: the scheme's *_proxy unless no_proxy names the host. */
static const char *env_proxy(const char *scheme, const char *host) {
    const char *p = getenv(strcmp(scheme, "https") ? "http_proxy" : "https_proxy");
    const char *no = getenv("no_proxy");
    if (!no) no = getenv("NO_PROXY");
    if (!p || !*p) return NULL;
    if (no) {
        char *list = strdup(no), *save, *t;
        size_t hl = strlen(host);
        for (t = strtok_r(list, ", ", &save); t; t = strtok_r(NULL, ", ", &save)) {
            if (*t == '.') t++;
            size_t tl = strlen(t);
            if (!strcmp(t, "*") || !strcasecmp(host, t)
                || (hl > tl && host[hl - tl - 1] == '.' && !strcasecmp(host + hl - tl, t))) {
                free(list);
                return NULL;
            }
        }
        free(list);
    }
    return p;
}

static void set_proxy(job_t *j, CURL *h, const char *scheme, const char *host) {
    const char *env = j->proxy_ip ? NULL : env_proxy(scheme, host);
    curl_easy_setopt(h, CURLOPT_NOPROXY, "");
    if (j->proxy_ip) {
        curl_easy_setopt(h, CURLOPT_PROXY, j->proxy_ip);
        curl_easy_setopt(h, CURLOPT_PROXYPORT, (long) j->proxy_port);
        curl_easy_setopt(h, CURLOPT_PROXYTYPE, (long) j->proxy_type);
        curl_easy_setopt(h, CURLOPT_PROXYUSERPWD, j->proxy_userpwd);
    } else {
        curl_easy_setopt(h, CURLOPT_PROXY, env ? env : "");
    }
    if (cJSON_HasObjectItem(j->out, "proxy") || (!j->proxy_ip && !env)) return;
    cJSON *p = cJSON_AddObjectToObject(j->out, "proxy");
    if (j->proxy_ip) {
        cJSON_AddStringToObject(p, "proxy_address", j->proxy_ip);
        cJSON_AddNumberToObject(p, "proxy_port", j->proxy_port);
        return;
    }
    CURLU *u = curl_url();
    char *phost = NULL, *pport = NULL;
    curl_url_set(u, CURLUPART_URL, env, CURLU_GUESS_SCHEME);
    curl_url_get(u, CURLUPART_HOST, &phost, 0);
    curl_url_get(u, CURLUPART_PORT, &pport, CURLU_DEFAULT_PORT);
    cJSON_AddStringToObject(p, "proxy_address", phost ? phost : env);
    cJSON_AddNumberToObject(p, "proxy_port", pport ? atoi(pport) : 1080);
    curl_free(phost);
    curl_free(pport);
    curl_url_cleanup(u);
}

static int ms(CURL *h, CURLINFO what) {
    double t = 0;
    curl_easy_getinfo(h, what, &t);
    return (int) (t * 1000);
}

/* GET check, range check and plain request: follows redirects one by one to report each. */
static int http_check(job_t *j) {
    cJSON *o = j->out, *dns = cJSON_CreateArray(), *locations = cJSON_CreateArray();
    buf_t body = { 0 }, head = { 0 };
    char *url = strdup(j->a);
    long code = 0;
    int rt = 0, connected = 0;
    CURLcode res = CURLE_OK;
    CURL *h = curl_easy_init();
    curl_easy_setopt(h, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(h, CURLOPT_WRITEDATA, &body);
    curl_easy_setopt(h, CURLOPT_HEADERFUNCTION, on_header);
    curl_easy_setopt(h, CURLOPT_HEADERDATA, &head);
    curl_easy_setopt(h, CURLOPT_CONNECTTIMEOUT, 5L);
    curl_easy_setopt(h, CURLOPT_TIMEOUT, 20L);
    curl_easy_setopt(h, CURLOPT_NOSIGNAL, 1L);
    if (j->kind == RANGECHECK) curl_easy_setopt(h, CURLOPT_RANGE, RANGE);
    if (j->kind == SEND && !j->n) curl_easy_setopt(h, CURLOPT_POSTFIELDS, "");
    for (int hop = 0; hop < 10; hop++) {
        CURLU *u = curl_url();
        char *scheme = NULL, *host = NULL, *path = NULL, *ip = NULL, *next = NULL;
        long port = 0;
        if (curl_url_set(u, CURLUPART_URL, url, 0) != CURLUE_OK) {
            res = CURLE_URL_MALFORMAT;
            curl_url_cleanup(u);
            break;
        }
        curl_url_get(u, CURLUPART_SCHEME, &scheme, 0);
        curl_url_get(u, CURLUPART_HOST, &host, 0);
        curl_url_get(u, CURLUPART_PATH, &path, 0);
        set_proxy(j, h, scheme, host);
        curl_easy_setopt(h, CURLOPT_URL, url);
        head.n = 0;
        res = curl_easy_perform(h);
        curl_easy_getinfo(h, CURLINFO_PRIMARY_IP, &ip);
        curl_easy_getinfo(h, CURLINFO_PRIMARY_PORT, &port);
        cJSON *e = cJSON_CreateObject();
        cJSON_AddStringToObject(e, "address", host);
        cJSON_AddStringToObject(e, "ip", ip ? ip : "");
        cJSON_AddNumberToObject(e, "port", port);
        cJSON_AddStringToObject(e, "path", path);
        cJSON_AddNumberToObject(e, "dns_parse_time", ms(h, CURLINFO_NAMELOOKUP_TIME));
        cJSON_AddItemToArray(dns, e);
        connected = res == CURLE_OK || ms(h, CURLINFO_CONNECT_TIME) > 0;
        rt += ms(h, CURLINFO_TOTAL_TIME);
        curl_easy_getinfo(h, CURLINFO_RESPONSE_CODE, &code);
        curl_easy_getinfo(h, CURLINFO_REDIRECT_URL, &next);
        curl_free(scheme);
        curl_free(host);
        curl_free(path);
        curl_url_cleanup(u);
        if (res != CURLE_OK || code < 300 || code >= 400 || !next) break;
        char reason[128] = "";
        const char *sp = head.p ? strchr(head.p, ' ') : NULL;
        if (sp && (sp = strchr(sp + 1, ' '))) sscanf(sp + 1, "%127[^\r\n]", reason);
        e = cJSON_CreateObject();
        cJSON_AddStringToObject(e, "location", next);
        cJSON_AddNumberToObject(e, "response_code", code);
        cJSON_AddStringToObject(e, "response_reason", reason);
        cJSON_AddItemToArray(locations, e);
        free(url);
        url = strdup(next);
        if (code != 307 && code != 308) curl_easy_setopt(h, CURLOPT_HTTPGET, 1L);
        body.n = body.total = 0;
    }
    cJSON_AddItemToObject(o, "dns_parse_infos", dns);
    cJSON_AddItemToObject(o, "locations", locations);
    cJSON *c = cJSON_AddObjectToObject(o, "connect");
    cJSON_AddNumberToObject(c, "connect_time", ms(h, CURLINFO_CONNECT_TIME));
    cJSON_AddBoolToObject(c, "is_ok", connected);
    c = cJSON_AddObjectToObject(o, "response");
    cJSON_AddNumberToObject(c, "response_time", ms(h, CURLINFO_STARTTRANSFER_TIME));
    cJSON_AddNumberToObject(c, "response_status", code);
    cJSON_AddStringToObject(o, "http_header", res == CURLE_OK && head.n ? head.p : "");
    cJSON_AddNumberToObject(o, "Rt", rt);
    if (j->kind == RANGECHECK) {
        const char *range = head.p ? strcasestr(head.p, "\nContent-Range:") : NULL;
        const char *length = head.p ? strcasestr(head.p, "\nContent-Length:") : NULL;
        long long file_size = 0;
        if (range && (range = strchr(range, '/'))) file_size = atoll(range + 1);
        else if (length) file_size = atoll(length + 16);
        c = cJSON_AddObjectToObject(o, "size");
        cJSON_AddNumberToObject(c, "body_size", body.total);
        cJSON_AddNumberToObject(c, "file_size", file_size);
    } else {
        cJSON_AddStringToObject(o, "http_content", body.p ? body.p : "");
    }
    curl_easy_cleanup(h);
    free(url);
    free(body.p);
    free(head.p);
    return res;
}

/* ---- P2P: REGISTER <hash> <ip> <port> -> REGISTERED <ip> <port>; PEERS <hash> -> PEERS <n> and a line a peer ---- */

static int p2p_lookup(job_t *j) {
    cJSON *dnsparse = cJSON_AddObjectToObject(j->out, "dnsparse");
    cJSON *reg = cJSON_AddObjectToObject(j->out, "register");
    cJSON *list = cJSON_AddObjectToObject(j->out, "getpeerlist");
    cJSON *peers = cJSON_AddArrayToObject(list, "peers");
    const char *env = getenv("DOCTOR_P2P_SERVER");
    char host[256], ip[INET_ADDRSTRLEN] = "", msg[600], reply[8192], word[64];
    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_DGRAM }, *ai = NULL;
    snprintf(host, sizeof host, "%s", env ? env : "");
    char *colon = strrchr(host, ':');
    if (colon) *colon = 0;

    long long t0 = now_ms();
    int status = *host && colon ? getaddrinfo(host, colon + 1, &hints, &ai) : EAI_NONAME;
    if (!status) inet_ntop(AF_INET, &((struct sockaddr_in *) ai->ai_addr)->sin_addr, ip, sizeof ip);
    cJSON_AddNumberToObject(dnsparse, "status", status);
    cJSON_AddStringToObject(dnsparse, "ip", ip);
    cJSON_AddNumberToObject(dnsparse, "port", colon ? atoi(colon + 1) : 0);
    cJSON_AddNumberToObject(dnsparse, "spenttm", now_ms() - t0);

    int fd = -1, tries = 0, n = -1;
    if (!status) {
        struct sockaddr_in me;
        socklen_t len = sizeof me;
        char mine[INET_ADDRSTRLEN] = "";
        fd = socket(AF_INET, SOCK_DGRAM, 0);
        t0 = now_ms();
        errno = 0;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0
            && getsockname(fd, (struct sockaddr *) &me, &len) == 0) {
            inet_ntop(AF_INET, &me.sin_addr, mine, sizeof mine);
            snprintf(msg, sizeof msg, "REGISTER %s %s %d", j->a, mine, ntohs(me.sin_port));
            while (n < 0 && tries++ < 3) n = udp_ask(fd, msg, strlen(msg), reply, sizeof reply, 1000);
        }
        status = n > 0 && sscanf(reply, "REGISTERED %63s", word) == 1 ? 0 : errno ? errno : EPROTO;
        cJSON_AddNumberToObject(reg, "status", status);
        cJSON_AddNumberToObject(reg, "retrycount", tries > 0 ? tries - 1 : 0);
        cJSON_AddNumberToObject(reg, "spenttm", now_ms() - t0);
        cJSON_AddStringToObject(reg, "nat_ip", status ? "" : word);
    } else {
        cJSON_AddNumberToObject(reg, "status", -1);
    }

    if (!status) {
        t0 = now_ms();
        snprintf(msg, sizeof msg, "PEERS %s", j->a);
        n = udp_ask(fd, msg, strlen(msg), reply, sizeof reply, 2000);
        status = n > 0 && !strncmp(reply, "PEERS ", 6) ? 0 : n < 0 ? errno : EPROTO;
        for (char *line = status ? NULL : strchr(reply, '\n'); line; line = strchr(line + 1, '\n')) {
            char pip[64], eip[64], sip[64];
            int pport, eport, sport;
            if (sscanf(line + 1, "%63s %d %63s %d %63s %d", pip, &pport, eip, &eport, sip, &sport) != 6) continue;
            cJSON *p = cJSON_CreateObject();
            cJSON_AddStringToObject(p, "peerip", pip);
            cJSON_AddNumberToObject(p, "peerport", pport);
            cJSON_AddStringToObject(p, "exterip", eip);
            cJSON_AddNumberToObject(p, "exterport", eport);
            cJSON_AddStringToObject(p, "serverip", sip);
            cJSON_AddNumberToObject(p, "serverport", sport);
            cJSON_AddItemToArray(peers, p);
        }
        cJSON_AddNumberToObject(list, "spenttm", now_ms() - t0);
    }
    cJSON_AddNumberToObject(list, "status", status);
    if (fd >= 0) close(fd);
    if (ai) freeaddrinfo(ai);
    return status;
}

/* ---- delivery ---- */

static void free_job(job_t *j) {
    cJSON_Delete(j->out);
    free(j->task); free(j->a); free(j->b); free(j->proxy_ip); free(j->proxy_userpwd); free(j->frame);
    free(j);
}

/* "class.method" of element i of a stack trace. */
static char *frame_name(JNIEnv *env, jobjectArray trace, int i) {
    (*env)->PushLocalFrame(env, 4);
    jobject e = (*env)->GetObjectArrayElement(env, trace, i);
    char *c = dup_utf(env, (*env)->CallObjectMethod(env, e, class_name));
    char *m = dup_utf(env, (*env)->CallObjectMethod(env, e, method_name));
    char *name = NULL;
    if (asprintf(&name, "%s.%s", c, m) < 0) name = NULL;
    free(c);
    free(m);
    (*env)->PopLocalFrame(env, NULL);
    return name;
}

/* Notes which frame called DoctorManager, so that its result waits until that frame has stored the id. */
static void note_caller(JNIEnv *env, job_t *j) {
    (*env)->PushLocalFrame(env, 8);
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class, current_thread);
    jobjectArray trace = (*env)->CallObjectMethod(env, thread, get_stack_trace);
    int n = (*env)->GetArrayLength(env, trace), caller = -1;
    for (int i = 0; i < n; i++) {
        char *name = frame_name(env, trace, i);
        if (name && !strncmp(name, "com.baidu.doctor.DoctorManager.", 31)) caller = i + 1;
        free(name);
    }
    if (caller > 0 && caller < n) {
        j->caller = (*env)->NewGlobalRef(env, thread);
        j->frame = frame_name(env, trace, caller);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* The asking thread has stored the id once it has left that method, or stopped to wait or sleep. */
static int caller_done(JNIEnv *env, job_t *j) {
    (*env)->PushLocalFrame(env, 8);
    jobject state = (*env)->CallObjectMethod(env, j->caller, get_state);
    int done = (*env)->CallIntMethod(env, state, ordinal) != 1; /* not RUNNABLE */
    if (!done) {
        jobjectArray trace = (*env)->CallObjectMethod(env, j->caller, get_stack_trace);
        int n = (*env)->GetArrayLength(env, trace);
        done = 1;
        for (int i = 0; i < n && done; i++) {
            char *name = frame_name(env, trace, i);
            done = name && strcmp(name, j->frame);
            free(name);
        }
    }
    (*env)->PopLocalFrame(env, NULL);
    return done;
}

static void *worker(void *arg) {
    job_t *j = arg;
    int status = 0;
    switch (j->kind) {
    case CACHE: status = cache_info(j); break;
    case NSLOOKUP: status = nslookup(j); break;
    case SEND: case GETCHECK: case RANGECHECK: status = http_check(j); break;
    case P2P: status = p2p_lookup(j); break;
    }
    char *text = cJSON_PrintUnformatted(j->out);
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    if (j->caller) {
        while (!caller_done(env, j)) usleep(1000);
        (*env)->DeleteGlobalRef(env, j->caller);
    }
    pthread_mutex_lock(&deliver);
    pthread_mutex_lock(&lock);
    core_t *c = cores;
    while (c && c->id != j->core) c = c->next;
    char *log_dir = c && c->log_dir ? strdup(c->log_dir) : NULL;
    pthread_mutex_unlock(&lock);
    if (log_dir) {
        char path[4200];
        snprintf(path, sizeof path, "%s/%s", log_dir, LOG_NAME);
        FILE *f = fopen(path, "a");
        if (f) {
            fprintf(f, "%lld task=%s request=%d %s status=%d %s\n", now_ms(), j->task, j->request,
                    KIND[j->kind], status, text);
            fclose(f);
        }
        free(log_dir);
    }
    if (c) { /* a freed core gets nothing */
        char name[64];
        jsize len = strlen(text);
        snprintf(name, sizeof name, "on_%s_response_callback", KIND[j->kind]);
        jmethodID m = (*env)->GetStaticMethodID(env, manager, name, "([BIII)V");
        jbyteArray buf = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) text);
        delivering = 1;
        (*env)->CallStaticVoidMethod(env, manager, m, buf, len, j->request, status);
        delivering = 0;
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
    pthread_mutex_unlock(&deliver);
    (*vm)->DetachCurrentThread(vm);
    free(text);
    free_job(j);
    return NULL;
}

/*
 * Queues a request of this manager's core. Its result never arrives before the asker has stored
 * the id: one asked from within a result waits for that result to end, any other for its caller.
 */
static jint start(JNIEnv *env, jobject thiz, int kind, jstring task, jstring a, jstring b, int n) {
    job_t *j = calloc(1, sizeof *j);
    if (!delivering) note_caller(env, j);
    j->kind = kind;
    j->n = n;
    j->task = dup_utf(env, task);
    j->a = dup_utf(env, a);
    j->b = dup_utf(env, b);
    pthread_mutex_lock(&lock);
    core_t *c = core_of(env, thiz);
    if (!c) {
        pthread_mutex_unlock(&lock);
        if (j->caller) (*env)->DeleteGlobalRef(env, j->caller);
        free_job(j);
        return -1;
    }
    jint id = j->request = ++last_request;
    j->core = c->id;
    j->out = kind == BASE ? cJSON_Duplicate(c->info, 1) : cJSON_CreateObject();
    if (c->proxy_ip) {
        j->proxy_ip = strdup(c->proxy_ip);
        j->proxy_userpwd = c->proxy_userpwd ? strdup(c->proxy_userpwd) : NULL;
        j->proxy_type = c->proxy_type;
        j->proxy_port = c->proxy_port;
    }
    pthread_mutex_unlock(&lock);
    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    pthread_create(&t, &attr, worker, j);
    pthread_attr_destroy(&attr);
    return id;
}

/* ---- native methods of com.baidu.doctor.DoctorManager ---- */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_baidu_doctor_DoctorManager_native_1##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    vm = jvm;
    curl_global_init(CURL_GLOBAL_ALL);
    (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
    thread_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Thread"));
    current_thread = (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;");
    get_stack_trace = (*env)->GetMethodID(env, thread_class, "getStackTrace", "()[Ljava/lang/StackTraceElement;");
    get_state = (*env)->GetMethodID(env, thread_class, "getState", "()Ljava/lang/Thread$State;");
    ordinal = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Enum"), "ordinal", "()I");
    jclass element = (*env)->FindClass(env, "java/lang/StackTraceElement");
    class_name = (*env)->GetMethodID(env, element, "getClassName", "()Ljava/lang/String;");
    method_name = (*env)->GetMethodID(env, element, "getMethodName", "()Ljava/lang/String;");
    return JNI_VERSION_1_6;
}

NATIVE(jint, Init)(JNIEnv *env, jobject thiz, jobject weak_this) {
    struct utsname u;
    char os[200];
    core_t *c = calloc(1, sizeof *c);
    uname(&u);
    snprintf(os, sizeof os, "%s %s", u.sysname, u.release);
    c->info = cJSON_CreateObject();
    cJSON_AddStringToObject(c->info, "OS", os);
    cJSON_AddStringToObject(c->info, "sdk_version", SDK_VERSION);
    c->self = (*env)->NewWeakGlobalRef(env, thiz);
    pthread_mutex_lock(&lock);
    if (!manager) manager = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    c->id = ++last_core;
    c->next = cores;
    cores = c;
    pthread_mutex_unlock(&lock);
    return 0;
}

NATIVE(void, Uninit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    for (core_t **p = &cores; *p; p = &(*p)->next) {
        core_t *c = *p;
        if (!(*env)->IsSameObject(env, c->self, thiz)) continue;
        *p = c->next;
        (*env)->DeleteWeakGlobalRef(env, c->self);
        cJSON_Delete(c->info);
        free(c->proxy_ip); free(c->proxy_userpwd); free(c->log_dir);
        free(c);
        break;
    }
    pthread_mutex_unlock(&lock);
}

/* Replaces one section of what GetBaseInfo reports. */
static void set_info(JNIEnv *env, jobject thiz, const char *section, const char **keys, jstring *values, int n) {
    cJSON *s = cJSON_CreateObject();
    for (int i = 0; i < n; i++) {
        char *v = dup_utf(env, values[i]);
        cJSON_AddStringToObject(s, keys[i], v);
        free(v);
    }
    pthread_mutex_lock(&lock);
    core_t *c = core_of(env, thiz);
    if (c) {
        cJSON_DeleteItemFromObject(c->info, section);
        cJSON_AddItemToObject(c->info, section, s);
    } else {
        cJSON_Delete(s);
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, SetTerminalInfo)(JNIEnv *env, jobject thiz, jstring device_id, jstring sys_id, jstring imei,
        jstring cuid, jstring brand, jstring model, jstring sys_name, jstring sys_version) {
    const char *keys[] = { "device_id", "sys_id", "imei", "cuid", "brand", "model", "sys_name", "sys_version" };
    jstring values[] = { device_id, sys_id, imei, cuid, brand, model, sys_name, sys_version };
    set_info(env, thiz, "terminal", keys, values, 8);
}

NATIVE(void, SetAppInfo)(JNIEnv *env, jobject thiz, jstring app_name, jstring app_version) {
    const char *keys[] = { "app_name", "app_version" };
    jstring values[] = { app_name, app_version };
    set_info(env, thiz, "app", keys, values, 2);
}

NATIVE(void, SetNetworkInfo)(JNIEnv *env, jobject thiz, jstring network_type, jstring extra_info) {
    const char *keys[] = { "network_type", "extra_info" };
    jstring values[] = { network_type, extra_info };
    set_info(env, thiz, "network", keys, values, 2);
}

NATIVE(jstring, NewTaskId)(JNIEnv *env, jobject thiz, jint task_type) {
    char id[64];
    pthread_mutex_lock(&lock);
    snprintf(id, sizeof id, "%d-%lld-%d", task_type, now_ms(), ++last_task);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, id);
}

NATIVE(void, SetSaveLocalLog)(JNIEnv *env, jobject thiz, jstring path, jboolean is_need) {
    char *dir = is_need ? dup_utf(env, path) : NULL;
    pthread_mutex_lock(&lock);
    core_t *c = core_of(env, thiz);
    if (c) {
        free(c->log_dir);
        c->log_dir = dir;
    } else {
        free(dir);
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, SetProxy)(JNIEnv *env, jobject thiz, jint http_type, jstring ip, jint port, jstring user, jstring passwd) {
    char *i = dup_utf(env, ip), *u = dup_utf(env, user), *p = dup_utf(env, passwd), *up = NULL;
    if (*u && asprintf(&up, "%s:%s", u, p) < 0) up = NULL;
    pthread_mutex_lock(&lock);
    core_t *c = core_of(env, thiz);
    if (c) {
        free(c->proxy_ip);
        free(c->proxy_userpwd);
        c->proxy_ip = *i ? strdup(i) : NULL; /* an empty address drops the proxy */
        c->proxy_userpwd = up;
        c->proxy_type = http_type;
        c->proxy_port = port;
        up = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(i); free(u); free(p); free(up);
}

NATIVE(jint, GetBaseInfo)(JNIEnv *env, jobject thiz, jstring task) {
    return start(env, thiz, BASE, task, NULL, NULL, 0);
}

NATIVE(jint, GetCacheInfo)(JNIEnv *env, jobject thiz, jstring task, jstring dir, jint size) {
    return start(env, thiz, CACHE, task, dir, NULL, size);
}

NATIVE(jint, GetNSLookup)(JNIEnv *env, jobject thiz, jstring task, jstring domain, jstring server) {
    return start(env, thiz, NSLOOKUP, task, domain, server, 0);
}

NATIVE(jint, SendHttpRequest)(JNIEnv *env, jobject thiz, jstring task, jstring url, jboolean is_get) {
    return start(env, thiz, SEND, task, url, NULL, is_get);
}

NATIVE(jint, HttpGetCheck)(JNIEnv *env, jobject thiz, jstring task, jstring url) {
    return start(env, thiz, GETCHECK, task, url, NULL, 0);
}

NATIVE(jint, HttpRangeCheck)(JNIEnv *env, jobject thiz, jstring task, jstring url) {
    return start(env, thiz, RANGECHECK, task, url, NULL, 0);
}

NATIVE(jint, GetP2PLookup)(JNIEnv *env, jobject thiz, jstring task, jstring hash) {
    return start(env, thiz, P2P, task, hash, NULL, 0);
}
