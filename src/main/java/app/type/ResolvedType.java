package app.type;

import java.lang.reflect.Type;
import java.util.Objects;

import com.google.gson.internal.$Gson$Types;

/**
 * Immutable wrapper around a normalized Type with its raw class and cached hash.
 */
public class ResolvedType
{
    public final Type type;
    public final Class<?> rawClass;
    public final int typeHash;

    /**
     * Creates resolved type wrapper.
     *
     * <p>Normalizes the type, resolves its raw class, and caches its hash.
     *
     * @param type source type
     * @throws NullPointerException if type is null
     */
    public ResolvedType(Type type)
    {
        Objects.requireNonNull(type);

        // The raw class and the hash are taken from the normalized type, so two source types that
        // normalize alike give equal raw classes and equal hashes.
        this.type = $Gson$Types.canonicalize(type);
        this.rawClass = $Gson$Types.getRawType(this.type);
        // The hash is computed once, and hashCode returns only this value; equals compares the
        // normalized types, which equal instances must share.
        this.typeHash = this.type.hashCode();
    }

    /**
     * Factory method for class-based resolution.
     *
     * @param clz source class
     * @return resolved wrapper
     */
    public static ResolvedType ofClass(Class<?> clz)
    {
        return new ResolvedType(clz);
    }

    /**
     * Factory method for type-based resolution.
     *
     * @param type source type
     * @return resolved wrapper
     */
    public static ResolvedType ofType(Type type)
    {
        return new ResolvedType(type);
    }

    /**
     * Gets raw class representation.
     *
     * @return raw class
     */
    public final Class<?> getRawType()
    {
        return rawClass;
    }

    /**
     * Gets resolved type.
     *
     * @return resolved type
     */
    public final Type getType()
    {
        return type;
    }

    @Override
    public final boolean equals(Object o)
    {
        // The pattern test rejects null and any other class before the types are compared.
        return o instanceof ResolvedType value && $Gson$Types.equals(this.type, value.type);
    }

    @Override
    public final int hashCode()
    {
        return this.typeHash;
    }

    @Override
    public final String toString()
    {
        return $Gson$Types.typeToString(this.type);
    }
}
