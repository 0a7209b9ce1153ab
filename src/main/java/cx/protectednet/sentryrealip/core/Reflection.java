/*
 * Finds a field that may be private, trying every given name at each class level from the nearest
 * class upward, and makes it accessible. If no class declares any of the names, it throws with all
 * tried names joined by slashes, for example virtualHost/vHost.
 */
package cx.protectednet.sentryrealip.core;

import java.lang.reflect.Field;

public final class Reflection {
    private Reflection() {
    }

    // Returns the first declared field matching any of the names, searching up the class hierarchy.
    public static Field field(Class<?> type, String... names) throws NoSuchFieldException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        throw new NoSuchFieldException(String.join("/", names) + " on " + type.getName());
    }
}
