/*
 * Stand-in for the native library hidapi-jni of the hidapi Java classes (com.codeminders:hidapi
 * 1.1), with only the natives that the program calls. It shows one HID device 0483:5720 while the
 * pseudo-terminal named by the environment variable HID_DEVICE_TTY exists; the device's reports
 * are written to that terminal without their report-number byte and read back from it, so the
 * device stand-in (DeviceStandIn.java) answers on its far end.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>

#define MANUFACTURER "Stand-in"
#define PRODUCT "HID device stand-in"
#define SERIAL "0001"

static void throwIOException(JNIEnv *env, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static void setString(JNIEnv *env, jobject object, const char *name, const char *value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, object, field, (*env)->NewStringUTF(env, value));
}

static void setInt(JNIEnv *env, jobject object, const char *name, int value)
{
	(*env)->SetIntField(env, object, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I"), value);
}

/* peer holds the file descriptor plus one, 0 once closed */
static jfieldID peerField(JNIEnv *env, jobject device)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, device), "peer", "J");
}

static int deviceFd(JNIEnv *env, jobject device)
{
	return (int) (*env)->GetLongField(env, device, peerField(env, device)) - 1;
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_init(JNIEnv *env, jobject manager)
{
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDManager_release(JNIEnv *env, jobject manager)
{
}

JNIEXPORT jobjectArray JNICALL Java_com_codeminders_hidapi_HIDManager_listDevices(JNIEnv *env, jobject manager)
{
	jclass info_class = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDeviceInfo");
	const char *path = getenv("HID_DEVICE_TTY");
	int present = path != NULL && access(path, R_OK | W_OK) == 0;
	jobjectArray devices = (*env)->NewObjectArray(env, present, info_class, NULL);
	if (present)
	{
		jobject info = (*env)->NewObject(env, info_class, (*env)->GetMethodID(env, info_class, "<init>", "()V"));
		setString(env, info, "path", path);
		setInt(env, info, "vendor_id", 0x0483);
		setInt(env, info, "product_id", 0x5720);
		setString(env, info, "serial_number", SERIAL);
		setString(env, info, "manufacturer_string", MANUFACTURER);
		setString(env, info, "product_string", PRODUCT);
		(*env)->SetObjectArrayElement(env, devices, 0, info);
	}
	return devices;
}

JNIEXPORT jobject JNICALL Java_com_codeminders_hidapi_HIDDeviceInfo_open(JNIEnv *env, jobject info)
{
	jfieldID path_field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "path", "Ljava/lang/String;");
	jstring path = (*env)->GetObjectField(env, info, path_field);
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(chars, O_RDWR | O_NOCTTY);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	if (fd < 0)
	{
		throwIOException(env, "can not open the device");
		return NULL;
	}
	jclass device_class = (*env)->FindClass(env, "com/codeminders/hidapi/HIDDevice");
	return (*env)->NewObject(env, device_class, (*env)->GetMethodID(env, device_class, "<init>", "(J)V"), (jlong) fd + 1);
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDDevice_close(JNIEnv *env, jobject device)
{
	int fd = deviceFd(env, device);
	if (fd >= 0)
	{
		close(fd);
		(*env)->SetLongField(env, device, peerField(env, device), 0);
	}
}

JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_write(JNIEnv *env, jobject device, jbyteArray data)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	ssize_t written = length > 1 ? write(deviceFd(env, device), bytes + 1, length - 1) : 0;
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	if (written < 0)
	{
		throwIOException(env, "write failed");
		return -1;
	}
	return (jint) written + 1;
}

JNIEXPORT jint JNICALL Java_com_codeminders_hidapi_HIDDevice_read(JNIEnv *env, jobject device, jbyteArray buffer)
{
	jsize length = (*env)->GetArrayLength(env, buffer);
	jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
	ssize_t count = read(deviceFd(env, device), bytes, length);
	(*env)->ReleaseByteArrayElements(env, buffer, bytes, count > 0 ? 0 : JNI_ABORT);
	if (count < 0 && errno == EAGAIN) return 0;
	if (count < 0) throwIOException(env, "read failed");
	return (jint) count;
}

JNIEXPORT void JNICALL Java_com_codeminders_hidapi_HIDDevice_disableBlocking(JNIEnv *env, jobject device)
{
	int fd = deviceFd(env, device);
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
}

JNIEXPORT jstring JNICALL Java_com_codeminders_hidapi_HIDDevice_getManufacturerString(JNIEnv *env, jobject device)
{
	return (*env)->NewStringUTF(env, MANUFACTURER);
}

JNIEXPORT jstring JNICALL Java_com_codeminders_hidapi_HIDDevice_getProductString(JNIEnv *env, jobject device)
{
	return (*env)->NewStringUTF(env, PRODUCT);
}

JNIEXPORT jstring JNICALL Java_com_codeminders_hidapi_HIDDevice_getSerialNumberString(JNIEnv *env, jobject device)
{
	return (*env)->NewStringUTF(env, SERIAL);
}
