/*
 * neutronrc.c: a stand-in for the closed native engine library "neutronrc".
 *
 * This is not the engine: it plays nothing and draws nothing. It implements every native
 * method of com.ralbenex.mp.NeutronMP, records each call it receives and returns the values
 * the Java code needs to run as it would on a device (see the project guide).
 *
 * When the environment variable NEUTRONRC_LOG names a file, every call is appended to it as
 * one line: the method name, then its arguments separated by single spaces. Strings are
 * written as they are, a null string or object as "null", another object as "object",
 * booleans as 1/0, floats with %g.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_ralbenex_mp_NeutronMP_##name

struct entry {
	char *key;
	char *value;
	struct entry *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct entry *settings;
static struct entry *folders;

static struct entry *find(struct entry *list, const char *key)
{
	for (; list; list = list->next)
		if (strcmp(list->key, key) == 0)
			return list;
	return NULL;
}

/* Adds key at the end of the list unless it is there already; returns its entry. */
static struct entry *add(struct entry **list, const char *key)
{
	struct entry *e;

	while (*list) {
		if (strcmp((*list)->key, key) == 0)
			return *list;
		list = &(*list)->next;
	}
	e = calloc(1, sizeof(*e));
	e->key = strdup(key);
	*list = e;
	return e;
}

static void removekey(struct entry **list, const char *key)
{
	struct entry *e;

	for (; *list; list = &(*list)->next) {
		if (strcmp((*list)->key, key) == 0) {
			e = *list;
			*list = e->next;
			free(e->key);
			free(e->value);
			free(e);
			return;
		}
	}
}

/*
 * Appends one journal line. Each character of types takes one argument:
 * i int, z boolean, j long, f float, s string, o object.
 */
static void journal(JNIEnv *env, const char *name, const char *types, ...)
{
	const char *path = getenv("NEUTRONRC_LOG");
	const char *s;
	jobject o;
	va_list ap;
	FILE *f;

	if (!path || !*path)
		return;
	pthread_mutex_lock(&lock);
	f = fopen(path, "a");
	if (f) {
		fputs(name, f);
		va_start(ap, types);
		for (; *types; types++) {
			fputc(' ', f);
			switch (*types) {
			case 'i': fprintf(f, "%d", va_arg(ap, int)); break;
			case 'z': fprintf(f, "%d", va_arg(ap, int) ? 1 : 0); break;
			case 'j': fprintf(f, "%lld", (long long)va_arg(ap, jlong)); break;
			case 'f': fprintf(f, "%g", va_arg(ap, double)); break;
			case 'o': fputs(va_arg(ap, jobject) ? "object" : "null", f); break;
			case 's':
				o = va_arg(ap, jobject);
				s = o ? (*env)->GetStringUTFChars(env, o, NULL) : NULL;
				fputs(s ? s : "null", f);
				if (s)
					(*env)->ReleaseStringUTFChars(env, o, s);
				break;
			}
		}
		va_end(ap);
		fputc('\n', f);
		fclose(f);
	}
	pthread_mutex_unlock(&lock);
}

/* The string's UTF-8 copy, to be freed; NULL for a null string. */
static char *cstr(JNIEnv *env, jstring js)
{
	const char *s;
	char *r;

	if (!js)
		return NULL;
	s = (*env)->GetStringUTFChars(env, js, NULL);
	if (!s)
		return NULL;
	r = strdup(s);
	(*env)->ReleaseStringUTFChars(env, js, s);
	return r;
}

FN(jint, APPStart)(JNIEnv *env, jclass c, jobject service, jint v1, jint v2, jint v3, jint v4,
		jstring t1, jstring t2, jstring t3, jstring t4, jstring t5, jstring t6, jstring t7,
		jstring t8, jstring t9, jstring t10, jstring t11)
{
	journal(env, "APPStart", "oiiiisssssssssss", service, v1, v2, v3, v4,
		t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11);
	return 1;
}

/* Sets a String field of o to s. */
static void setstring(JNIEnv *env, jobject o, jfieldID f, const char *s)
{
	jstring js = (*env)->NewStringUTF(env, s);

	(*env)->SetObjectField(env, o, f, js);
	(*env)->DeleteLocalRef(env, js);
}

