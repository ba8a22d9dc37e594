/*
 * Stand-in for the native library tlsecloader, which this project does not hold.
 * It implements SecureConnection.getDecryptedStreamBytes for the secure file format
 * that this stand-in defines: a zip archive of classes, padded with zero bytes to a
 * multiple of 8 and encrypted with SecureConnection's own cipher (see pack.sh).
 * All ciphering goes through SecureConnection's static encrypt and decrypt.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/**
 * Calls SecureConnection's static encrypt or decrypt on the given bytes
 */
static jbyteArray cipher( JNIEnv *env, jclass cls, const char *method, jbyteArray bytes )
{
	jmethodID id = (*env)->GetStaticMethodID( env, cls, method, "([B)[B" );
	return (jbyteArray)(*env)->CallStaticObjectMethod( env, cls, id, bytes );
}

/**
 * Answers the challenge as reversed encryption, then returns the decrypted
 * bytes of the secure file, or null if the file can't be read
 */
JNIEXPORT jbyteArray JNICALL Java_com_altatra_loader_SecureConnection_getDecryptedStreamBytes(
	JNIEnv *env, jobject self, jstring fileName, jbyteArray challengeKey, jint challengeLength )
{
	jclass cls = (*env)->GetObjectClass( env, self );
	jbyteArray challenge = (*env)->NewByteArray( env, challengeLength );
	jbyte *key = (*env)->GetByteArrayElements( env, challengeKey, NULL );
	(*env)->SetByteArrayRegion( env, challenge, 0, challengeLength, key );
	(*env)->ReleaseByteArrayElements( env, challengeKey, key, JNI_ABORT );

	jbyteArray plain = cipher( env, cls, "decrypt", challenge );
	if ( plain != NULL )
	{
		jsize length = (*env)->GetArrayLength( env, plain );
		jbyte *bytes = (*env)->GetByteArrayElements( env, plain, NULL );
		for ( jsize i = 0; i < length / 2; i++ )
		{
			jbyte b = bytes[i];
			bytes[i] = bytes[length - 1 - i];
			bytes[length - 1 - i] = b;
		}
		(*env)->ReleaseByteArrayElements( env, plain, bytes, 0 );
		jmethodID set = (*env)->GetMethodID( env, cls, "setChallengeKey", "([B)V" );
		(*env)->CallVoidMethod( env, self, set, cipher( env, cls, "encrypt", plain ) );
	}

	/* getDataStream names the file Windows-style: turn each '\' back into '/' */
	const char *utf = (*env)->GetStringUTFChars( env, fileName, NULL );
	char *path = strdup( utf );
	(*env)->ReleaseStringUTFChars( env, fileName, utf );
	for ( char *c = path; *c; c++ )
		if ( *c == '\\' )
			*c = '/';
	FILE *file = fopen( path, "rb" );
	free( path );
	if ( file == NULL )
		return NULL;

	fseek( file, 0, SEEK_END );
	long size = ftell( file );
	fseek( file, 0, SEEK_SET );
	char *data = malloc( size > 0 ? size : 1 );
	size_t read = fread( data, 1, size, file );
	fclose( file );
	jbyteArray encrypted = (*env)->NewByteArray( env, (jsize)read );
	(*env)->SetByteArrayRegion( env, encrypted, 0, (jsize)read, (jbyte *)data );
	free( data );
	return cipher( env, cls, "decrypt", encrypted );
}
