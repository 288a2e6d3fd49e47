/*
 * Stand-in for the BridgeLinkJNI native library. The real library drives the BridgeLink bridge
 * over USB, and neither the device nor its driver is here. This one plays the bridge and its
 * access point in memory, behind the four natives of BridgeLinkMessageIO:
 * - USB is plugged, unless BRIDGELINK_PLUG is set: then only while the file it names exists.
 *   While unplugged, nothing is written or read.
 * - Every message written gets one reply, queued on its pipe; readMessage waits for the next.
 * - file_create, file_data and file_end count the bytes of a transfer and check its CRC-32.
 * - The access point holds a device list and a mode. In mode AUTO_DISCOVER, a poll that finds
 *   nothing queued is answered "new_device, MAC" for each MAC of BRIDGELINK_CRADLES (comma
 *   separated) once, and once more after each new entry into that mode.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <zlib.h>

#define MAX_FIELDS 8
#define MAX_DEVICES 16
#define TEXT_LEN 64
#define DISCOVERY_MODE "AUTO_DISCOVER"

struct reply
{
	jlong pipe;
	int len;
	struct reply *next;
	char data[];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ready = PTHREAD_COND_INITIALIZER;
static struct reply *queue;
static jlong lastPipe;

static char fileName[TEXT_LEN];
static uLong fileCrc;
static long fileBytes;

/* each device: MAC, hardware type, name */
static char devices[MAX_DEVICES][3][TEXT_LEN];
static int deviceCount;
static char mode[TEXT_LEN] = "CRADLES";
static int announced;

static int plugged(void)
{
	const char *plug = getenv("BRIDGELINK_PLUG");
	struct stat st;
	return plug == NULL || stat(plug, &st) == 0;
}

static struct reply *newReply(jlong pipe, const char *fmt, ...)
{
	char text[4096];
	va_list args;
	va_start(args, fmt);
	int len = vsnprintf(text, sizeof(text), fmt, args);
	va_end(args);
	if( len >= (int)sizeof(text) )
		len = sizeof(text) - 1;
	struct reply *r = malloc(sizeof(struct reply) + len);
	r->pipe = pipe;
	r->len = len;
	r->next = NULL;
	memcpy(r->data, text, len);
	return r;
}

static void enqueue(struct reply *r)
{
	struct reply **p = &queue;
	while( *p != NULL )
		p = &(*p)->next;
	*p = r;
	pthread_cond_broadcast(&ready);
}

/* The next reply for the pipe: a queued one, else a discovery announcement, else NULL. */
static struct reply *nextReply(jlong pipe)
{
	if( !plugged() )
		return NULL;
	for( struct reply **p = &queue; *p != NULL; p = &(*p)->next )
	{
		if( (*p)->pipe == pipe )
		{
			struct reply *r = *p;
			*p = r->next;
			return r;
		}
	}
	const char *mac = getenv("BRIDGELINK_CRADLES");
	if( mac == NULL || strcmp(mode, DISCOVERY_MODE) != 0 )
		return NULL;
	for( int i = 0; i < announced && mac != NULL; i++ )
	{
		mac = strchr(mac, ',');
		if( mac != NULL )
			mac++;
	}
	if( mac == NULL || *mac == '\0' )
		return NULL;
	announced++;
	return newReply(pipe, "new_device, %.*s", (int)strcspn(mac, ","), mac);
}

static char *trim(char *s)
{
	while( *s == ' ' )
		s++;
	size_t len = strlen(s);
	while( len > 0 && s[len - 1] == ' ' )
		s[--len] = '\0';
	return s;
}

/* Splits "keyword, arg, arg" in place into its trimmed fields. */
static int split(char *text, char *field[])
{
	int count = 0;
	char *next = text;
	while( next != NULL && count < MAX_FIELDS )
	{
		char *comma = strchr(next, ',');
		if( comma != NULL )
			*comma++ = '\0';
		field[count++] = trim(next);
		next = comma;
	}
	return count;
}

static int findDevice(const char *mac)
{
	for( int i = 0; i < deviceCount; i++ )
		if( strcmp(devices[i][0], mac) == 0 )
			return i;
	return -1;
}

static struct reply *answer(jlong pipe, char *text, int len)
{
	char *field[MAX_FIELDS];
	const char *done = "failed";
	
	if( strncmp(text, "file_data,", 10) == 0 )
	{
		/* "file_data, NAME,<bytes>": the bytes after the second comma are binary */
		char *data = strchr(text + 10, ',');
		if( data == NULL )
			return newReply(pipe, "file_data, failed");
		data++;
		fileCrc = crc32(fileCrc, (const Bytef *)data, len - (data - text));
		fileBytes += len - (data - text);
		return newReply(pipe, "file_data, ok");
	}
	int count = split(text, field);
	
