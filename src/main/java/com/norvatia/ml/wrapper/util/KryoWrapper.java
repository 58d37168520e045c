/*
 * Serializes objects with Kryo into Snappy-compressed byte arrays or files, reads them back, and
 * makes deep copies. init fills a static set of registrations from class names plus properties
 * holding "id,serializerType". Each thread builds its own Kryo from that set the first time it
 * uses one, with registration required. init must therefore run before any thread first uses a
 * Kryo, because an instance already built does not see later registrations.
 */
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.json.JSONArray;
import org.objenesis.strategy.StdInstantiatorStrategy;
import org.xerial.snappy.Snappy;
import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

public class KryoWrapper {
	
	private static final String FILE_EXTENSION = ".kryo.sz";

	/**
	 * Read by every thread's initialValue, so its contents fix which classes each new Kryo
	 * accepts.
	 */
	private static final Set<KryoRegistarDetails> KRYO_SERIALIZABLES = new HashSet<>();

	public static void init(JSONArray kryoSerializables, Properties kryoRegistrationDetails) throws MLException {

		kryoSerializables.forEach(f -> {
			try {
				KryoRegistarDetails kryoRegistarDetails = new KryoRegistarDetails();

				String className = (String) f;
				kryoRegistarDetails.setKlass(ClassUtils.getClass(className));

				// Every listed class needs a property of the form "id,TYPE". Example:
				// "12,VERSION_FIELD" gives id 12 and a VERSION_FIELD serializer. A class that
				// cannot be found is rethrown unchecked out of forEach, not as MLException.
				String[] orderSerializer = kryoRegistrationDetails.getProperty(className).split(",");
				kryoRegistarDetails.setId(Integer.parseInt(orderSerializer[0]));
				kryoRegistarDetails.setSerializerType(KryoRegistarDetails.SerializerType.valueOf(orderSerializer[1]));
				KRYO_SERIALIZABLES.add(kryoRegistarDetails);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		});

	}

	//Kryo is not thread safe
	private static final ThreadLocal<Kryo> KRYOS = new ThreadLocal<Kryo>() {
		@Override
		protected Kryo initialValue() {

			Kryo kryo = new Kryo();
			// With registration required, writing an unregistered class fails. The fallback
			// strategy instantiates classes that lack a no-arg constructor.
			kryo.setRegistrationRequired(true);
			kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

			KRYO_SERIALIZABLES.forEach(registration -> {
				Serializer serializer = null;
				switch (registration.getSerializerType()) {
				case DEFAULT:
					serializer = kryo.getDefaultSerializer(registration.getKlass());
					break;
				case VERSION_FIELD:
					serializer = new VersionFieldSerializer(kryo, registration.getKlass());
					break;
				default:
					break;
				}
				// The id stands for the class in the serialized data, so reading must use the same
				// id-to-class mapping that was used for writing.
				kryo.register(registration.getKlass(), serializer, registration.getId());
			});

			return kryo;
		}
	};

	/**
	 * Serializes the object with Kryo and compresses it with Snappy.
	 * 
	 * @param object
	 * @return
	 * @throws MLException
	 */
	public static byte[] objectToBytes(final Object object) throws MLException {

		//Initial capacity 512 Max capacity  2MB
		Output output = new Output(512, 2097152);
		// Output cannot grow past 2,097,152 bytes, so a larger object fails here. toBytes then
		// returns only the bytes written, which are compressed as one block.
		KRYOS.get().writeObject(output, object);

		try {
			return Snappy.compress(output.toBytes());
		} catch (IOException e) {
			throw new MLException("Error while compressing!!!", e);
		}
	}

	public static <T> T bytesToObject(byte[] bytes, Class<T> type) throws MLException {

		// A missing Redis value reads as no object, so callers report the model as not available.
		if (bytes == null) {
			return null;
		}
		Input input;
		try {
			input = new Input(Snappy.uncompress(bytes));
		} catch (IOException e) {
			throw new MLException("Error while uncompressing!!!", e);
		}
		return KRYOS.get().readObject(input, type);
	}

	public static void objectToFile(String filePath, Object object) throws MLException {
		// The suffix ".kryo.sz" is added on both write and read, so callers pass the path without
		// it. Example: "out/m" becomes "out/m.kryo.sz".
		File outputFile = new File(filePath + FILE_EXTENSION);

		try {
			outputFile.getAbsoluteFile().getParentFile().mkdirs();
			outputFile.createNewFile();
		
			// SnappyOutputStream writes its own stream format, which differs from the block form
			// of Snappy.compress, so file data and objectToBytes output are not interchangeable.
			try (Output output = new Output(new SnappyOutputStream(new FileOutputStream(outputFile)))) {

				KRYOS.get().writeObject(output, object);
			}
		} catch (IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	public static <T> T fileToObject(String filePath, Class<T> type) throws MLException {
		
		try (Input input = new Input(new SnappyInputStream(new FileInputStream(filePath + FILE_EXTENSION)))) {
			return KRYOS.get().readObject(input, type);
		}catch (IOException e) {
			throw new MLException(e.getMessage(), e);
		}
	}

	public static <T> T copyObject(T object) {
		// The copy is made by this thread's Kryo, so it relies on the same registrations as
		// serialization.
		return KRYOS.get().copy(object);
	}
}
