/*
 * Filters deserialization by class name before the default class lookup runs.
 */
package com.norvatia.ml.wrapper.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that resolves only classes of the JDK and of this library.
 */
public class SecureObjectInputStream extends ObjectInputStream {

    public SecureObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Strips an array prefix: "[[Ljava.lang.String;" becomes "java.lang.String;" and "[I"
        // becomes "I".
        String name = desc.getName().replaceFirst("^\\[+L?", "");
        if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("com.norvatia.ml.")) {
            throw new InvalidClassException(desc.getName(), "Class is not allowed to be deserialized");
        }
        return super.resolveClass(desc);
    }
}
