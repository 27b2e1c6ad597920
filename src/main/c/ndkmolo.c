/*
 * The "ndkmolo" JNI library behind cn.jalletro.ndk.Native. Only findMutiFiles has a caller
 * (EbookStore.scanFiles); the other natives have none and are left unimplemented.
 */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define START_WITH 0
#define CONTAIN_WITH 1
#define ENDWITH 2
#define ENQUALS 3

struct paths {
	char **items;
	int count;
	int capacity;
};

static int name_matches(const char *name, const char *pattern, int flag)
{
	size_t name_len = strlen(name);
	size_t pattern_len = strlen(pattern);

	switch (flag) {
	case START_WITH:
		return strncmp(name, pattern, pattern_len) == 0;
	case CONTAIN_WITH:
		return strstr(name, pattern) != NULL;
	case ENQUALS:
		return strcmp(name, pattern) == 0;
	default:
		return name_len >= pattern_len && strcmp(name + name_len - pattern_len, pattern) == 0;
	}
}

static void add_path(struct paths *found, const char *path)
{
	if (found->count == found->capacity) {
		found->capacity = found->capacity ? found->capacity * 2 : 16;
		found->items = realloc(found->items, found->capacity * sizeof(char *));
	}
	found->items[found->count++] = strdup(path);
}

static void walk(const char *folder, const char **patterns, int pattern_count, int flag,
		struct paths *found)
{
	DIR *dir = opendir(folder);
	struct dirent *entry;

	if (dir == NULL)
		return;
	while ((entry = readdir(dir)) != NULL) {
		struct stat st;
		char *path;
		int i;

		if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0)
			continue;
		path = malloc(strlen(folder) + strlen(entry->d_name) + 2);
		strcpy(path, folder);
		if (path[strlen(path) - 1] != '/')
			strcat(path, "/");
		strcat(path, entry->d_name);
		if (lstat(path, &st) == 0) {
			if (S_ISDIR(st.st_mode)) {
				walk(path, patterns, pattern_count, flag, found);
			} else {
				for (i = 0; i < pattern_count; i++) {
					if (patterns[i] != NULL && name_matches(entry->d_name, patterns[i], flag)) {
						add_path(found, path);
						break;
					}
				}
			}
		}
		free(path);
	}
	closedir(dir);
}

JNIEXPORT jobjectArray JNICALL Java_cn_jalletro_ndk_Native_findMutiFiles(JNIEnv *env,
		jobject self, jstring start_folder, jobjectArray to_find, jint flag)
{
	struct paths found = { NULL, 0, 0 };
	int pattern_count, i;
	const char **patterns;
	const char *folder;
	jobjectArray result;

	if (start_folder == NULL || to_find == NULL)
		return NULL;
	pattern_count = (*env)->GetArrayLength(env, to_find);
	patterns = calloc(pattern_count ? pattern_count : 1, sizeof(char *));
	for (i = 0; i < pattern_count; i++) {
		jstring pattern = (*env)->GetObjectArrayElement(env, to_find, i);
		patterns[i] = pattern ? (*env)->GetStringUTFChars(env, pattern, NULL) : NULL;
	}
	folder = (*env)->GetStringUTFChars(env, start_folder, NULL);
	walk(folder, patterns, pattern_count, flag, &found);
	(*env)->ReleaseStringUTFChars(env, start_folder, folder);
	for (i = 0; i < pattern_count; i++) {
		if (patterns[i] != NULL) {
			jstring pattern = (*env)->GetObjectArrayElement(env, to_find, i);
			(*env)->ReleaseStringUTFChars(env, pattern, patterns[i]);
		}
	}
	free(patterns);

	result = (*env)->NewObjectArray(env, found.count,
			(*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < found.count; i++) {
		if (result != NULL)
			(*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, found.items[i]));
		free(found.items[i]);
	}
	free(found.items);
	return result;
}