/* "browse" of "root" gives one group per remembered folder, of any other path an empty array. */
FN(jobjectArray, APPMlibTreeLeaf)(JNIEnv *env, jclass c, jstring path, jstring command)
{
	char *p, *name;
	jclass item;
	jfieldID id, title, group;
	jobjectArray r;
	jobject o;
	struct entry *e;
	size_t end, start;
	int i, n;

	journal(env, "APPMlibTreeLeaf", "ss", path, command);
	p = cstr(env, command);
	n = p && strcmp(p, "browse") == 0;
	free(p);
	if (!n)
		return NULL;
	item = (*env)->FindClass(env, "com/ralbenex/mp/NeutronMPMediaBrowserService$MlibItem");
	if (!item)
		return NULL;
	id = (*env)->GetFieldID(env, item, "id", "Ljava/lang/String;");
	title = (*env)->GetFieldID(env, item, "title", "Ljava/lang/String;");
	group = (*env)->GetFieldID(env, item, "group", "Z");
	if (!id || !title || !group)
		return NULL;
	p = cstr(env, path);
	pthread_mutex_lock(&lock);
	n = 0;
	if (p && strcmp(p, "root") == 0)
		for (e = folders; e; e = e->next)
			n++;
	r = (*env)->NewObjectArray(env, n, item, NULL);
	for (i = 0, e = folders; r && i < n; i++, e = e->next) {
		/* MlibItem is an inner class: allocated without its constructor, so no outer instance. */
		o = (*env)->AllocObject(env, item);
		if (!o)
			break;
		/* The title is the folder's last path part. */
		end = strlen(e->key);
		while (end > 1 && e->key[end - 1] == '/')
			end--;
		start = end;
		while (start > 0 && e->key[start - 1] != '/')
			start--;
		if (start == end)
			start = 0;
		name = strndup(e->key + start, end - start);
		setstring(env, o, id, e->key);
		setstring(env, o, title, name);
		(*env)->SetBooleanField(env, o, group, JNI_TRUE);
		(*env)->SetObjectArrayElement(env, r, i, o);
		(*env)->DeleteLocalRef(env, o);
		free(name);
	}
	pthread_mutex_unlock(&lock);
	free(p);
	return r;
}

FN(void, APPStop)(JNIEnv *env, jclass c)
{
	journal(env, "APPStop", "");
}

FN(jboolean, APPNotify)(JNIEnv *env, jclass c, jboolean isBuffering, jboolean isReady,
		jboolean isPlaying, jboolean isSeekable, jstring title, jstring artist, jstring genre,
		jstring album)
{
	journal(env, "APPNotify", "zzzzssss", isBuffering, isReady, isPlaying, isSeekable,
		title, artist, genre, album);
	return JNI_FALSE;
}

/* FileUtil passes silentOverwrite true when a folder is granted and false when it is released. */
FN(void, APPUserFolder)(JNIEnv *env, jclass c, jstring path, jboolean silentOverwrite,
		jboolean manageFiles)
{
	char *p;

	journal(env, "APPUserFolder", "szz", path, silentOverwrite, manageFiles);
	p = cstr(env, path);
	if (!p)
		return;
	pthread_mutex_lock(&lock);
	if (silentOverwrite)
		add(&folders, p);
	else
		removekey(&folders, p);
	pthread_mutex_unlock(&lock);
	free(p);
}

FN(jint, APPRunOneFrame)(JNIEnv *env, jclass c)
{
	journal(env, "APPRunOneFrame", "");
	return 0;
}

FN(jstring, APPSettingGet)(JNIEnv *env, jclass c, jstring key)
{
	struct entry *e;
	jstring r = NULL;
	char *k;

	journal(env, "APPSettingGet", "s", key);
	k = cstr(env, key);
	if (!k)
		return NULL;
	pthread_mutex_lock(&lock);
	e = find(settings, k);
	if (e && e->value)
		r = (*env)->NewStringUTF(env, e->value);
	pthread_mutex_unlock(&lock);
	free(k);
	return r;
}

