/*
 * Loads the native library nb and builds JNI type signatures for callback classes. On a successful
 * System.loadLibrary, loadNativeLibrary sets the shared loaded flag and asks LibraryInstaller to
 * install libraries when libnb2.so or libnb3.so is missing from the app's native library
 * directory. On UnsatisfiedLinkError it asks LibraryInstaller to install nb and sets loaded only
 * if that returns true. nativeSignature turns a class's method into a name and descriptor through
 * descriptorOf and primitiveDescriptor.
 */
package app.activation;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;

public class NativeLoader {

    public static boolean loaded = false;

    /**
     * Example: int gives I, String gives Ljava/lang/String;, and byte[] keeps its getName form [B,
     * since array names already are descriptors once dots become slashes.
     */
    private static String descriptorOf(Class<?> type) {
        if (type.isPrimitive()) {
            return primitiveDescriptor(type.getName());
        }
        String string = type.getName().replace('.', '/');
        return (type.isArray()) ? string : ("L" + string + ";");
    }

    private static String primitiveDescriptor(String string) {
        if (string.equals("void"))
            return "V";
        if (string.equals("int"))
            return "I";
        if (string.equals("byte"))
            return "B";
        if (string.equals("char"))
            return "C";
        if (string.equals("boolean"))
            return "Z";
        if (string.equals("long"))
            return "J";
        if (string.equals("float"))
            return "F";
        if (string.equals("double"))
            return "D";
        if (string.equals("short"))
            return "S";
        return "JNI Transalation Error";
    }

    private static void checkLibraryFiles(Context context) {

        File firstLibrary = new File(context.getApplicationInfo().nativeLibraryDir, "libnb2.so");
        if (!firstLibrary.exists()) {
            LibraryInstaller.installLibraries(context);
        }

        // Each missing file triggers installLibraries separately, so with both missing it runs
        // twice.
        File library2 = new File(context.getApplicationInfo().nativeLibraryDir, "libnb3.so");
        if (!library2.exists()) {
            LibraryInstaller.installLibraries(context);
        }
    }

    /**
     * With a null context nothing is installed and loaded stays false.
     */
    private static void onLoadFailure(Context pContext, String pLib_nb, UnsatisfiedLinkError e) {
        if (pContext == null) {
            return;
        }
        if (LibraryInstaller.installLibrary(pContext, pLib_nb)) {
            loaded = true;
        }
    }

    public static void loadNativeLibrary(final Context pContext) {
        try {
            System.loadLibrary("nb");
            NativeLoader.loaded = true;
            checkLibraryFiles(pContext);
        } catch (final UnsatisfiedLinkError e) {
            onLoadFailure(pContext, "nb", e);
        } catch (final Throwable th) {
            // any other failure is ignored
        }
    }


    public static Object[] nativeSignature(final Class<?> callback) {
        String name = null;
        String signature = null;

        // getDeclaredMethods has no defined order, so the result is only predictable for a class
        // with a single non-synthetic method.
        for (final Method method : callback.getDeclaredMethods()) {
            if (method.isSynthetic()) {
                continue;
            }

            // the last non-synthetic method determines the result
            name = method.getName();

            signature = "(";
            for (Class<?> parameter : method.getParameterTypes()) {
                signature += descriptorOf(parameter);
            }
            // Example: a void method taking three ints yields (III)V.
            signature += ")" + descriptorOf(method.getReturnType());
        }
        // With no non-synthetic method, name and signature stay null.
        return new Object[]{callback, name, signature};
    }
}
