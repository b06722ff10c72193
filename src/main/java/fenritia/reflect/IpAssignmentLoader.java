/*
 * Loads the hidden IpConfiguration.IpAssignment enum class by name, and rethrows any failure as-is
 * through sneakyThrow so callers need no checked-exception handling.
 */
package fenritia.reflect;

public final class IpAssignmentLoader {
    public static Class<?> loadIpAssignmentClass() {
        try {
            return Class.forName("android.net.IpConfiguration$IpAssignment");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
