package com.norvatia.ml.example;

import com.norvatia.ml.loganalytics.templategeneration.TemplateGenerationParameters;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.conf.ConfManager;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The caller's part: boots the framework on this repository's conf/, builds the request data and
 * runs the template-generation executor on a few log lines, then prints the result.
 */
public class Example extends ConfManager {

    public static void main(String[] args) throws Exception {
        initialize(System.getProperty("user.dir"), true, Files.createTempDirectory("ml-example").toString());

        Algorithm algorithm = Algorithm.getAlgorithm("templategeneration");
        JSONArray logs = new JSONArray()
                .put("user alice logged in from 10.0.0.1")
                .put("user bob logged in from 10.0.0.2")
                .put("disk /dev/sda1 is 91 percent full")
                .put("user carol logged in from 10.0.0.3")
                .put("disk /dev/sdb1 is 95 percent full");
        Data data = Data.getData(algorithm, new JSONObject().put("method", "TRAIN").put("trainList", logs.toString()));

        JSONArray result = Executor.getExecutor(algorithm).execute(data, new TemplateGenerationParameters(new JSONObject()), "example").toJSON();
        System.out.println(result.toString(2));
    }
}