FN(void, APPSettingSet)(JNIEnv *env, jclass c, jstring key, jstring value,
		jboolean waitResponse)
{
	struct entry *e;
	char *k;

	journal(env, "APPSettingSet", "ssz", key, value, waitResponse);
	k = cstr(env, key);
	if (!k)
		return;
	pthread_mutex_lock(&lock);
	e = add(&settings, k);
	free(e->value);
	e->value = cstr(env, value);
	pthread_mutex_unlock(&lock);
	free(k);
}

FN(jboolean, APPIsReadyToTerminate)(JNIEnv *env, jclass c, jint tickCount)
{
	journal(env, "APPIsReadyToTerminate", "i", tickCount);
	return JNI_TRUE;
}

FN(jstring, APPStringGet)(JNIEnv *env, jclass c, jstring key)
{
	journal(env, "APPStringGet", "s", key);
	return key;
}

FN(jboolean, UIOnBackButton)(JNIEnv *env, jclass c)
{
	journal(env, "UIOnBackButton", "");
	return JNI_TRUE;
}

FN(void, UIOnDisplaySize)(JNIEnv *env, jclass c, jint width, jint height, jint densityDpi,
		jint panelGravity)
{
	journal(env, "UIOnDisplaySize", "iiii", width, height, densityDpi, panelGravity);
}

FN(jboolean, UIOnVisible)(JNIEnv *env, jclass c, jboolean hasFocus, jboolean isSurfaceValid,
		jboolean resumeEmulation)
{
	journal(env, "UIOnVisible", "zzz", hasFocus, isSurfaceValid, resumeEmulation);
	return JNI_TRUE;
}

FN(void, UIOnOrientationReverse)(JNIEnv *env, jclass c, jboolean isReversed)
{
	journal(env, "UIOnOrientationReverse", "z", isReversed);
}

FN(jboolean, UIRestart)(JNIEnv *env, jclass c)
{
	journal(env, "UIRestart", "");
	return JNI_TRUE;
}

FN(void, COREAction)(JNIEnv *env, jclass c, jint actionId, jint value, jint extra, jlong data)
{
	journal(env, "COREAction", "iiij", actionId, value, extra, data);
}

FN(void, COREClipboardResult)(JNIEnv *env, jclass c, jstring clipboardData)
{
	journal(env, "COREClipboardResult", "s", clipboardData);
}

FN(void, COREOnPlayFile)(JNIEnv *env, jclass c, jstring path, jint mode)
{
	journal(env, "COREOnPlayFile", "si", path, mode);
}

FN(void, COREUsbDevice)(JNIEnv *env, jclass c, jstring permissionResult, jlong connection,
		jboolean isConfigurationSuccess)
{
	journal(env, "COREUsbDevice", "sjz", permissionResult, connection, isConfigurationSuccess);
}

FN(jboolean, EXTAssetsNeedUpdate)(JNIEnv *env, jclass c, jstring assetDirPath)
{
	journal(env, "EXTAssetsNeedUpdate", "s", assetDirPath);
	return JNI_FALSE;
}

FN(void, INPOnMouseWheel)(JNIEnv *env, jclass c, jint flags)
{
	journal(env, "INPOnMouseWheel", "i", flags);
}

FN(void, INPOnTouchDown)(JNIEnv *env, jclass c, jint pointerIndex, jfloat x, jfloat y,
		jfloat width)
{
	journal(env, "INPOnTouchDown", "ifff", pointerIndex, x, y, width);
}

FN(void, INPOnTouchMove)(JNIEnv *env, jclass c, jint pointerIndex, jfloat x, jfloat y,
		jfloat width)
{
	journal(env, "INPOnTouchMove", "ifff", pointerIndex, x, y, width);
}

FN(void, INPOnTouchUp)(JNIEnv *env, jclass c, jint pointerIndex, jfloat x, jfloat y,
		jfloat width)
{
	journal(env, "INPOnTouchUp", "ifff", pointerIndex, x, y, width);
}
