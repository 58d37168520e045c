/*
 * Writes objects with standard Java serialization, either to a file through ObjectOutputStream or
 * to bytes through commons-lang3. Reads them back from a file or a byte array through
 * SecureObjectInputStream. serializeToString and deserializeToObject wrap the byte form in Base64
 * text so that the two form a matching pair. The overloads taking an Algorithm delegate to the
 * plain byte-array methods.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.security.SecureObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializationUtils {

    private static final Logger LOGGER = Logger.getLogger(SerializationUtils.class.getName());

    /**
     * Both streams close on exit; I/O failures and classes that cannot be resolved are wrapped in
     * MLException.
     */
    public static Object deserialize(String path) throws MLException {
        Object result = null;
        LOGGER.log(Level.INFO, "reading object .........:: {0}", path);
        try (FileInputStream fis = new FileInputStream(path); 
                SecureObjectInputStream sois = new SecureObjectInputStream(fis)) {
            result = sois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new MLException("Cannot read model", e);
        }
        return result;
    }

    public static void serialize(Object obj, String path) throws MLException {

        // FileUtils.createFile runs before the stream is opened.
        FileUtils.createFile(path);
        // Append is false, so an existing file's contents are replaced.
        try (FileOutputStream fileOut = new FileOutputStream(path, false);
                ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(obj);
        } catch (IOException exception) {
            throw new MLException("Model Not found", exception);
        }
    }

    public static byte[] getSerializedByteArray(Serializable object) {
        // commons-lang3 raises its unchecked SerializationException on failure.
        return org.apache.commons.lang3.SerializationUtils.serialize(object);
    }

    
    public static String serializeToString(Serializable object){
        byte[] bytes = org.apache.commons.lang3.SerializationUtils.serialize(object);
        return Base64.getEncoder().encodeToString(bytes );
    }

    
    /**
     * Invalid Base64 throws IllegalArgumentException, and a stored object not of the given type
     * makes cast throw ClassCastException.
     */
    public static <T> T deserializeToObject(String serializedObject, Class<T> type ){
        byte[] bytes = Base64.getDecoder().decode(serializedObject);
        return type.cast(readObject( bytes ));
    }
    
    public static Object getDeserializedObject(byte[] serializedObject) {
        return readObject(serializedObject);
    }

    /**
     * Checked read failures are rethrown as the unchecked commons-lang3 SerializationException, so
     * callers need not declare them.
     */
    private static Object readObject(byte[] bytes) {
        try (SecureObjectInputStream sois = new SecureObjectInputStream(new ByteArrayInputStream(bytes))) {
            return sois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new org.apache.commons.lang3.SerializationException(e);
        }
    }

    public static Object getDeserializedObject(Algorithm algorithm, byte[] decodedByteArray) throws MLException {
        return getDeserializedObject(decodedByteArray);
    }

    public static byte[] getSerializedByteArray(Algorithm algorithm, Serializable mlObject) throws MLException {
        return getSerializedByteArray(mlObject);
    }

}
