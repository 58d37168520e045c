/*
 * Carries one Kryo registration entry as a mutable bean filled through setters: the class, its
 * numeric id and the serializer kind.
 */
package com.norvatia.ml.wrapper.util;

import java.util.Objects;

/**
 * A class to register with Kryo, with its id and serializer.
 */
public class KryoRegistarDetails {

    public enum SerializerType {
        DEFAULT, VERSION_FIELD
    }

    private Class<?> klass;

    private int id;

    private SerializerType serializerType;

    public Class<?> getKlass() {
        return klass;
    }

    public void setKlass(Class<?> klass) {
        this.klass = klass;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public SerializerType getSerializerType() {
        return serializerType;
    }

    public void setSerializerType(SerializerType serializerType) {
        this.serializerType = serializerType;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use only the class, compared by reference. Entries for one class with
        // different ids or serializer kinds are therefore equal, and a HashSet keeps only the
        // first one added.
        return other instanceof KryoRegistarDetails && ((KryoRegistarDetails) other).klass == klass;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(klass);
    }
}
