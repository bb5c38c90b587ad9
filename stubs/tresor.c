/*
 * Stand-in for the app's native core, libm_alpha_core_lib, which can't be had here. Its
 * tresorOeffnen opens the vault in a folder: the first time it writes the file "tresor" there,
 * holding a check value of the data key and the device id; later opens recompute that value and
 * throw IllegalStateException when it differs, that is, for another key.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>

static uint64_t pruefwert(const jbyte *schluessel, jsize laenge, const char *geraet) {
    uint64_t h = 14695981039346656037ULL; /* FNV-1a */
    for (jsize i = 0; i < laenge; i++) h = (h ^ (uint8_t) schluessel[i]) * 1099511628211ULL;
    for (; *geraet; geraet++) h = (h ^ (uint8_t) *geraet) * 1099511628211ULL;
    return h;
}

JNIEXPORT void JNICALL Java_com_elrezo_core_b_MainActivity_tresorOeffnen(
        JNIEnv *env, jobject self, jbyteArray schluessel, jstring pfad, jstring geraeteId) {
    jsize laenge = (*env)->GetArrayLength(env, schluessel);
    jbyte *bytes = (*env)->GetByteArrayElements(env, schluessel, NULL);
    const char *geraet = (*env)->GetStringUTFChars(env, geraeteId, NULL);
    const char *ordner = (*env)->GetStringUTFChars(env, pfad, NULL);
    char datei[4096], zeile[32] = "";
    snprintf(datei, sizeof datei, "%s/tresor", ordner);
    char wert[32];
    snprintf(wert, sizeof wert, "%016llx", (unsigned long long) pruefwert(bytes, laenge, geraet));
    (*env)->ReleaseByteArrayElements(env, schluessel, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, geraeteId, geraet);
    (*env)->ReleaseStringUTFChars(env, pfad, ordner);

    const char *fehler = NULL;
    FILE *f = fopen(datei, "r");
    if (f) {
        if (!fgets(zeile, sizeof zeile, f) || strcmp(zeile, wert) != 0) fehler = "vault refuses this key";
        fclose(f);
    } else if ((f = fopen(datei, "w")) != NULL) {
        fputs(wert, f);
        fclose(f);
    } else {
        fehler = "vault folder cannot be written";
    }
    if (fehler) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), fehler);
}
