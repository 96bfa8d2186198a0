/*
 * Stand-in for the absent native RTK engine (libtaxusrtk, loaded by RtklibManager), written from the
 * declarations of RtklibManager's native methods. It computes no RTK solution: it keeps the server's
 * state, measure mode and manual position, and from InitializeNative until DestroyNative listens on
 * 127.0.0.1:5617, where UsbReader and TrimbleReader hand the engine the receiver's raw data and
 * BluetoothToRtkLoop waits for what the engine sends back (it sends nothing); it accepts those
 * connections on its own thread and reads and drops their bytes. Rover logging does nothing.
 *
 * The build compiles it for the machine it runs on into target/native/libtaxusrtk.so (pom.xml).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/socket.h>
#include <unistd.h>

#define RTK_LOCAL_PORT 5617
#define MAX_CLIENTS 8

struct rtk_server {
    volatile int running;
    volatile int closing;
    int measure_mode;
    double latitude, longitude, height;
    int listen_fd;
    int clients[MAX_CLIENTS];
    pthread_t thread;
};

static struct rtk_server *server(jlong ptr) {
    return (struct rtk_server *) (intptr_t) ptr;
}

/* Accepts the local connections and drops what they send, until DestroyNative. */
static void *serve_local_port(void *arg) {
    struct rtk_server *srv = arg;
    char buffer[4096];
    while (!srv->closing) {
        struct pollfd fds[MAX_CLIENTS + 1];
        int n = 0;
        fds[n].fd = srv->listen_fd;
        fds[n++].events = POLLIN;
        for (int i = 0; i < MAX_CLIENTS; i++) {
            fds[n].fd = srv->clients[i];
            fds[n++].events = POLLIN;
        }
        if (poll(fds, n, 200) <= 0)
            continue;
        if (fds[0].revents & POLLIN) {
            int fd = accept(srv->listen_fd, NULL, NULL);
            for (int i = 0; fd >= 0 && i < MAX_CLIENTS; i++) {
                if (srv->clients[i] < 0) {
                    srv->clients[i] = fd;
                    fd = -1;
                }
            }
            if (fd >= 0)
                close(fd);
        }
        for (int i = 0; i < MAX_CLIENTS; i++) {
            if (fds[i + 1].fd >= 0 && fds[i + 1].revents && read(fds[i + 1].fd, buffer, sizeof buffer) <= 0) {
                close(srv->clients[i]);
                srv->clients[i] = -1;
            }
        }
    }
    return NULL;
}

JNIEXPORT jlong JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_InitializeNative(JNIEnv *env, jobject self) {
    struct rtk_server *srv = calloc(1, sizeof *srv);
    if (srv == NULL)
        return 0;
    for (int i = 0; i < MAX_CLIENTS; i++)
        srv->clients[i] = -1;
    struct sockaddr_in addr = { 0 };
    addr.sin_family = AF_INET;
    addr.sin_port = htons(RTK_LOCAL_PORT);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int one = 1;
    srv->listen_fd = socket(AF_INET, SOCK_STREAM, 0);
    if (srv->listen_fd < 0
            || setsockopt(srv->listen_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) != 0
            || bind(srv->listen_fd, (struct sockaddr *) &addr, sizeof addr) != 0
            || listen(srv->listen_fd, MAX_CLIENTS) != 0
            || pthread_create(&srv->thread, NULL, serve_local_port, srv) != 0) {
        if (srv->listen_fd >= 0)
            close(srv->listen_fd);
        free(srv);
        return 0;
    }
    return (jlong) (intptr_t) srv;
}

JNIEXPORT void JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_DestroyNative(JNIEnv *env, jobject self, jlong ptr) {
    struct rtk_server *srv = server(ptr);
    if (srv == NULL)
        return;
    srv->closing = 1;
    pthread_join(srv->thread, NULL);
    for (int i = 0; i < MAX_CLIENTS; i++)
        if (srv->clients[i] >= 0)
            close(srv->clients[i]);
    close(srv->listen_fd);
    free(srv);
}

JNIEXPORT jint JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_StopNative(JNIEnv *env, jobject self, jlong ptr) {
    if (ptr > 0)
        server(ptr)->running = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_StartNative(JNIEnv *env, jobject self, jlong ptr,
        jstring connectString, jobject serverOpts, jobject signalConfig) {
    if (ptr <= 0)
        return 0;
    server(ptr)->running = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_GetNumberOfSatelitesNative(JNIEnv *env, jobject self,
        jlong ptr, jint serverNumber) {
    return 0;
}

JNIEXPORT jint JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_GetServerStateNative(JNIEnv *env, jobject self, jlong ptr) {
    return ptr > 0 && server(ptr)->running ? 1 : 0;
}

/* No solution: the state object is left as it is and 0 is returned. */
JNIEXPORT jint JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_UpdateStateNative(JNIEnv *env, jobject self, jlong ptr,
        jobject state) {
    return 0;
}

JNIEXPORT void JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_SetMeasureModeNative(JNIEnv *env, jobject self, jlong ptr,
        jint modeValue) {
    if (ptr > 0)
        server(ptr)->measure_mode = modeValue;
}

JNIEXPORT void JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_ManuallyUpdatePositionNative(JNIEnv *env, jobject self,
        jlong ptr, jdouble latitude, jdouble longitude, jdouble height) {
    if (ptr <= 0)
        return;
    server(ptr)->latitude = latitude;
    server(ptr)->longitude = longitude;
    server(ptr)->height = height;
}

JNIEXPORT void JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_startLoggingRoverData(JNIEnv *env, jobject self,
        jstring filePath) {
}

JNIEXPORT void JNICALL Java_pl_com_norveno_android_libs_rtk_RtklibManager_stopLoggingRoverData(JNIEnv *env, jobject self) {
}
