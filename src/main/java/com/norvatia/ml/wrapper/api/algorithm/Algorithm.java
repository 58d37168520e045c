/*
 * Keeps a static registry of algorithms by name, filled by initialize from the algorithm conf
 * array. It also builds per-algorithm instances by reflection for the trainer, query and executor
 * registries. initialize must run before createInstances, because createInstances keys each
 * instance by getAlgorithm of the conf's name, and a name never registered gives a null key. Each
 * conf's optional "data" object goes to Data.initialize together with its registered algorithm.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One registered algorithm per conf in conf/algorithmConf, looked up by its name.
 */
public class Algorithm {

    /**
     * Static and unsynchronized; only initialize writes to it.
     */
    private static final Map<String, Algorithm> ALGORITHMS = new HashMap<>();

    private final String name;

    private Algorithm(String name) {
        this.name = name;
    }

    public static void initialize(JSONArray algorithmConfs) throws MLException {
        for (int i = 0; i < algorithmConfs.length(); i++) {
            JSONObject conf = algorithmConfs.getJSONObject(i);
            // computeIfAbsent keeps the first Algorithm for a name, so a repeated name or a second
            // initialize reuses that instance, while Data.initialize still runs for every conf
            // that carries data.
            Algorithm algorithm = ALGORITHMS.computeIfAbsent(conf.getString("name"), Algorithm::new);
            JSONObject dataConf = conf.optJSONObject("data");
            if (dataConf != null) {
                Data.initialize(algorithm, dataConf);
            }
        }
    }

    /**
     * One instance of the class each conf names under classKey, by algorithm; confs without the key are skipped.
     */
    public static <T> Map<Algorithm, T> createInstances(JSONArray algorithmConfs, String classKey, Class<T> type) throws MLException {
        Map<Algorithm, T> instances = new HashMap<>();
        for (int i = 0; i < algorithmConfs.length(); i++) {
            JSONObject conf = algorithmConfs.getJSONObject(i);
            if (conf.has(classKey)) {
                try {
                    // The named class needs a no-argument constructor that can be called; a
                    // reflective failure or a class of the wrong type (ClassCastException from
                    // type.cast) is rethrown as MLException naming the key and algorithm.
                    instances.put(getAlgorithm(conf.getString("name")), type.cast(Class.forName(conf.getString(classKey)).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new MLException("Cannot create " + classKey + " of algorithm " + conf.getString("name"), e);
                }
            }
        }
        return instances;
    }

    /**
     * Returns null for a name that initialize never registered.
     */
    public static Algorithm getAlgorithm(String name) {
        return ALGORITHMS.get(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
