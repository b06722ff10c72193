/*
 * Builds an instance of the hidden android.net.IpConfiguration from the framework's IpConfig by
 * reflection. The constructor creates the empty object, sets its assignment mode by enum name and,
 * for STATIC only, attaches a StaticIpConfiguration built by ReflectStaticIpConfig. The result is
 * held in ipConfiguration for the managers to pass to system setters, and every reflective failure
 * is rethrown as-is.
 */
package fenritia.reflect;

import com.mirerio.touchoneframework.network.IpAssignment;
import com.mirerio.touchoneframework.network.IpConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class ReflectIpConfiguration {
    /**
     * Untyped hidden IpConfiguration instance; set once in the constructor and then mutated
     * through the two setters.
     */
    public final Object ipConfiguration;

    public static Class<?> loadIpConfigurationClass() {
        try {
            return Class.forName("android.net.IpConfiguration");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ReflectIpConfiguration(IpConfig ipConfig) {
        try {
            Constructor<?> constructor = loadIpConfigurationClass().getConstructor();
            constructor.setAccessible(true);
            this.ipConfiguration = constructor.newInstance();
            setIpAssignment(ipConfig.ipAssignment.name());
            // Other modes leave the static part unset, so staticIpConfig is read only when STATIC
            // is chosen.
            if (ipConfig.ipAssignment == IpAssignment.STATIC) {
                setStaticIpConfig(new ReflectStaticIpConfig(ipConfig.staticIpConfig));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void setStaticIpConfig(ReflectStaticIpConfig staticIpConf) {
        try {
            Method method = loadIpConfigurationClass().getDeclaredMethod("setStaticIpConfiguration", Class.forName("android.net.StaticIpConfiguration"));
            method.setAccessible(true);
            method.invoke(ipConfiguration, staticIpConf.staticIpConfiguration);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void setIpAssignment(String ipAssignment) {
        try {
            Object[] enums = IpAssignmentLoader.loadIpAssignmentClass().getEnumConstants();
            Method method = loadIpConfigurationClass().getDeclaredMethod("setIpAssignment", Class.forName("android.net.IpConfiguration$IpAssignment"));

            // Hidden enum constant matching the given name, or null if none matches
            Object matchingConstant = null;
            for(Object enumObject : enums) {
                // Matches on the constant's toString, which for an enum is its name unless
                // overridden; for example STATIC selects the hidden STATIC constant.
                if (ipAssignment.equals(enumObject.toString())) {
                    matchingConstant = enumObject;
                    break;
                }
            }
            method.invoke(ipConfiguration, matchingConstant);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Casting to an inferred unchecked type lets a checked Throwable escape without wrapping; the
     * RuntimeException return type only lets callers write throw so the compiler sees the branch
     * end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
