package json;

import com.alibaba.fastjson.util.ParameterizedTypeImpl;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Captures the type argument of an anonymous subclass's generic superclass
 * and interns it in a shared cache.
 */
public abstract class TypeToken {
    /**
     * Maps each type to the first equal instance stored; concurrency level 1.
     */
    public static ConcurrentMap cache = new ConcurrentHashMap(16, 0.75f, 1);

    /**
     * Returns the cached instance equal to the given type, caching it first if absent.
     */
    public static Type intern(ParameterizedTypeImpl pt) {
        // With get, then putIfAbsent, then get, racing threads all receive the instance that won
        // putIfAbsent.
        Type vt = (Type) cache.get(pt);
        if (vt == null) {
            cache.putIfAbsent(pt, pt);
            vt = (Type) cache.get(pt);
        }
        return vt;
    }

    public final Type type;

    /**
     * Derives the represented type from the first type argument of the
     * subclass's generic superclass.
     */
    public TypeToken() {
        // A direct generic superclass that is not parameterized has no type argument;
        // the represented type is then Object.
        Type superclass = getClass().getGenericSuperclass();
        Type arg = superclass instanceof ParameterizedType
                ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
        Type cached = (Type) cache.get(arg);
        if (cached == null) {
            cache.putIfAbsent(arg, arg);
            cached = (Type) cache.get(arg);
        }
        this.type = cached;
    }

    /**
     * Returns the interned type.
     */
    public Type getType() {
        return type;
    }

    public final static Type capturedType = new TypeToken() {
    }.getType();
}
