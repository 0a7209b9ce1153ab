/*
 * Stand-in event dispatch shared by the Paper and Velocity API stand-ins: keeps the methods of a
 * registered listener that carry the host's handler annotation, with the order it gives, and runs
 * those whose parameter takes a fired event, lowest order first.
 */
package standin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;

public final class Handlers {
    private record Handler(int order, Object listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    public <A extends Annotation> void register(Object listener, Class<A> annotation, ToIntFunction<A> order) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            A found = method.getAnnotation(annotation);
            if (found != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(order.applyAsInt(found), listener, method));
            }
        }
        handlers.sort(Comparator.comparingInt(Handler::order));
    }

    public void fire(Object event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("event handler " + handler.method() + " failed", ex);
                }
            }
        }
    }
}
