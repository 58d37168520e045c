/*
 * Maps each algorithm to a factory that builds its data object from a request JSON, and defines
 * the request keys and methods that every data type shares. initialize loads the class named under
 * "classPath" and turns its JSONObject constructor into a Function through LambdaMetafactory. It
 * stores that Function in a static map, and getData later looks the algorithm up and calls the
 * Function on the request JSON. Subclasses call checkMultipleDataInputs from their JSON
 * constructors to reject requests that name more than one input source for the method.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONObject;

public abstract class Data
{
    
    /**
     * Filled only by initialize. A later initialize for the same algorithm replaces the earlier
     * factory, and an algorithm initialized without classPath gets no entry.
     */
    private static final Map<Algorithm, Function<JSONObject, Data>> DATA_MAP = new HashMap<>();

    /**
     * The lookup is made in Data, so findConstructor reaches only constructors that Data itself
     * may access; it also serves as the caller context for the metafactory.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    public static final String TRAIN_FILE = "trainFile";

    public static final String TRAIN_LIST = "trainList";

    public static final String TRAIN_EPISODE = "trainEpisode";

    public static final String UPDATE_FILE = "updateFile";

    public static final String UPDATE_LIST = "updateList";

    public static final String UPDATE_EPISODE = "updateEpisode";

    public static final String QUERY_VALUE = "queryValue";

    public static final String QUERY_FILE = "queryFile";
    
    public static final String CALLBACKURL = "callBackUrl";
    
    public static final String ASYNC = "async";

    public static final String QUERY_LIST = "queryList";

    public static final String QUERY_EPISODE = "queryEpisode";

    public static final String QUERY_JSON = "queryJSON";

    public static final String DELIMITER = "delimiter";

    public static final String NUMERIC_TRAIN_FILE = "numericTrainFile";

    public static final String TEXT_TRAIN_FILE = "textTrainFile";

    public static final String NUMERIC_QUERY_FILE = "numericQueryFile";

    public static final String TEXT_QUERY_FILE = "textQueryFile";
    
    public static final String NUMERIC_UPDATE_FILE = "numericUpdateFile";

    public static final String TEXT_UPDATE_FILE = "textUpdateFile";
    
    public static final String NUMERIC_QUERY_VALUE = "numericQueryValue";
    
    public static final String NUMERIC_QUERY_LIST = "numericQueryList";
    
    public static final String TEXT_QUERY_VALUE = "textQueryValue";
    
    public static final String TEXT_QUERY_LIST = "textQueryList";
    
    public static final String SOURCE_FILE = "sourceFile";
    
    public static final String TARGET_FILE = "targetFile";
    
    public abstract JSONObject toJSON() throws MLException;
    
    public abstract void persistInModelFolder(ModelKey modelKey) throws MLException;

    public abstract void appendParentData(ModelKey parentModelkey) throws MLException;
    
    public static void initialize(Algorithm algorithm, JSONObject dataJson) throws MLException
    {
        // Without "classPath" nothing is registered, so getData returns null for this algorithm.
        if (dataJson.has("classPath"))
        {
            try {
                Class<?> dataImplementationClass = Class.forName(dataJson.getString("classPath"));

                // Requires a constructor that takes exactly one JSONObject; the handle's type is
                // (JSONObject) returning the subclass.
                MethodHandle methodHandle = LOOKUP.findConstructor(dataImplementationClass, MethodType.methodType(void.class, JSONObject.class));

                // Builds a Function whose erased apply(Object) calls the constructor. generic()
                // gives the (Object)Object shape of apply, and the exact handle type makes the
                // argument cast to JSONObject. getTarget().invokeExact() then yields the Function
                // instance, which captures no values.
                Function<JSONObject, Data> constructorFunction = (Function<JSONObject, Data>) LambdaMetafactory.metafactory(
                                                    LOOKUP, "apply", MethodType.methodType(Function.class), methodHandle.type().generic(), 
                                                    methodHandle, methodHandle.type()).getTarget().invokeExact();
                DATA_MAP.put(algorithm, constructorFunction);
            }
            catch (Throwable e) {
                // Any failure, whether an unknown class name, a missing constructor or a
                // metafactory error, surfaces as one MLException that names the algorithm.
                throw new MLException("Cannot initialize data for algorithm: " + algorithm.getName(), e);
            }
        }
    }

    public static Data getData(Algorithm algorithm, JSONObject dataJson)
    {
        if (DATA_MAP.containsKey(algorithm)) {
            // An exception thrown by the subclass constructor propagates out of apply unchanged.
            return DATA_MAP.get(algorithm).apply(dataJson);
        }
        return null;
    }

    /**
     * Counts how many input-source keys the request names for the method and allows at most one. A
     * set with no recognised keys still passes, as long as some key other than "method" is
     * present. Example: a TRAIN request with trainFile and trainList counts 2 and is rejected,
     * while one with only trainFile and async counts 1 and passes.
     */
    public void checkMultipleDataInputs(Method method, Set<String> dataJsonKeySet) throws MLException
    {
        // Removes "method" from the passed set itself, so the caller's set changes; a request
        // holding only "method" then counts as empty.
        dataJsonKeySet.remove("method");
        
        if (dataJsonKeySet.isEmpty()) 
        {
            throw new MLException(StatusCode.BAD_REQUEST, "Input data required ! ", null);
        }
        
        int validInputs = 0;
        
        switch (method) 
        {
            case TRAIN:
            {
                if (dataJsonKeySet.contains(TRAIN_LIST)) {
                    validInputs++;
                }

                if (dataJsonKeySet.contains(TRAIN_FILE)) {
                    validInputs++;
                }

                if (dataJsonKeySet.contains(TRAIN_EPISODE)) {
                    validInputs++;
                }
                
                break;
            }

            case UPDATE:
            {
                if (dataJsonKeySet.contains(UPDATE_LIST)) {
                    validInputs++;
                }

                if (dataJsonKeySet.contains(UPDATE_FILE)) {
                    validInputs++;
                }

                if (dataJsonKeySet.contains(UPDATE_EPISODE)) {
                    validInputs++;
                }
                
                break;
            }
            
            // Every method other than TRAIN and UPDATE, QUERY included, is checked against the
            // five query keys.
            default:
            {
                if (dataJsonKeySet.contains(QUERY_VALUE)) {
                    validInputs++;
                }
                
                if (dataJsonKeySet.contains(QUERY_LIST)) {
                    validInputs++;
                }
                
                if (dataJsonKeySet.contains(QUERY_JSON)) {
                    validInputs++;
                }
                
                if (dataJsonKeySet.contains(QUERY_FILE)) {
                    validInputs++;
                }
                
                if (dataJsonKeySet.contains(QUERY_EPISODE)) {
                    validInputs++;
                }
                
                break;
            }
        }
        
        if (validInputs > 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "Check Input data rules ! ", null);
        }
    }
}