	if( strcmp(field[0], "help") == 0 )
		return newReply(pipe, "help, commands: help, file_create, file_data, file_end, get_device_list, "
				"add_device, remove_device, get_ap_mode, set_ap_mode, restart");
	if( strcmp(field[0], "file_create") == 0 && count == 2 )
	{
		snprintf(fileName, sizeof(fileName), "%s", field[1]);
		fileCrc = crc32(0L, Z_NULL, 0);
		fileBytes = 0;
		return newReply(pipe, "file_create, %s, ok", fileName);
	}
	if( strcmp(field[0], "file_end") == 0 && count == 3 )
	{
		uLong sent = strtoul(field[2], NULL, 16);
		return newReply(pipe, "file_end, %s, %ld bytes, crc %lx, %s", field[1], fileBytes, fileCrc,
				sent == fileCrc ? "match" : "mismatch");
	}
	if( strcmp(field[0], "get_device_list") == 0 )
	{
		char list[4096] = "get_device_list";
		for( int i = 0; i < deviceCount; i++ )
			snprintf(list + strlen(list), sizeof(list) - strlen(list), ", %s, %s, %s",
					devices[i][0], devices[i][1], devices[i][2]);
		return newReply(pipe, "%s", list);
	}
	if( strcmp(field[0], "add_device") == 0 && count == 4 )
	{
		if( deviceCount < MAX_DEVICES && findDevice(field[1]) < 0 )
		{
			for( int i = 0; i < 3; i++ )
				snprintf(devices[deviceCount][i], TEXT_LEN, "%s", field[i + 1]);
			deviceCount++;
			done = "ok";
		}
		return newReply(pipe, "add_device, %s", done);
	}
	if( strcmp(field[0], "remove_device") == 0 && count == 2 )
	{
		int index = findDevice(field[1]);
		if( index >= 0 )
		{
			memmove(devices[index], devices[index + 1], (deviceCount - index - 1) * sizeof(devices[0]));
			deviceCount--;
			done = "ok";
		}
		return newReply(pipe, "remove_device, %s", done);
	}
	if( strcmp(field[0], "get_ap_mode") == 0 )
		return newReply(pipe, "get_ap_mode, %s", mode);
	if( strcmp(field[0], "set_ap_mode") == 0 && count == 2 )
	{
		if( strcmp(field[1], mode) != 0 && strcmp(field[1], DISCOVERY_MODE) == 0 )
			announced = 0;
		snprintf(mode, sizeof(mode), "%s", field[1]);
		return newReply(pipe, "set_ap_mode, ok");
	}
	if( strcmp(field[0], "restart") == 0 )
		return newReply(pipe, "restart, ok");
	return newReply(pipe, "error, unknown command: %s", field[0]);
}

JNIEXPORT jlong JNICALL Java_com_ti_eps_networkmanager_bridgelinkjni_BridgeLinkMessageIO_openCmdMessageIO(
		JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	jlong pipe = ++lastPipe;
	pthread_mutex_unlock(&lock);
	return pipe;
}

JNIEXPORT jboolean JNICALL Java_com_ti_eps_networkmanager_bridgelinkjni_BridgeLinkMessageIO_isUSBConnected(
		JNIEnv *env, jclass cls)
{
	return plugged() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ti_eps_networkmanager_bridgelinkjni_BridgeLinkMessageIO_writeMessage(
		JNIEnv *env, jclass cls, jlong pipe, jbyteArray msg, jint timeoutMs)
{
	if( !plugged() )
		return JNI_FALSE;
	jsize len = (*env)->GetArrayLength(env, msg);
	char *text = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, msg, 0, len, (jbyte *)text);
	text[len] = '\0';
	pthread_mutex_lock(&lock);
	enqueue(answer(pipe, text, len));
	pthread_mutex_unlock(&lock);
	free(text);
	return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_ti_eps_networkmanager_bridgelinkjni_BridgeLinkMessageIO_readMessage(
		JNIEnv *env, jclass cls, jlong pipe, jint timeoutMs)
{
	struct timespec deadline;
	struct reply *r;
	clock_gettime(CLOCK_REALTIME, &deadline);
	deadline.tv_sec += timeoutMs / 1000;
	deadline.tv_nsec += (timeoutMs % 1000) * 1000000L;
	if( deadline.tv_nsec >= 1000000000L )
	{
		deadline.tv_sec++;
		deadline.tv_nsec -= 1000000000L;
	}
	pthread_mutex_lock(&lock);
	while( (r = nextReply(pipe)) == NULL && pthread_cond_timedwait(&ready, &lock, &deadline) != ETIMEDOUT )
		;
	pthread_mutex_unlock(&lock);
	if( r == NULL )
		return NULL;
	jbyteArray result = (*env)->NewByteArray(env, r->len);
	(*env)->SetByteArrayRegion(env, result, 0, r->len, (jbyte *)r->data);
	free(r);
	return result;
}
